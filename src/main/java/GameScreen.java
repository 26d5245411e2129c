import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends FullCanvas implements Runnable {
	boolean running = true;
	long lastFrameTime;
	Thread gameThread = null;
	static int screenWidth = 0;
	static int screenHeight = 0;
	static int[] colors;
	static Font[] fonts;
	static long lastTime = 0L;
	static long deadline = -1L;
	static Image backBuffer = null;
	static int colorIndex = 0;
	GameLoader loader;
	public static short[][] shortTables;
	static int tickCount = 0;
	static int frameCount = 0;
	static int waitCount = 0;
	static int savedState;
	public static int viewX;
	public static int viewWidth;
	public static int viewHeight;
	public int blockCount;
	public int detailPadY;
	byte mode = -1;
	byte loadStage = 0;
	Vector eventQueue = new Vector();
	boolean attackMode = false;
	Building currentRegion;
	Vector[] groups;
	public byte activeSide;
	public byte currentLayer;
	public byte[][] layerTiles;
	public byte[][][] tileLayers;
	public Vector dialogs = new Vector();
	public Vector effects = new Vector();
	public byte[][] buildingEntries;
	public boolean[][] activeFlags;
	public byte[][] spawnData;
	public byte[][][] tileGrid;
	public short[][] hpValues;
	public byte[][] actorTable;
	public byte[][] allowedTypes;
	public Vector buildings = new Vector();
	public byte[][] buildingSprites;
	public short[] itemX;
	public byte[][] categorySubIds;
	public byte[][] buildingLists;
	public byte[][] cellFlags;
	public short[] buildingCounts;
	public short[] buildingValues;
	byte tileWidth;
	byte tileHeight;
	public int pixelX;
	public int pixelY;
	public byte cursorX;
	public byte cursorRow;
	public short gridOriginX;
	public short gridOriginY;
	byte[] actionCodes;
	byte[] actionCounts;
	short[] entryValues;
	String[] detailLines;
	int cursorSlot;
	int menuScroll = 0;
	int cursorWidthCells = 1;
	int cursorHeightCells = 1;
	String[] labels2 = new String[1];

	public boolean isUnderThreat(int group, int typeId, int x, int y, int right, int bottom, int range )
	{
		if( this.buildingSprites[typeId][26] > 0 )
		{
			return true;
		} else
		{
			Vector vector = this.regionsOfGroup( group );

			for( int idx = 0; idx < vector.size(); ++idx )
			{
				Building unit2 = (Building) vector.elementAt( idx );
				if( unit2.state == 0 && this.buildingSprites[unit2.type][26] > 0 )
				{
					int dx = x - unit2.left;
					int dx2 = right - unit2.right;
					int dy = y - unit2.top;
					int dy2 = bottom - unit2.bottom;
					if( dx < 0 )
					{
						dx *= -1;
					}

					if( dx2 < 0 )
					{
						dx2 *= -1;
					}

					if( dy < 0 )
					{
						dy *= -1;
					}

					if( dy2 < 0 )
					{
						dy2 *= -1;
					}

					if( dx2 < dx )
					{
						dx = dx2;
					}

					if( dy2 < dy )
					{
						dy = dy2;
					}

					if( dx <= this.buildingSprites[unit2.type][26] + range && dy <= this.buildingSprites[unit2.type][26] + range )
					{
						return true;
					}
				}
			}

			return false;
		}
	}

	public int countUnitsAt(int owner, int type )
	{
		int count = 0;
		int size = this.buildings.size();

		for( int idx = 0; idx < size; ++idx )
		{
			Building unit2 = (Building) this.buildings.elementAt( idx );
			if( unit2.owner == owner && unit2.type == type && unit2.isActive() )
			{
				++count;
			}
		}

		return count;
	}

	public int countMovableUnits(int owner, int type )
	{
		int count = 0;
		int size = this.buildings.size();

		for( int idx = 0; idx < size; ++idx )
		{
			Building unit2 = (Building) this.buildings.elementAt( idx );
			if( unit2.owner == owner && unit2.type == type && unit2.isActive() && unit2.state != 1 )
			{
				++count;
			}
		}

		return count;
	}

	public int countUnitsOf(int owner )
	{
		int count = 0;
		int size = this.buildings.size();

		for( int idx = 0; idx < size; ++idx )
		{
			Building unit2 = (Building) this.buildings.elementAt( idx );
			if( unit2.owner == owner && unit2.isActive() )
			{
				++count;
			}
		}

		return count;
	}

	public void updateUnits()
	{
		for( int idx = 0; idx < this.buildings.size(); ++idx )
		{
			( (Building) this.buildings.elementAt( idx ) ).update();
		}

	}

	public boolean removeUnit(Building unit2, boolean remove )
	{
		for( int idx = 0; idx < this.buildings.size(); ++idx )
		{
			Building candidate = (Building) this.buildings.elementAt( idx );
			if( unit2 == candidate )
			{
				int row = candidate.top;
				byte rightCol = candidate.right;
				byte bottomRow = candidate.bottom;

				// clear the occupied bit on every tile the building covers
				while( row <= bottomRow )
				{
					for( int col = candidate.left; col <= rightCol; ++col )
					{
						this.tileGrid[row][col][3] = (byte) ( this.tileGrid[row][col][3] & ~4 );
					}

					++row;
				}

				if( remove )
				{
					this.buildings.removeElementAt( idx );
				}

				return true;
			}
		}

		return false;
	}

	public void addZone(int zoneType, int tileValue, int first, int second )
	{
		Zone structure = new Zone( this, zoneType, tileValue, first, second );
		this.effects.addElement( structure );
		this.setTileValue( tileValue, structure.left, structure.top, structure.right, structure.bottom );
	}

	public Zone findZoneAt(int col, int row )
	{
		if( this.tileGrid[row][col][2] > -1 )
		{
			for( int idx = 0; idx < this.effects.size(); ++idx )
			{
				Zone structure = (Zone) this.effects.elementAt( idx );
				if( col >= structure.left && col <= structure.right && row >= structure.top && row <= structure.bottom )
				{
					return structure;
				}
			}
		}

		return null;
	}

	public void updateZones()
	{
		for( int idx = 0; idx < this.effects.size(); ++idx )
		{
			( (Zone) this.effects.elementAt( idx ) ).update();
		}

	}

	public boolean removeZone(Zone structure )
	{
		for( int idx = 0; idx < this.effects.size(); ++idx )
		{
			Zone candidate = (Zone) this.effects.elementAt( idx );
			if( structure == candidate )
			{
				int top = candidate.top;
				byte right = candidate.right;
				byte bottom = candidate.bottom;

				while( top <= bottom )
				{
					for( int col = candidate.left; col <= right; ++col )
					{
						this.tileGrid[top][col][2] = -1;
					}

					++top;
				}

				this.effects.removeElementAt( idx );
				return true;
			}
		}

		return false;
	}

	public void selectObjects(Object first, Object target )
	{
		byte owner = 0;
		int minCol = 0;
		int minRow = 0;
		int maxCol = 0;
		int maxRow = 0;
		if( first instanceof Unit )
		{
			Unit unit = (Unit) first;
			minCol = unit.posX / this.tileWidth - 3;
			minRow = unit.posY / this.tileHeight - 3;
			maxCol = unit.posX / this.tileWidth + 3;
			maxRow = unit.posY / this.tileHeight + 3;
			owner = unit.owner;
		} else if( first instanceof Building )
		{
			Building unit2 = (Building) first;
			minCol = unit2.left - 3;
			minRow = unit2.top - 3;
			maxCol = unit2.right + 3;
			maxRow = unit2.bottom + 3;
			owner = unit2.owner;
		}

		if( minCol < 0 )
		{
			minCol = 0;
		}

		if( minRow < 0 )
		{
			minRow = 0;
		}

		if( maxCol >= this.tileGrid[0].length )
		{
			maxCol = this.tileGrid[0].length - 1;
		}

		if( maxRow >= this.tileGrid.length )
		{
			maxRow = this.tileGrid.length - 1;
		}

		Vector units = this.objectsByTypeAndU( owner, 0 );
		Vector selected = new Vector();

		for( int idx = 0; idx < units.size(); ++idx )
		{
			Unit unit = (Unit) units.elementAt( idx );
			int col = unit.posX / this.tileWidth;
			int row = unit.posY / this.tileHeight;
			if( col >= minCol && col <= maxCol && row >= minRow && row <= maxRow )
			{
				selected.addElement( unit );
			}
		}

		if( selected.size() > 0 )
		{
			this.assignTarget( target, selected, -1 );
		}
	}

	public void updateEffects()
	{
		for( int idx = 0; idx < this.dialogs.size(); ++idx )
		{
			( (Effect) this.dialogs.elementAt( idx ) ).update();
		}

	}

	public void drawEffects( Graphics g )
	{
		for( int idx = 0; idx < this.dialogs.size(); ++idx )
		{
			( (Effect) this.dialogs.elementAt( idx ) ).draw( g );
		}

	}

	public void setCursorTile(int col, int row )
	{
		this.cursorX = (byte) col;
		this.cursorRow = (byte) row;
	}

	public void updateCursorPixels()
	{
		this.pixelX = this.tileWidth * this.cursorX + this.tileWidth / 2;
		this.pixelY = this.tileHeight * this.cursorRow + this.tileHeight / 2;
		this.gridOriginX = (short) ( 0 + viewWidth / 2 - this.tileWidth / 2 - this.tileWidth * this.cursorX );
		this.gridOriginY = (short) ( viewX + viewHeight / 2 - this.tileHeight / 2 - this.tileHeight * this.cursorRow );
	}

	public int[] findNearestFreeTile(int col, int row, int kind )
	{
		int[] found = new int[]{ col, row };
		boolean done = this.canOccupy( col, row, kind );

		// search growing squares around the start tile
		for( int radius = 1; !done; ++radius )
		{
			int left = col - radius;
			int top = row - radius;
			int right = col + radius;
			int bottom = row + radius;
			if( left < 0 )
			{
				left = 0;
			}

			if( top < 0 )
			{
				top = 0;
			}

			if( right >= this.tileGrid[0].length )
			{
				right = this.tileGrid[0].length - 1;
			}

			if( bottom >= this.tileGrid.length )
			{
				bottom = this.tileGrid.length - 1;
			}

			int y = top;

			label33:
			while( y <= bottom )
			{
				int x = left;

				while( true )
				{
					if( x > right )
					{
						++y;
						continue label33;
					}

					if( this.canOccupy( x, y, kind ) )
					{
						found = new int[]{ x, y };
						done = true;
						break;
					}

					++x;
				}

				break;
			}

			if( !done && left == 0 && top == 0 && right == this.tileGrid[0].length - 1 && bottom == this.tileGrid.length - 1 )
			{
				found = null;
				done = true;
			}
		}

		return found;
	}

	public int[] findNearestTileWithin(int targetCol, int targetRow, int col, int row, int kind )
	{
		int[] found = new int[]{ col, row };
		boolean done = this.canOccupy( col, row, kind );

		for( int radius = 1; !done; ++radius )
		{
			int left = targetCol - radius;
			int top = targetRow - radius;
			int right = targetCol + radius;
			int bottom = targetRow + radius;
			if( left < 0 )
			{
				left = 0;
			}

			if( top < 0 )
			{
				top = 0;
			}

			if( right >= this.tileGrid[0].length )
			{
				right = this.tileGrid[0].length - 1;
			}

			if( bottom >= this.tileGrid.length )
			{
				bottom = this.tileGrid.length - 1;
			}

			boolean insideFlag;
			if( left <= col && right >= col && top <= row && bottom >= row )
			{
				insideFlag = true;
			} else
			{
				insideFlag = false;
			}

			if( insideFlag )
			{
				// walk from the start tile toward the target until a usable tile is reached
				do
				{
					if( col > targetCol )
					{
						--col;
					} else if( col < targetCol )
					{
						++col;
					}

					if( row > targetRow )
					{
						--row;
					} else if( row < targetRow )
					{
						++row;
					}

					if( this.canOccupy( col, row, kind ) || col == targetCol && row == targetRow )
					{
						found = new int[]{ col, row };
						done = true;
					}
				} while( !done );
			}

			if( !done && left == 0 && top == 0 && right == this.tileGrid[0].length - 1 && bottom == this.tileGrid.length - 1 )
			{
				found = null;
				done = true;
			}
		}

		return found;
	}

	public boolean hasTileType(int col, int row, int kind, int requireFlag )
	{
		if( col >= 0 && col < this.tileGrid[0].length && row >= 0 && row < this.tileGrid.length )
		{
			if( ( this.tileGrid[row][col][3] & 12 ) > 0 )
			{
				return false;
			} else if( requireFlag == 0 && ( this.tileGrid[row][col][3] & 3 ) == 0 )
			{
				return false;
			} else
			{
				byte[] allowed;
				if( this.tileGrid[row][col][2] != -1 )
				{
					allowed = this.spawnData[this.tileGrid[row][col][2]];
				} else
				{
					allowed = this.tileLayers[this.currentLayer][this.tileGrid[row][col][1]];
				}

				for( int k = 0; k < allowed.length; ++k )
				{
					if( allowed[k] == kind )
					{
						return true;
					}
				}

				return false;
			}
		} else
		{
			return false;
		}
	}

	public boolean isAnyBuildingAt(int col, int row )
	{
		for( int idx = 0; idx < this.eventQueue.size(); ++idx )
		{
			if( this.canOccupy( col, row, ( (Unit) this.eventQueue.elementAt( idx ) ).type ) )
			{
				return true;
			}
		}

		return false;
	}

	public boolean canOccupy(int col, int row, int kind )
	{
		if( col >= 0 && col < this.tileGrid[0].length && row >= 0 && row < this.tileGrid.length )
		{
			return ( this.tileGrid[row][col][3] & 12 ) > 0 ? false : ( this.tileGrid[row][col][2] != -1 && !this.containsInTable( kind, this.buildingEntries[this.tileGrid[row][col][2]][9] ) ? false : this.containsInTable( kind, this.layerTiles[this.currentLayer][this.tileGrid[row][col][1]] ) );
		} else
		{
			return false;
		}
	}

	public boolean containsInTable(int kind, int value )
	{
		for( int j = 0; j < this.allowedTypes[kind].length; ++j )
		{
			if( this.allowedTypes[kind][j] == value )
			{
				return true;
			}
		}

		return false;
	}

	public void handleInput()
	{
		Building unit2 = this.regionAt( this.cursorX, this.cursorRow );
		Unit unit = this.objectAt( this.cursorX, this.cursorRow );
		Zone structure = this.findZoneAt( this.cursorX, this.cursorRow );
		byte step;

		if( this.mode != -1 && this.mode != 3 && this.mode != 1 )
		{
			if( this.mode == 0 )
			{
				if( isKeyPressed( 1 ) && this.menuScroll > 0 )
				{
					--this.menuScroll;
				}

				if( isKeyPressed( 2 ) && this.menuScroll < this.detailLines.length - ( ( this.blockCount - this.detailPadY * 2 ) / fonts[2].getHeight() - 1 ) )
				{
					++this.menuScroll;
				}

				if( isKeyPressed( 3 ) )
				{
					if( this.loadStage > 0 )
					{
						--this.loadStage;
					}

					this.refreshEntryDetail();
				}

				if( isKeyPressed( 4 ) )
				{
					if( this.loadStage < this.actionCodes.length - 1 )
					{
						++this.loadStage;
					}

					this.refreshEntryDetail();
				}

				if( isKeyPressed( 12 ) || isKeyPressed( 10 ) )
				{
					if( this.loadStage < this.countCategoryEntries( this.activeSide ) )
					{
						if( this.canBuild( 0, this.findCategoryEntry( this.activeSide, this.loadStage ) ) )
						{
							this.changeState( 1 );
						}
					} else if( this.canAffordItem( 0, this.findActiveItem( this.loadStage - this.countCategoryEntries( this.activeSide ) ) ) )
					{
						this.changeState( 1 );
					}
				}
			} else if( this.mode == 2 )
			{
				if( isKeyPressed( 1 ) && this.menuScroll > 0 )
				{
					--this.menuScroll;
				}

				if( isKeyPressed( 2 ) && this.menuScroll < this.detailLines.length - ( ( this.blockCount - this.detailPadY * 2 ) / fonts[2].getHeight() - 1 ) )
				{
					++this.menuScroll;
				}

				if( isKeyPressed( 3 ) )
				{
					if( this.loadStage > 0 )
					{
						--this.loadStage;
					}

					this.refreshPageDetail();
				}

				if( isKeyPressed( 4 ) )
				{
					if( this.loadStage < this.actionCodes.length - 1 )
					{
						++this.loadStage;
					}

					this.refreshPageDetail();
				}

				if( isKeyPressed( 12 ) || isKeyPressed( 10 ) )
				{
					if( this.loadStage < this.countVisibleEntries( this.buildingLists[this.currentRegion.type] ) )
					{
						if( this.canProduce( 0, this.findVisibleEntry( this.buildingLists[this.currentRegion.type], this.loadStage ) ) && this.actionCounts[this.loadStage] < 9 )
						{
							this.payUpkeep( 0, this.findVisibleEntry( this.buildingLists[this.currentRegion.type], this.loadStage ) );
							unit2.orders.addElement( new int[]{ 0, this.findVisibleEntry( this.buildingLists[this.currentRegion.type], this.loadStage ) } );
						}
					} else if( this.loadStage < this.countVisibleEntries( this.buildingLists[this.currentRegion.type] ) + this.countAvailableEntries( this.categorySubIds[this.currentRegion.type] ) )
					{
						if( this.cellFlags[this.findAvailableEntry( this.categorySubIds[this.currentRegion.type], this.loadStage - this.countVisibleEntries( this.buildingLists[this.currentRegion.type] ) )][3] == 1 && this.canPlaceAt( 0, this.findAvailableEntry( this.categorySubIds[this.currentRegion.type], this.loadStage - this.countVisibleEntries( this.buildingLists[this.currentRegion.type] ) ) ) && this.canAffordUpgrade( 0, this.findAvailableEntry( this.categorySubIds[this.currentRegion.type], this.loadStage - this.countVisibleEntries( this.buildingLists[this.currentRegion.type] ) ) ) || this.cellFlags[this.findAvailableEntry( this.categorySubIds[this.currentRegion.type], this.loadStage - this.countVisibleEntries( this.buildingLists[this.currentRegion.type] ) )][3] == 0 && this.currentRegion.canStart( this.findAvailableEntry( this.categorySubIds[this.currentRegion.type], this.loadStage - this.countVisibleEntries( this.buildingLists[this.currentRegion.type] ) ) ) && this.currentRegion.hasResources( this.findAvailableEntry( this.categorySubIds[this.currentRegion.type], this.loadStage - this.countVisibleEntries( this.buildingLists[this.currentRegion.type] ) ) ) )
						{
							this.payUpgrade( 0, this.findAvailableEntry( this.categorySubIds[this.currentRegion.type], this.loadStage - this.countVisibleEntries( this.buildingLists[this.currentRegion.type] ) ) );
							this.currentRegion.orders.addElement( new int[]{ 1, this.findAvailableEntry( this.categorySubIds[this.currentRegion.type], this.loadStage - this.countVisibleEntries( this.buildingLists[this.currentRegion.type] ) ) } );
						}
					} else
					{
						switch( this.actionCodes[this.loadStage] )
						{
							case 36:
								if( unit2.stamina < this.itemX[unit2.type] )
								{
									unit2.resting = !unit2.resting;
									this.changeState( -1 );
								}
								break;
							case 37:
								if( unit2.state == 0 && unit2.canUndeploy() )
								{
									this.cursorX = unit2.left;
									this.cursorRow = unit2.top;
									Unit unit1 = unit2.undeploy();
									this.changeState( 3 );
									this.selectUnit( unit1 );
								}
								break;
							case 38:
								this.changeState( 5 );
								break;
							case 39:
								if( unit2.state == 0 )
								{
									this.changeState( 4 );
								}
						}
					}
				}
			} else if( this.mode == 4 )
			{
				if( isKeyPressed( 1 ) && this.menuScroll > 0 )
				{
					--this.menuScroll;
				}

				if( isKeyPressed( 2 ) && this.menuScroll < this.detailLines.length - ( ( this.blockCount - this.detailPadY * 2 ) / fonts[2].getHeight() - 1 ) )
				{
					++this.menuScroll;
				}

				if( isKeyPressed( 12 ) )
				{
					for( int idx = 0; idx < this.hpValues[0].length; ++idx )
					{
						this.hpValues[0][idx] += this.entryValues[idx];
						int max = this.sumProduction( 0, idx );
						if( this.hpValues[0][idx] > max )
						{
							this.hpValues[0][idx] = (short) max;
						}
					}

					this.currentRegion.stamina = this.currentRegion.minStamina;
					this.currentRegion.removeFromMap();
					this.buildingValues[this.currentRegion.type]++;
					this.changeState( -1 );
				}
			} else if( this.mode == 5 )
			{
				if( isKeyPressed( 1 ) && this.cursorSlot > 0 )
				{
					--this.cursorSlot;
				}

				if( isKeyPressed( 2 ) && this.cursorSlot < this.groups.length - 1 )
				{
					++this.cursorSlot;
				}

				if( isKeyPressed( 12 ) || isKeyPressed( 10 ) || isKeyPressed( 14 ) || isKeyPressed( 15 ) || isKeyPressed( 16 ) || isKeyPressed( 17 ) )
				{
					if( isKeyPressed( 14 ) )
					{
						this.cursorSlot = 0;
					}

					if( isKeyPressed( 15 ) )
					{
						this.cursorSlot = 1;
					}

					if( isKeyPressed( 16 ) )
					{
						this.cursorSlot = 2;
					}

					if( isKeyPressed( 17 ) )
					{
						this.cursorSlot = 3;
					}

					if( this.groups[this.cursorSlot].size() > 0 )
					{
						if( this.groups[this.cursorSlot].elementAt( 0 ) instanceof Building )
						{
							if( this.currentRegion != null )
							{
								this.groups[this.cursorSlot] = new Vector();
								this.groups[this.cursorSlot].addElement( this.currentRegion );
								this.changeState( -1 );
							} else if( this.eventQueue.size() > 0 )
							{
								this.groups[this.cursorSlot] = new Vector();

								for( int idx = 0; idx < this.eventQueue.size(); ++idx )
								{
									Unit unit1 = (Unit) this.eventQueue.elementAt( idx );
									if( !this.groups[this.cursorSlot].contains( unit1 ) && this.groups[this.cursorSlot].size() < 15 )
									{
										this.groups[this.cursorSlot].addElement( unit1 );
									}
								}

								this.changeState( 3 );
							}
						} else if( this.eventQueue.size() > 0 )
						{
							for( int idx = 0; idx < this.eventQueue.size(); ++idx )
							{
								Unit unit1 = (Unit) this.eventQueue.elementAt( idx );
								if( !this.groups[this.cursorSlot].contains( unit1 ) && this.groups[this.cursorSlot].size() < 15 )
								{
									this.groups[this.cursorSlot].addElement( unit1 );
								}
							}

							this.changeState( 3 );
						} else if( this.currentRegion != null )
						{
							this.groups[this.cursorSlot] = new Vector();
							this.groups[this.cursorSlot].addElement( this.currentRegion );
							this.changeState( -1 );
						}
					} else
					{
						this.groups[this.cursorSlot] = new Vector();
						if( this.currentRegion != null )
						{
							this.groups[this.cursorSlot].addElement( this.currentRegion );
							this.changeState( -1 );
						} else if( this.eventQueue.size() > 0 )
						{
							for( int idx = 0; idx < this.eventQueue.size(); ++idx )
							{
								Unit unit1 = (Unit) this.eventQueue.elementAt( idx );
								if( !this.groups[this.cursorSlot].contains( unit1 ) && this.groups[this.cursorSlot].size() < 15 )
								{
									this.groups[this.cursorSlot].addElement( unit1 );
								}
							}

							this.changeState( 3 );
						}
					}
				}
			}
		} else
		{
			// map cursor: jumps across the object under it, otherwise moves step pixels
			step = 12;
			if( isKeyPressed( 3 ) )
			{
				if( unit2 != null && this.mode != 1 )
				{
					this.pixelX += unit2.left * this.tileWidth - this.pixelX - 12;
				} else if( unit != null && this.mode != 1 )
				{
					this.pixelX += unit.posX - unit.width / 2 - this.pixelX - 12;
				} else if( structure != null && this.mode != 1 )
				{
					this.pixelX += structure.left * this.tileWidth - this.pixelX - 12;
				} else
				{
					if( this.mode == 1 )
					{
						step = this.tileWidth;
					}

					for( int idx = 0; idx < step; ++idx )
					{
						if( this.pixelX > this.tileWidth / 2 )
						{
							--this.pixelX;
						}
					}
				}

				if( this.pixelX < this.tileWidth / 2 )
				{
					this.pixelX = this.tileWidth / 2;
				}
			}

			if( isKeyPressed( 4 ) )
			{
				if( unit2 != null && this.mode != 1 )
				{
					this.pixelX += ( unit2.right + 1 ) * this.tileWidth - this.pixelX;
				} else if( unit != null && this.mode != 1 )
				{
					this.pixelX += unit.posX + unit.width / 2 - this.pixelX;
				} else if( structure != null && this.mode != 1 )
				{
					this.pixelX += ( structure.right + 1 ) * this.tileWidth - this.pixelX;
				} else
				{
					if( this.mode == 1 )
					{
						step = this.tileWidth;
					}

					for( int idx = 0; idx < step; ++idx )
					{
						if( this.pixelX < this.tileGrid[0].length * this.tileWidth - this.tileWidth / 2 - ( this.cursorWidthCells - 1 ) * this.tileWidth )
						{
							++this.pixelX;
						}
					}
				}

				if( this.pixelX > this.tileGrid[0].length * this.tileWidth - this.tileWidth / 2 - ( this.cursorWidthCells - 1 ) * this.tileWidth )
				{
					this.pixelX = this.tileGrid[0].length * this.tileWidth - this.tileWidth / 2 - ( this.cursorWidthCells - 1 ) * this.tileWidth;
				}
			}

			if( isKeyPressed( 1 ) )
			{
				if( unit2 != null && this.mode != 1 )
				{
					this.pixelY += unit2.top * this.tileHeight - this.pixelY - step;
				} else if( unit != null && this.mode != 1 )
				{
					this.pixelY += unit.posY - unit.height / 2 - this.pixelY - step;
				} else if( structure != null && this.mode != 1 )
				{
					this.pixelY += structure.top * this.tileHeight - this.pixelY - step;
				} else
				{
					for( int idx = 0; idx < step; ++idx )
					{
						if( this.pixelY > this.tileHeight / 2 )
						{
							--this.pixelY;
						}
					}
				}

				if( this.pixelY < this.tileHeight / 2 )
				{
					this.pixelY = this.tileHeight / 2;
				}
			}

			if( isKeyPressed( 2 ) )
			{
				if( unit2 != null && this.mode != 1 )
				{
					this.pixelY += ( unit2.bottom + 1 ) * this.tileHeight - this.pixelY;
				} else if( unit != null && this.mode != 1 )
				{
					this.pixelY += unit.posY + unit.height / 2 - this.pixelY;
				} else if( structure != null && this.mode != 1 )
				{
					this.pixelY += ( structure.bottom + 1 ) * this.tileHeight - this.pixelY;
				} else
				{
					for( int idx = 0; idx < step; ++idx )
					{
						if( this.pixelY < this.tileGrid.length * this.tileHeight - this.tileHeight / 2 - ( this.cursorHeightCells - 1 ) * this.tileHeight )
						{
							++this.pixelY;
						}
					}
				}

				if( this.pixelY > this.tileGrid.length * this.tileHeight - this.tileHeight / 2 - ( this.cursorHeightCells - 1 ) * this.tileHeight )
				{
					this.pixelY = this.tileGrid.length * this.tileHeight - this.tileHeight / 2 - ( this.cursorHeightCells - 1 ) * this.tileHeight;
				}
			}

			this.cursorX = (byte) ( this.pixelX / this.tileWidth );
			this.cursorRow = (byte) ( this.pixelY / this.tileHeight );
			if( isKeyPressed( 19 ) )
			{
				this.setState( 7 );
			}

			if( isKeyPressed( 10 ) )
			{
				if( this.mode == 1 )
				{
					if( this.loadStage < this.countCategoryEntries( this.activeSide ) )
					{
						int slot = this.findCategoryEntry( this.activeSide, this.loadStage );
						if( this.canBuild( 0, slot ) && this.isAreaFree( this.cursorX, this.cursorRow, this.cursorWidthCells, this.cursorHeightCells, slot, 0 ) )
						{
							this.payBuildCost( 0, slot );
							this.buildingCounts[slot]++;
							this.addRegion( 0, slot, this.cursorX, this.cursorRow );
							this.regionAt( this.cursorX, this.cursorRow ).setOrder( 1 );
							this.changeState( -1 );
							SoundPlayer.play( 30 );
						} else
						{
							SoundPlayer.play( 31 );
						}
					} else
					{
						int slot = this.findActiveItem( this.loadStage - this.countCategoryEntries( this.activeSide ) );
						if( this.canAffordItem( 0, slot ) && this.canPlaceItem( slot, this.cursorX, this.cursorRow, this.cursorWidthCells, this.cursorHeightCells ) )
						{
							this.payCost( 0, slot );
							this.addZone( 0, slot, this.cursorX, this.cursorRow );
							this.findZoneAt( this.cursorX, this.cursorRow ).setState( 1 );
							this.changeState( -1 );
							SoundPlayer.play( 30 );
						} else
						{
							SoundPlayer.play( 31 );
						}
					}
				} else if( unit2 != null )
				{
					if( unit2.owner == 0 )
					{
						this.eventQueue = new Vector();
						this.currentRegion = unit2;
						if( unit2.stamina > unit2.minStamina && unit2.state == 0 )
						{
							this.changeState( 2 );
							SoundPlayer.play( this.buildingSprites[this.currentRegion.type][30] );
						}
					} else if( this.eventQueue.size() > 0 )
					{
						this.assignTarget( unit2, this.eventQueue, this.attackMode ? (int) this.minRemainingTime() : -1 );
					}
				} else if( unit != null )
				{
					if( unit.owner == 0 )
					{
						this.changeState( 3 );
						this.selectUnit( unit );
						SoundPlayer.play( this.actorTable[unit.type][31] );
					} else if( this.eventQueue.size() > 0 && unit.health > unit.healthThreshold )
					{
						this.assignTarget( unit, this.eventQueue, this.attackMode ? (int) this.minRemainingTime() : -1 );
						Unit unit1 = (Unit) this.eventQueue.elementAt( 0 );
						SoundPlayer.play( this.actorTable[unit1.type][31] );
					} else if( this.eventQueue.size() > 0 )
					{
						this.moveSelection( this.cursorX, this.cursorRow );
						Unit unit1 = (Unit) this.eventQueue.elementAt( 0 );
						SoundPlayer.play( this.actorTable[unit1.type][31] );
					}
				} else if( structure != null )
				{
					if( this.eventQueue.size() > 0 )
					{
						if( this.activeFlags[structure.type][0] )
						{
							this.assignTarget( structure, this.eventQueue, this.attackMode ? (int) this.minRemainingTime() : -1 );
						} else
						{
							this.moveSelection( structure.left, structure.top );
						}
					} else
					{
						this.changeState( 0 );
					}
				} else if( this.mode == 3 )
				{
					this.moveSelection( this.cursorX, this.cursorRow );
				} else if( this.mode == -1 )
				{
					this.changeState( 0 );
				}
			}

			if( isKeyPressed( 14 ) && this.groups[0].size() > 0 )
			{
				this.setSelection( this.groups[0] );
			}

			if( isKeyPressed( 15 ) && this.groups[1].size() > 0 )
			{
				this.setSelection( this.groups[1] );
			}

			if( isKeyPressed( 16 ) && this.groups[2].size() > 0 )
			{
				this.setSelection( this.groups[2] );
			}

			if( isKeyPressed( 17 ) && this.groups[3].size() > 0 )
			{
				this.setSelection( this.groups[3] );
			}

			if( isKeyPressed( 18 ) && this.mode == 3 )
			{
				this.changeState( 5 );
			}

			if( isKeyPressed( 12 ) )
			{
				if( this.mode == 3 )
				{
					if( this.eventQueue.size() == 1 )
					{
						Unit unit1 = (Unit) this.eventQueue.elementAt( 0 );
						if( this.actorTable[unit1.type][30] != -1 )
						{
							if( unit1.canDeploy() )
							{
								this.currentRegion = unit1.deploy();
								this.cursorX = this.currentRegion.left;
								this.cursorRow = this.currentRegion.top;
								this.changeState( -1 );
							}
						} else
						{
							this.attackMode = !this.attackMode;
						}
					} else
					{
						this.attackMode = !this.attackMode;
					}
				} else if( this.mode == -1 )
				{
					this.changeState( 0 );
				}
			}

			this.clampScroll();
		}

	}

}

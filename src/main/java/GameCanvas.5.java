import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {
	boolean running = true;
	boolean busy = false;
	boolean ready = false;
	boolean finished = false;
	long lastFrameTime;
	Thread gameThread = null;
	static int screenWidth = 0;
	static int screenHeight = 0;
	static int[] colors;
	static Font[] fonts;
	static long frameTicks = 0L;
	static long deadline = -1L;
	static Image backBuffer = null;
	static int colorIndex = 0;
	LoadTask loader;
	public static short[][] frameTable2;
	public static short[] imageIds;
	public static Image[] images;
	public static boolean[] flagTable;
	public static byte[] frameIndexes;
	public static short[] spriteX;
	public static short[] spriteY;
	public boolean dirty2 = false;
	static int hoverIndex = 0;
	static int tilesPerRow = 0;
	static int tilesPerColumn = 0;
	static int drawX = 0;
	static int drawY = 0;
	static int hoveredUnit = 0;
	static int hoveredHp = 0;
	static int pendingAction;
	String[] labels;
	public static int viewX;
	public static int viewWidth;
	public static int viewHeight;
	public byte dimColor;
	public int detailTextColor;
	public int detailBackColor;
	public int blockCount;
	public byte cursorSprite;
	public byte fillSprite;
	public byte keyLeft;
	byte mode = -1;
	Vector eventQueue = new Vector();
	Unit2 currentRegion;
	public byte keyRightSoft;
	public byte blockedSprite;
	public int level;
	public byte alertSprite;
	public byte[][] spriteSets;
	public Vector effects = new Vector();
	public byte[][] buildingEntries;
	public int[] buyNameIds;
	public short[] roadCounts;
	public boolean[][] activeFlags;
	public byte[][][] tileGrid;
	public Vector units = new Vector();
	public byte[][] actorTable;
	public int[] creatureIcons;
	public Vector buildings = new Vector();
	public byte[][] buildingSprites;
	public int[] buildingIcons;
	public byte[][] cellFlags;
	byte backgroundSprite;
	byte tileWidth;
	byte tileHeight;
	public int pixelX;
	public int pixelY;
	public byte cursorX;
	public byte cursorRow;
	public short gridOriginX;
	public short gridOriginY;
	Vector bufferListA;
	Vector bufferListB;
	Vector backItems;
	int firstColumn;
	int endColumn;
	int firstRow;
	int endRow;
	String[] labels2 = new String[1];

	public void paintScene(Graphics graphics) {
		graphics.setClip(0, viewX, viewWidth, viewHeight);
		// range of tiles that fall inside the view
		this.firstColumn = (this.gridOriginX * -1 + 0) / this.tileWidth;
		this.endColumn = this.firstColumn + viewWidth / this.tileWidth + 2;
		this.firstRow = (this.gridOriginY * -1 + viewX) / this.tileHeight;
		this.endRow = this.firstRow + viewHeight / this.tileHeight + 2;
		if (this.firstColumn < 0) {
			this.firstColumn = 0;
		}

		if (this.firstRow < 0) {
			this.firstRow = 0;
		}

		if (this.endColumn > this.tileGrid[0].length) {
			this.endColumn = this.tileGrid[0].length;
		}

		if (this.endRow > this.tileGrid.length) {
			this.endRow = this.tileGrid.length;
		}

		this.bufferListA = new Vector();
		this.bufferListB = new Vector();
		this.backItems = new Vector();
		// view rectangle in map pixels: left, right, top, bottom
		int[] viewBounds = new int[]{this.gridOriginX * -1 + 0,
				this.gridOriginX * -1 + 0 + viewWidth,
				this.gridOriginY * -1 + viewX,
				this.gridOriginY * -1 + viewX + viewHeight};

		short[] frame;
		int[] bounds;
		int index;
		Unit2 region;
		for (index = 0; index < this.buildings.size(); ++index) {
			region = (Unit2) this.buildings.elementAt(index);
			if (this.buildingSprites[region.type][14] != -1) {
				frame = frameTable2[this.buildingSprites[region.type][14]];
				bounds = new int[]{region.left * this.tileWidth
								- this.buildingSprites[region.type][21] + frame[5],
						0, region.top * this.tileHeight
						- this.buildingSprites[region.type][22] + frame[6],
						0};
				bounds[1] = bounds[0] + frame[3];
				bounds[3] = bounds[2] + frame[4];
				if (rectsOverlap(bounds, viewBounds)
						&& hasTerrainAtLeast(region.left, region.right, region.top, region.bottom, 2)) {
					this.bufferListA.addElement(region);
				}
			}

			if (this.buildingSprites[region.type][13] != -1) {
				frame = frameTable2[this.buildingSprites[region.type][13]];
				bounds = new int[]{region.left * this.tileWidth
								- this.buildingSprites[region.type][21] + frame[5],
						0, region.top * this.tileHeight
						- this.buildingSprites[region.type][22] + frame[6],
						0};
				bounds[1] = bounds[0] + frame[3];
				bounds[3] = bounds[2] + frame[4];
				if (rectsOverlap(bounds, viewBounds)
						&& hasTerrainAtLeast(region.left, region.right, region.top, region.bottom, 2)) {
					this.backItems.addElement(region);
				}
			}
		}

		Structure zone;
		for (index = 0; index < this.effects.size(); ++index) {
			zone = (Structure) this.effects.elementAt(index);
			if (this.buildingEntries[zone.type][1] != -1) {
				frame = frameTable2[this.buildingEntries[zone.type][1]];
				bounds = new int[]{zone.left * this.tileWidth
								- this.buildingEntries[zone.type][2] + frame[5],
						0, zone.top * this.tileHeight
						- this.buildingEntries[zone.type][3] + frame[6],
						0};
				bounds[1] = bounds[0] + frame[3];
				bounds[3] = bounds[2] + frame[4];
				if (rectsOverlap(bounds, viewBounds)
						&& hasTerrainAtLeast(zone.left, zone.right, zone.top, zone.bottom, 1)) {
					this.bufferListB.addElement(zone);
				}
			}

			if (this.buildingEntries[zone.type][0] != -1) {
				frame = frameTable2[this.buildingEntries[zone.type][0]];
				bounds = new int[]{zone.left * this.tileWidth
								- this.buildingEntries[zone.type][2] + frame[5],
						0, zone.top * this.tileHeight
						- this.buildingEntries[zone.type][3] + frame[6],
						0};
				bounds[1] = bounds[0] + frame[3];
				bounds[3] = bounds[2] + frame[4];
				if (rectsOverlap(bounds, viewBounds)
						&& hasTerrainAtLeast(zone.left, zone.right, zone.top, zone.bottom, 1)) {
					this.backItems.addElement(zone);
				}
			}
		}

		Unit unit;
		for (index = 0; index < this.units.size(); ++index) {
			unit = (Unit) this.units.elementAt(index);
			frame = frameTable2[this.actorTable[unit.type][16]];
			bounds = new int[]{unit.pixelX - this.tileWidth / 2
							- this.actorTable[unit.type][23], 0, unit.pixelY - this.tileHeight
					/ 2 - this.actorTable[unit.type][24], 0};
			bounds[1] = bounds[0] + frame[3];
			bounds[3] = bounds[2] + frame[4];
			if (rectsOverlap(bounds, viewBounds)
					&& hasTerrainAtLeast(unit.pixelX / this.tileWidth, unit.pixelX / this.tileWidth,
					unit.pixelY / this.tileHeight, unit.pixelY / this.tileHeight, 2)) {
				this.bufferListB.addElement(unit);
				this.backItems.addElement(unit);
			}
		}

		// depth keys: the bottom edge of each item
		int[] keysA = new int[this.bufferListA.size()];

		for (index = 0; index < this.bufferListA.size(); ++index) {
			Object item = this.bufferListA.elementAt(index);
			if (item instanceof Unit2) {
				keysA[index] = (((Unit2) item).bottom + 1) * this.tileHeight;
			} else if (item instanceof Structure) {
				keysA[index] = (((Structure) item).bottom + 1) * this.tileHeight;
			} else if (item instanceof Unit) {
				unit = (Unit) item;
				keysA[index] = unit.pixelY + unit.height / 2;
			}
		}

		int[] keysB = new int[this.bufferListB.size()];

		for (index = 0; index < this.bufferListB.size(); ++index) {
			Object item = this.bufferListB.elementAt(index);
			if (item instanceof Unit2) {
				keysB[index] = (((Unit2) item).bottom + 1) * this.tileHeight;
			} else if (item instanceof Structure) {
				keysB[index] = (((Structure) item).bottom + 1) * this.tileHeight;
			} else if (item instanceof Unit) {
				unit = (Unit) item;
				keysB[index] = unit.pixelY + unit.height / 2;
			}
		}

		int[] backKeys = new int[this.backItems.size()];

		for (index = 0; index < this.backItems.size(); ++index) {
			Object item = this.backItems.elementAt(index);
			if (item instanceof Unit2) {
				backKeys[index] = (((Unit2) item).bottom + 1) * this.tileHeight;
			} else if (item instanceof Structure) {
				backKeys[index] = (((Structure) item).bottom + 1) * this.tileHeight;
			} else if (item instanceof Unit) {
				unit = (Unit) item;
				backKeys[index] = unit.pixelY + unit.height / 2;
			}
		}

		if (this.bufferListA.size() > 0) {
			this.sortByKey(keysA, this.bufferListA);
		}

		if (this.bufferListB.size() > 0) {
			this.sortByKey(keysB, this.bufferListB);
		}

		if (this.backItems.size() > 0) {
			this.sortByKey(backKeys, this.backItems);
		}

		this.paintTiles(graphics);

		byte sprite;
		for (index = 0; index < this.bufferListA.size(); ++index) {
			Object item = this.bufferListA.elementAt(index);
			if (item instanceof Unit2) {
				region = (Unit2) item;
				if (this.buildingSprites[region.type][14] != -1) {
					sprite = this.buildingSprites[region.type][14];
					frameIndexes[sprite] = 0;
					spriteX[sprite] = (short) (this.gridOriginX
							+ this.tileWidth * region.left);
					spriteY[sprite] = (short) (this.gridOriginY
							+ this.tileHeight * region.top);
					drawSprite(graphics, sprite, 0, viewX, viewWidth,
							viewHeight);
				}
			}
		}

		for (index = 0; index < this.bufferListB.size(); ++index) {
			Object item = this.bufferListB.elementAt(index);
			if (item instanceof Structure) {
				zone = (Structure) item;
				if (zone.state != 2 && zone.state != 3) {
					if (this.buildingEntries[zone.type][1] != -1) {
						sprite = this.buildingEntries[zone.type][1];
						if (zone.frame >= 0) {
							byte frameSet = this.buildingEntries[zone.type][6];
							frameIndexes[sprite] = this.spriteSets[frameSet][zone.frame];
						} else {
							frameIndexes[sprite] = 0;
						}

						spriteX[sprite] = (short) (this.gridOriginX
								+ this.tileWidth * zone.left);
						spriteY[sprite] = (short) (this.gridOriginY
								+ this.tileHeight * zone.top);
						drawSprite(graphics, sprite, 0, viewX, viewWidth,
								viewHeight);
					}
				} else if (zone.state == 2
						&& this.buildingEntries[zone.type][10] != -1) {
					sprite = this.buildingEntries[zone.type][10];
					byte frameSet = this.buildingEntries[zone.type][7];
					frameIndexes[sprite] = this.spriteSets[frameSet][zone.stateFrame];
					spriteX[sprite] = (short) (this.gridOriginX
							+ this.tileWidth
							* zone.left + (zone.right + 1 - zone.left)
							* this.tileWidth / 2);
					spriteY[sprite] = (short) (this.gridOriginY
							+ this.tileHeight
							* zone.top + (zone.bottom + 1 - zone.top)
							* this.tileHeight / 2);
					drawSprite(graphics, sprite, 0, viewX, viewWidth,
							viewHeight);
				}
			} else if (item instanceof Unit) {
				unit = (Unit) item;
				if (unit.state != 4 && unit.state != 5) {
					if (this.actorTable[unit.type][17] != -1) {
						sprite = this.actorTable[unit.type][17];
						byte idleSet = this.actorTable[unit.type][19];
						if ((unit.state == 0 || unit.state == 3)
								&& this.spriteSets[idleSet].length > 0) {
							frameIndexes[sprite] = (byte) (this.spriteSets[idleSet][unit.idleFrame] + this.actorTable[unit.type][13]
									* unit.facing);
						} else {
							frameIndexes[sprite] = (byte) (this.spriteSets[this.actorTable[unit.type][18]][unit.frame] + this.actorTable[unit.type][13]
									* unit.facing);
						}

						spriteX[sprite] = (short) (this.gridOriginX + unit.pixelX
								- this.tileWidth / 2);
						spriteY[sprite] = (short) (this.gridOriginY + unit.pixelY
								- this.tileHeight / 2);
						drawSprite(graphics, sprite, 0, viewX, viewWidth,
								viewHeight);
					}
				} else if (this.actorTable[unit.type][22] != -1) {
					sprite = this.actorTable[unit.type][22];
					frameIndexes[sprite] = 0;
					spriteX[sprite] = (short) (this.gridOriginX + unit.pixelX);
					spriteY[sprite] = (short) (this.gridOriginY + unit.pixelY);
					drawSprite(graphics, sprite, 0, viewX, viewWidth,
							viewHeight);
				}
			}
		}

		for (index = 0; index < this.backItems.size(); ++index) {
			Object item = this.backItems.elementAt(index);
			if (item instanceof Unit2 && this.mode == 2) {
				region = (Unit2) item;
				if (region == this.currentRegion) {
					this.drawCornerSprites(graphics, region.left * this.tileWidth,
							region.top * this.tileHeight,
							(region.right + 1) * this.tileWidth,
							(region.bottom + 1) * this.tileHeight);
				}
			} else if (item instanceof Unit && this.mode == 3) {
				unit = (Unit) item;
				if (this.isSelected(unit)) {
					this.drawCornerSprites(graphics, unit.pixelX - unit.width / 2,
							unit.pixelY - unit.height / 2, unit.pixelX + unit.width / 2, unit.pixelY
									+ unit.height / 2);
				}
			}
		}

		Unit2 hoveredRegion = this.regionAt(this.cursorX, this.cursorRow);
		Structure hoveredZone = this.findZoneAt(this.cursorX, this.cursorRow);
		Unit hoveredObject = this.objectAt(this.cursorX, this.cursorRow);

		for (index = 0; index < this.backItems.size(); ++index) {
			Object item = this.backItems.elementAt(index);
			if (item instanceof Unit2) {
				Unit2 building = (Unit2) item;
				if (building.state != 2 && building.state != 3) {
					if (this.buildingSprites[building.type][13] != -1) {
						int bodySprite = this.buildingSprites[building.type][13] + building.spriteOffset;
						if (this.isUnderThreat(building.owner, building.type, building.left,
								building.top, building.right, building.bottom, building.variant)
								&& building.state != 1) {
							frameIndexes[bodySprite] = (byte) (this.spriteSets[this.buildingSprites[building.type][15]][building.frame] + this.buildingSprites[building.type][33]
									* building.frameGroup);
						} else {
							frameIndexes[bodySprite] = 0;
						}

						spriteX[bodySprite] = (short) (this.gridOriginX
								+ this.tileWidth
								* building.left - this.buildingSprites[building.type][21]);
						spriteY[bodySprite] = (short) (this.gridOriginY
								+ this.tileHeight
								* building.top - this.buildingSprites[building.type][22]);
						drawSprite(graphics, bodySprite, 0, viewX, viewWidth,
								viewHeight);
					}

					if (this.buildingSprites[building.type][20] != -1
							&& building.overlayFrame != -1) {
						sprite = this.buildingSprites[building.type][20];
						frameIndexes[sprite] = this.spriteSets[this.buildingSprites[building.type][17]][building.overlayFrame];
						spriteX[sprite] = (short) (this.gridOriginX
								+ this.tileWidth
								* building.left - this.buildingSprites[building.type][21]);
						spriteY[sprite] = (short) (this.gridOriginY
								+ this.tileHeight
								* building.top - this.buildingSprites[building.type][22]);
						drawSprite(graphics, sprite, 0, viewX, viewWidth,
								viewHeight);
					}

					if (building.iconFrame != -1) {
						sprite = this.keyLeft;
						frameIndexes[sprite] = this.spriteSets[0][building.iconFrame];
						spriteX[sprite] = (short) (this.gridOriginX
								+ this.tileWidth
								* building.left + (building.right + 1 - building.left)
								* this.tileWidth / 2);
						spriteY[sprite] = (short) (this.gridOriginY
								+ this.tileHeight
								* building.top + (building.bottom + 1 - building.top)
								* this.tileHeight / 2);
						drawSprite(graphics, sprite, 0, viewX, viewWidth,
								viewHeight);
					}

					if (this.level > 5
							&& !this.isUnderThreat(building.owner, building.type, building.left,
							building.top, building.right, building.bottom, building.variant)) {
						frameIndexes[this.blockedSprite] = 0;
						spriteX[this.blockedSprite] = (short) (this.gridOriginX + building.left
								* this.tileWidth);
						spriteY[this.blockedSprite] = (short) (this.gridOriginY + building.top
								* this.tileHeight);
						drawSprite(graphics, this.blockedSprite, 0,
								viewX, viewWidth, viewHeight);
					} else if (this.level > 5 && building.alerted) {
						frameIndexes[this.alertSprite] = 0;
						spriteX[this.alertSprite] = (short) (this.gridOriginX + building.left
								* this.tileWidth);
						spriteY[this.alertSprite] = (short) (this.gridOriginY + building.top
								* this.tileHeight);
						drawSprite(graphics, this.alertSprite, 0, viewX,
								viewWidth, viewHeight);
					}
				} else if (this.buildingSprites[building.type][19] != -1) {
					sprite = this.buildingSprites[building.type][19];
					frameIndexes[sprite] = 0;
					spriteX[sprite] = (short) (this.gridOriginX
							+ this.tileWidth
							* building.left - this.buildingSprites[building.type][21]);
					spriteY[sprite] = (short) (this.gridOriginY
							+ this.tileHeight
							* building.top - this.buildingSprites[building.type][22]);
					drawSprite(graphics, sprite, 0, viewX, viewWidth,
							viewHeight);
				}

				if (building.state == 2
						&& this.buildingSprites[building.type][18] != -1) {
					sprite = this.buildingSprites[building.type][18];
					frameIndexes[sprite] = this.spriteSets[this.buildingSprites[building.type][16]][building.stateFrame];
					spriteX[sprite] = (short) (this.gridOriginX + this.tileWidth
							* building.left + (building.right + 1 - building.left)
							* this.tileWidth / 2);
					spriteY[sprite] = (short) (this.gridOriginY + this.tileHeight
							* building.top + (building.bottom + 1 - building.top)
							* this.tileHeight / 2);
					drawSprite(graphics, sprite, 0, viewX, viewWidth,
							viewHeight);
				}
			} else if (item instanceof Structure) {
				zone = (Structure) item;
				if (zone.state != 2 && zone.state != 3) {
					if (this.buildingEntries[zone.type][0] != -1) {
						sprite = this.buildingEntries[zone.type][0];
						if (zone.frame >= 0) {
							byte frameSet = this.buildingEntries[zone.type][6];
							frameIndexes[sprite] = this.spriteSets[frameSet][zone.frame];
						} else {
							frameIndexes[sprite] = 0;
						}

						spriteX[sprite] = (short) (this.gridOriginX
								+ this.tileWidth
								* zone.left - this.buildingEntries[zone.type][2]);
						spriteY[sprite] = (short) (this.gridOriginY
								+ this.tileHeight
								* zone.top - this.buildingEntries[zone.type][3]);
						drawSprite(graphics, sprite, 0, viewX, viewWidth,
								viewHeight);
					}
				} else if (zone.state == 2
						&& this.buildingEntries[zone.type][10] != -1) {
					sprite = this.buildingEntries[zone.type][10];
					byte frameSet = this.buildingEntries[zone.type][7];
					frameIndexes[sprite] = this.spriteSets[frameSet][zone.stateFrame];
					spriteX[sprite] = (short) (this.gridOriginX
							+ this.tileWidth
							* zone.left + (zone.right + 1 - zone.left)
							* this.tileWidth / 2);
					spriteY[sprite] = (short) (this.gridOriginY
							+ this.tileHeight
							* zone.top + (zone.bottom + 1 - zone.top)
							* this.tileHeight / 2);
					drawSprite(graphics, sprite, 0, viewX, viewWidth,
							viewHeight);
				}
			} else if (item instanceof Unit) {
				Unit actor = (Unit) item;
				if (actor.state != 4 && actor.state != 5) {
					if (this.actorTable[actor.type][16] != -1) {
						sprite = this.actorTable[actor.type][16];
						byte idleSet = this.actorTable[actor.type][19];
						if ((actor.state == 0 || actor.state == 3)
								&& this.spriteSets[idleSet].length > 0) {
							frameIndexes[sprite] = (byte) (this.spriteSets[idleSet][actor.idleFrame] + this.actorTable[actor.type][13]
									* actor.facing);
						} else {
							frameIndexes[sprite] = (byte) (this.spriteSets[this.actorTable[actor.type][18]][actor.frame] + this.actorTable[actor.type][13]
									* actor.facing);
						}

						spriteX[sprite] = (short) (this.gridOriginX + actor.pixelX
								- this.tileWidth / 2 - this.actorTable[actor.type][23]);
						spriteY[sprite] = (short) (this.gridOriginY + actor.pixelY
								- this.tileHeight / 2 - this.actorTable[actor.type][24]);
						drawSprite(graphics, sprite, 0, viewX, viewWidth,
								viewHeight);
					}
				} else if (actor.state == 4
						&& this.actorTable[actor.type][21] != -1) {
					sprite = this.actorTable[actor.type][21];
					frameIndexes[sprite] = this.spriteSets[this.actorTable[actor.type][20]][actor.stateFrame];
					spriteX[sprite] = (short) (this.gridOriginX + actor.pixelX);
					spriteY[sprite] = (short) (this.gridOriginY + actor.pixelY);
					drawSprite(graphics, sprite, 0, viewX, viewWidth,
							viewHeight);
				}
			}
		}

		this.paintEffects(graphics);
		// black out the area around the map edges
		graphics.setColor(0);
		graphics.fillRect(0, this.gridOriginY + this.tileHeight
				* this.tileGrid.length, screenWidth, 40);
		graphics.fillRect(this.gridOriginX - 40, 0, 40, screenHeight);
		graphics.fillRect(
				this.gridOriginX + this.tileWidth * this.tileGrid[0].length, 0,
				40, screenHeight);

		for (index = 0; index < this.bufferListB.size(); ++index) {
			Object item = this.bufferListB.elementAt(index);
			if (item instanceof Structure) {
				zone = (Structure) item;
				if (zone.state != 2 && zone.state != 3
						&& (hoveredZone == zone || zone.state == 1)) {
					this.drawTile(graphics, zone);
				}
			}
		}

		for (index = 0; index < this.backItems.size(); ++index) {
			Object item = this.backItems.elementAt(index);
			if (item instanceof Unit2) {
				Unit2 building = (Unit2) item;
				if (building.state != 2 && building.state != 3
						&& (building.pendingTask != -1 && building.owner == 0 || building.activeTask != -1
						&& building.owner == 0 || building.notice != null
						|| this.isTargeted(building) || building.state == 1
						|| hoveredRegion == building)) {
					this.drawUnit(graphics, building);
				}
			} else if (item instanceof Structure) {
				zone = (Structure) item;
				if (zone.state != 2 && zone.state != 3
						&& (hoveredZone == zone || zone.state == 1)) {
					this.drawTile(graphics, zone);
				}
			} else if (item instanceof Unit) {
				Unit actor = (Unit) item;
				if (actor.state != 4 && actor.state != 5
						&& (this.isSelected(actor) || actor.notice != null
						|| hoveredObject == actor)) {
					this.drawItem(graphics, actor);
				}
			}
		}

		this.paintGround(graphics);
		if (this.mode != 1) {
			if (hoveredRegion != null && hoveredRegion.isInspectable()
					&& (this.tileGrid[this.cursorRow][this.cursorX][3] & 3) > 0) {
				int boxX = this.gridOriginX + hoveredRegion.right * this.tileWidth
						- (hoveredRegion.right - hoveredRegion.left) * this.tileWidth;
				int boxY = this.gridOriginY + hoveredRegion.bottom * this.tileHeight
						- (hoveredRegion.bottom - hoveredRegion.top) * this.tileHeight;
				int boxWidth = (hoveredRegion.right - hoveredRegion.left + 1) * this.tileWidth;
				int boxHeight = (hoveredRegion.bottom - hoveredRegion.top + 1) * this.tileHeight;
				if (hoveredRegion.owner == 0) {
					frameIndexes[this.cursorSprite] = 1;
				} else if (this.eventQueue.size() > 0) {
					frameIndexes[this.cursorSprite] = 3;
				} else {
					frameIndexes[this.cursorSprite] = 0;
				}

				spriteX[this.cursorSprite] = (short) (boxX + boxWidth / 2);
				spriteY[this.cursorSprite] = (short) (boxY + boxHeight / 2);
				drawSprite(graphics, this.cursorSprite, 0, viewX,
						viewWidth, viewHeight);
				this.drawCenteredText(graphics, GameMidlet
						.getString(this.buildingIcons[hoveredRegion.type]));
			} else if (hoveredObject != null && hoveredObject.isInspectable()
					&& (this.tileGrid[this.cursorRow][this.cursorX][3] & 3) > 0) {
				if (hoveredObject.owner == 0) {
					frameIndexes[this.cursorSprite] = 1;
				} else if (this.eventQueue.size() > 0) {
					frameIndexes[this.cursorSprite] = 3;
				} else {
					frameIndexes[this.cursorSprite] = 0;
				}

				spriteX[this.cursorSprite] = (short) (this.gridOriginX
						+ this.cursorX * this.tileWidth + this.tileWidth / 2);
				spriteY[this.cursorSprite] = (short) (this.gridOriginY
						+ this.cursorRow * this.tileHeight + this.tileHeight
						/ 2);
				drawSprite(graphics, this.cursorSprite, 0, viewX,
						viewWidth, viewHeight);
				this.drawCenteredText(graphics, GameMidlet
						.getString(this.creatureIcons[hoveredObject.type]));
			} else if (hoveredZone != null
					&& (this.tileGrid[this.cursorRow][this.cursorX][3] & 3) >= 1) {
				int boxX = this.gridOriginX + hoveredZone.right * this.tileWidth
						- (hoveredZone.right - hoveredZone.left) * this.tileWidth;
				int boxY = this.gridOriginY + hoveredZone.bottom * this.tileHeight
						- (hoveredZone.bottom - hoveredZone.top) * this.tileHeight;
				int boxWidth = (hoveredZone.right - hoveredZone.left + 1) * this.tileWidth;
				int boxHeight = (hoveredZone.bottom - hoveredZone.top + 1) * this.tileHeight;
				if (this.activeFlags[hoveredZone.type][0] && hoveredZone.activity != 0) {
					frameIndexes[this.cursorSprite] = 3;
				} else {
					frameIndexes[this.cursorSprite] = 0;
				}

				spriteX[this.cursorSprite] = (short) (boxX + boxWidth / 2);
				spriteY[this.cursorSprite] = (short) (boxY + boxHeight / 2);
				drawSprite(graphics, this.cursorSprite, 0, viewX,
						viewWidth, viewHeight);
				this.drawCenteredText(graphics, GameMidlet
						.getString(this.buyNameIds[hoveredZone.type]));
			} else {
				if ((this.tileGrid[this.cursorRow][this.cursorX][3] & 3) == 0) {
					frameIndexes[this.cursorSprite] = 0;
				} else {
					frameIndexes[this.cursorSprite] = 0;
					if (this.mode == 3
							&& !this.isAnyBuildingAt(this.cursorX,
							this.cursorRow)) {
						frameIndexes[this.cursorSprite] = 2;
					}
				}

				spriteX[this.cursorSprite] = (short) (this.gridOriginX + this.pixelX);
				spriteY[this.cursorSprite] = (short) (this.gridOriginY + this.pixelY);
				drawSprite(graphics, this.cursorSprite, 0, viewX,
						viewWidth, viewHeight);
			}
		}

		if (hoveredZone != null
				&& (this.tileGrid[this.cursorRow][this.cursorX][3] & 3) >= 1
				&& this.roadCounts[hoveredZone.type] > 0) {
			String countText = "" + hoveredZone.count;
			this.drawNumberText(graphics,
					this.buildingEntries[hoveredZone.type][11], this.dimColor,
					screenWidth
							/ 2
							+ (frameTable2[this.keyRightSoft][3] + 1 + (frameTable2[this.dimColor][3] + 1)
							* countText.length()) / 2,
					screenHeight - fonts[2].getHeight() - 1
							- frameTable2[this.dimColor][4] - 1, countText, false);
		}

		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	public void paintTiles(Graphics graphics) {
		short[] frame = frameTable2[this.backgroundSprite];
		Image tileImage = images[frame[0]];
		if (tileImage != null) {
			tilesPerRow = frame[1];
			tilesPerColumn = frame[2];
			graphics.setClip(0, viewX, viewWidth, viewHeight);
			drawY = this.gridOriginY + this.tileHeight * this.firstRow;

			for (int row = this.firstRow; row < this.endRow; ++row) {
				drawX = this.gridOriginX + this.tileWidth * this.firstColumn;
				if (drawY > -this.tileHeight
						&& drawY < viewX + viewHeight
						+ this.tileHeight) {
					for (int column = this.firstColumn; column < this.endColumn; ++column) {
						if (drawX > -this.tileWidth
								&& drawX < 0 + viewWidth + this.tileWidth
								&& (this.tileGrid[row][column][3] & 3) > 0) {
							// two tile layers per cell, each an index into the tile sheet
							byte tile = this.tileGrid[row][column][0];
							if (tile >= 0) {
								hoveredUnit = tile % tilesPerRow;
								hoveredHp = tile / tilesPerRow % tilesPerColumn;
								graphics.setClip(drawX, drawY, this.tileWidth,
										this.tileHeight);
								graphics.drawImage(tileImage,
										drawX - hoveredUnit * this.tileWidth,
										drawY - hoveredHp * this.tileHeight, 20);
							}

							tile = this.tileGrid[row][column][1];
							if (tile >= 0) {
								hoveredUnit = tile % tilesPerRow;
								hoveredHp = tile / tilesPerRow % tilesPerColumn;
								graphics.setClip(drawX, drawY, this.tileWidth,
										this.tileHeight);
								graphics.drawImage(tileImage,
										drawX - hoveredUnit * this.tileWidth,
										drawY - hoveredHp * this.tileHeight, 20);
							}
						}

						drawX += this.tileWidth;
					}
				}

				drawY += this.tileHeight;
			}

		}
	}

	public void paintGround(Graphics graphics) {
		graphics.setColor(0);
		spriteY[this.fillSprite] = (short) (this.gridOriginY + this.tileHeight
				* this.firstRow);

		for (int row = this.firstRow; row < this.endRow; ++row) {
			spriteX[this.fillSprite] = (short) (this.gridOriginX + this.tileWidth
					* this.firstColumn);
			if (spriteY[this.fillSprite] > -this.tileHeight
					&& spriteY[this.fillSprite] < viewX
					+ viewHeight + this.tileHeight) {
				for (int column = this.firstColumn; column < this.endColumn; ++column) {
					if (spriteX[this.fillSprite] > -this.tileWidth
							&& spriteX[this.fillSprite] < 0 + viewWidth
							+ this.tileWidth) {
						if ((this.tileGrid[row][column][3] & 3) > 0) {
							byte shape = (byte) this.getTileShape(column, row);
							if (shape >= 0) {
								frameIndexes[this.fillSprite] = shape;
								drawSprite(graphics, this.fillSprite, 0,
										viewX, viewWidth,
										viewHeight);
							}
						} else {
							graphics.fillRect(spriteX[this.fillSprite],
									spriteY[this.fillSprite], this.tileWidth,
									this.tileHeight);
						}
					}

					spriteX[this.fillSprite] += this.tileWidth;
				}
			}

			spriteY[this.fillSprite] += this.tileHeight;
		}

		graphics.setColor(0);

		// cover the strip above columns whose top cell is empty
		for (int column = this.firstColumn; column < this.endColumn; ++column) {
			if ((this.tileGrid[0][column][3] & 3) == 0) {
				graphics.fillRect(
						this.gridOriginX + this.tileWidth * column,
						this.gridOriginY - 40, this.tileWidth, 40);
			}
		}

	}

	public void drawCenteredText(Graphics graphics, String text) {
		this.drawShadowText(graphics, text, screenWidth / 2
				- fonts[2].stringWidth(text) / 2, screenHeight
				- fonts[2].getHeight() - 1, this.detailTextColor,
				this.detailBackColor, 2);
	}
}

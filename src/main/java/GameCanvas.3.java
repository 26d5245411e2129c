import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable
{
	static int screenWidth = 0;
	static int screenHeight = 0;
	
	static int []colors;
	
	static Font []fonts;
	static long frameTicks = 0;
	LoadTask loader;
	
	public static short [][]frameTable2;
	public static boolean []flagTable;
	
	byte[][] colorEntries;
	byte tileWidth, tileHeight;
	static int hoverIndex = 0;
	public static byte currentTab;
	public static byte currentIndex;
	public static byte[][] globalNames ;
	public static int startLevel;
	String[] labels;
	byte mode = -1;
	byte loadStage = 0;
	Vector eventQueue = new Vector();
	String levelTitle;
	boolean attackMode = false;
	Unit2 currentRegion;
	String[] menuItems;
	Vector []groups;	 
	
	public int cellWidth;
	public int cellHeight;
	public int mapWidthPx;
	public int gameState;
	public byte bgFrame;
	public byte dimColor;
	public byte iconSize;
	public byte currentIndex2;
	public byte keyLeft;
	public byte keyRightSoft;
	public byte blockedSprite;
	public byte keyMenu;
	public byte alertSprite;
	public byte checkSprite;
	public byte keyStart;
	
	public byte baseX;
	public byte fontHeightSmall;
	public int panelHeight2;
	public int detailPanelX;
	public byte [] cornerTiles;
	public byte [] dirDy;
	
	public byte cursorFrame;
	
	public byte activeSide;
	
	public short[] animFrames;
	
	public Vector dialogs = new Vector();
	public byte[] layerCount;
	public byte[][] frameTable;
	public Vector effects = new Vector();
	
	public byte[][] buildingEntries;
	
	public byte[][][]tileGrid;
	public byte[] visibleIds;
	public byte[] floorTiles;
	public byte[] activeIds;
	public byte[] availableIds;
	 
	public short[][]hpValues;
	public short[][]npcTable;
	public Vector units = new Vector();
	public byte[][]actorTable;
	public Vector buildings = new Vector();
	public byte[][]buildingSprites;
	public Vector events = new Vector();
	
	public byte[][] cellFlags;
	
	public byte[]flagBytes;
	public int blockCount;
	public int bgIndex;
	
	public int[]spawnIds;
	public String[][]rows;
	public int scrollOffset;
	public short[][]points;
	public byte[][]rangeRules;
	public byte[][]spriteFramesB;
		
	public short[]healthCounts;
	public short[]lastCounts;
	
	public byte[][]pointExtras;
	public short[][][]pointLinks;
	public short[][][]pointTargets;
	public short[][][]pointEvents;
	public byte[][]pointCodes;
	
	public byte[][]animHeaders;
	public short[][][]animSteps;
	public byte[][][]animFrameSets;
	public byte[][][]animExtraSets;
	public byte[][][]animTriples;
	
	public long elapsedTicks;
	public short []savedCounts;
	public short []savedLimits;
	public short []savedTotals;
	public short[][]savedTable;
	public short []resultValues;
	public short[][]resultTable;
	public short []resultTotals;
	
	public byte cursorSprite;
	public byte fillSprite;
	
	public byte levelKind;
	public byte levelVariant;
	
	Vector spareList, extraList, auxList;
	
	Image mapImage;
	int animStep;
	Image backBuffer2;
	Graphics backGraphics2;
	Image selectionImage;
	Graphics backGraphics;
	
	byte[] detailIds;
	boolean[] detailFlags;
	byte[] detailKinds;
	byte[] detailLevels;
	short[] detailValues;
	short[] detailLimits;
	String detailTitle;
	String[] detailLines;
	
	byte messageStage = 0;
	int messageTimer = 20;
	
	short[][] pathTable;
	private static int[] cachedValues;
	static byte[][] blobTable = null;
	static int blobCount = 0;
	
	int cornerIdTop = 8;
	int barLeftSprite = 20;
	int barMidSprite = 21;
	int barRightSprite = 22;
	int gridSprite = 23;
	int tileIdBase24 = 24;
	int tileIdBase25 = 25;
	int tileIdBase26 = 26;
	int runnerSpriteA = 27;
	int tileIdBase28 = 28;
	int runnerSpriteB = 29;
	int arrowIndex = 30;

	public void readColorTable(DataInputStream ds) throws Exception
	{
		effects = new Vector();
		
		byte count = ds.readByte();
		colorEntries = new byte[count][4];
		for(int i=0;i<count;i++)
		{
			byte b1 = ds.readByte();
			byte b2 = ds.readByte();
			byte b3 = ds.readByte();
			byte b4 = ds.readByte();
			colorEntries[i][0] = b4;
			colorEntries[i][1] = b1;
			colorEntries[i][2] = b2;
			colorEntries[i][3] = b3;
		}
	}
	public void readLevelHeader(DataInputStream ds) throws Exception
	{		
		activeSide = ds.readByte();
		levelKind = ds.readByte();
		levelVariant = ds.readByte();
		ds.skip(3);
		ds.skip(ds.readByte()&0xff);
		hpValues = new short[ds.readByte()+1][npcTable.length];
		int groupsCount = ds.readByte()&0xff;
		for(int i=0; i<groupsCount; i++)
		{
			int index = ds.readByte()&0xff;
			hpValues[0][index] = (short) (ds.readShort()&0xffff);
		}
		visibleIds = new byte[ds.readByte()&0xff];
		ds.read(visibleIds);
		floorTiles = new byte[ds.readByte()&0xff];
		ds.read(floorTiles);
		activeIds = new byte[ds.readByte()&0xff];
		ds.read(activeIds);
		availableIds = new byte[ds.readByte()&0xff];
		ds.read(availableIds);
	}
	public void readSpawns(DataInputStream ds) throws Exception
	{
		int count = ds.readByte()&0xff;
		flagBytes = new byte[count];
		spawnIds = new int[count];
		for(int i=0;i<count;i++)
		{
			ds.readByte();
			spawnIds[i] = readUnsigned24(ds);
		}
	}
	public void readSprites(DataInputStream ds) throws Exception
	{		
		int count = ds.readByte()&0xff;
		points = new short[count][3];
		rangeRules = new byte[count][];
		spriteFramesB = new byte[count][];
		pointExtras = new byte[count][];
		pointLinks = new short[count][][];
		pointTargets = new short[count][][];
		pointEvents = new short[count][][];
		pointCodes = new byte[count][1];
		for(int s=0; s<count; s++)
		{
			points[s][1] = (short) (ds.readShort()&0xffff);
			points[s][2] = (short) (ds.readByte()&0xffff);
			
			
			if(ds.readBoolean())
			{
				rangeRules[s] = new byte[6];
				ds.read(rangeRules[s]);
			}
			if(ds.readBoolean())
			{
				spriteFramesB[s] = new byte[3];
				ds.read(spriteFramesB[s]);
			}
			if(ds.readBoolean())
			{
				pointExtras[s] = new byte[3];
				ds.read(pointExtras[s]);
			}
			
			int jCount = ds.readByte()&0xff;
			
			pointLinks[s] = new short[jCount][3];
			for(int j=0; j<jCount; j++)
			{
				pointLinks[s][j][0] = (short) (ds.readByte()&0xff);
				pointLinks[s][j][1] = ds.readShort();
				pointLinks[s][j][2] = ds.readShort();
			}
			int kCount = ds.readByte()&0xff;
			
			pointTargets[s] = new short[kCount][3];
			for(int k=0; k<kCount; k++)
			{
				short[] k1 = pointTargets[s][k];
				
				k1[0] = (short) (ds.readByte()&0xff);
				readShorts(ds, k1, 1);
			}
			int lCount = ds.readByte()&0xff;
			
			pointEvents[s] = new short[lCount][3];
			for(int l=0; l<lCount; l++)
			{
				short[]l1 = pointEvents[s][l];
				
				l1[0] = (short) (ds.readByte()&0xff);
				
				readShorts(ds, l1, 1);
			}
			int mCount = ds.readByte()&0xff;
			
			pointCodes[s] = new byte[mCount];
			ds.read(pointCodes[s]);
		}
	}
	public void readBlobs(DataInputStream ds) throws Exception
	{
		int count = ds.readByte()&0xff;
		
		blobTable = new byte[count][];
		
		for(int b=0; b<count; b++)
		{
			short bCount = ds.readShort();
			blobTable[b] = new byte[bCount];
			ds.read(blobTable[b], 0, bCount);
		}
	}
	public void readAnimations(DataInputStream ds) throws Exception
	{
		int count = ds.readByte()&0xff;
		
		animHeaders = new byte[count][4];
		animSteps = new short[count][][];
		animFrameSets = new byte[count][][];
		animExtraSets = new byte[count][][];
		animTriples = new byte[count][][];
		for(int a=0; a<count; a++)
		{
			ds.readShort();
			ds.read(animHeaders[a]);
			
			int cCount = ds.readByte()&0xff;
			for(int c=0; c<cCount; c++)
			{
				int index = ds.readByte()&0xff;
				hpValues[a+1][index] = (short) (ds.readShort()&0xffff);
			}
			int gCount = ds.readByte()&0xff;
			animSteps[a] = new short[gCount][4];
			for(int g=0; g<gCount; g++)
			{
				animSteps[a][g][0] = (short)(ds.readByte()&0xff);
				animSteps[a][g][1] = (short)ds.readByte();
				animSteps[a][g][2] = ds.readShort();
				animSteps[a][g][3] = ds.readShort();
			}
			int hCount = ds.readByte()&0xff;
			
			animFrameSets[a] = new byte[hCount][5];
			for(int h=0; h<hCount; h++)
			{
				ds.read(animFrameSets[a][h]);
			}

			int iCount = ds.readByte()&0xff;
			
			animExtraSets[a] = new byte[iCount][5];
			for(int i=0; i<iCount; i++)
			{
				ds.read(animExtraSets[a][i]);
			}
			int jCount = ds.readByte()&0xff;
			
			animTriples[a] = new byte[jCount][3];
			for(int j=0; j<jCount; j++)
			{
				ds.read(animTriples[a][j]);
			}
		}
	}
	//отмечаем спрайты, которые нужны всегда
	public void markUsedTiles()
	{        
		flagTable[frameTable2[cornerIdTop][0]] = true;
		flagTable[frameTable2[barLeftSprite][0]] = true;
		flagTable[frameTable2[barMidSprite][0]] = true;
		flagTable[frameTable2[barRightSprite][0]] = true;
		flagTable[frameTable2[gridSprite][0]] = true;
		flagTable[frameTable2[tileIdBase24][0]] = true;
		flagTable[frameTable2[tileIdBase25][0]] = true;
		flagTable[frameTable2[tileIdBase26][0]] = true;
		flagTable[frameTable2[runnerSpriteA][0]] = true;
		flagTable[frameTable2[tileIdBase28][0]] = true;
		flagTable[frameTable2[runnerSpriteB][0]] = true;
		flagTable[frameTable2[arrowIndex][0]] = true;
		flagTable[frameTable2[bgFrame][0]] = true;
		flagTable[frameTable2 [ bgIndex][0]] = true;
		flagTable[frameTable2[111][0]] = true;
		flagTable[frameTable2[115][0]] = true;
		
		for(int i=0;i<actorTable.length;i++)
		{
			if(actorTable[i][16]!=-1)
				flagTable[frameTable2[actorTable[i][16]][0]] = true;
		}
		for(int i=0;i<buildingSprites.length;i++)
		{
			if(buildingSprites[i][13]!=-1)
				flagTable[frameTable2[buildingSprites[i][13]][0]] = true;
		}
	}
	
	//отмечаем все спрайты уровня и загружаем отмеченные
	public void markAllUsed()
	{
		markUsedTiles();
		for(int i=0;i<layerCount.length;i++)
			flagTable[frameTable2[layerCount[i]][0]] = true;
		for(int i=0; i<frameTable.length; i++)
		{
			if(frameTable[i][0] != -1)
				flagTable[frameTable2[frameTable[i][0]][0]] = true;
			if(frameTable[i][2] != -1)
				flagTable[frameTable2[frameTable[i][2]][0]] = true;
			if(frameTable[i][4] != -1)
				flagTable[frameTable2[frameTable[i][4]][0]] = true;
		}
		for(int i=0;i<buildingEntries.length;i++)
		{
			if(buildingEntries[i][0]!=-1)
				flagTable[frameTable2[buildingEntries[i][0]][0]] = true;
			if(buildingEntries[i][1]!=-1)
				flagTable[frameTable2[buildingEntries[i][1]][0]] = true;
			if(buildingEntries[i][10]!=-1)
				flagTable[frameTable2[buildingEntries[i][10]][0]] = true;
		}
		for(int i=0;i<actorTable.length;i++)
		{
			if(actorTable[i][16]!=-1)
				flagTable[frameTable2[actorTable[i][16]][0]] = true;
			if(actorTable[i][17]!=-1)
				flagTable[frameTable2[actorTable[i][17]][0]] = true;
			if(actorTable[i][21]!=-1)
				flagTable[frameTable2[actorTable[i][21]][0]] = true;
			if(actorTable[i][22]!=-1)
				flagTable[frameTable2[actorTable[i][22]][0]] = true;
		}
		for(int i=0;i<buildingSprites.length;i++)
		{
			if(buildingSprites[i][13]!=-1)
				flagTable[frameTable2[buildingSprites[i][13]][0]] = true;
			
			if(buildingSprites[i][14]!=-1)
				flagTable[frameTable2[buildingSprites[i][14]][0]] = true;
			
			if(buildingSprites[i][19]!=-1)
				flagTable[frameTable2[buildingSprites[i][19]][0]] = true;
			
			if(buildingSprites[i][20]!=-1)
				flagTable[frameTable2[buildingSprites[i][20]][0]] = true;
		}
		flagTable[frameTable2[89][0]] = true;
		flagTable[frameTable2[90][0]] = true;
		
		flagTable[frameTable2[animFrames[0]][0]] = true;
		flagTable[frameTable2[animFrames[1]][0]] = true;
		flagTable[frameTable2[animFrames[2]][0]] = true;
		flagTable[frameTable2[animFrames[3]][0]] = true;
		flagTable[frameTable2[animFrames[4]][0]] = true;
		flagTable[frameTable2[animFrames[5]][0]] = true;
		flagTable[frameTable2[animFrames[6]][0]] = true;
		flagTable[frameTable2[animFrames[7]][0]] = true;
		flagTable[frameTable2[animFrames[8]][0]] = true;

		flagTable[frameTable2[cursorSprite][0]] = true;
		flagTable[frameTable2[fillSprite][0]] = true;
		
		flagTable[frameTable2[keyLeft][0]] = true;
		flagTable[frameTable2[bgFrame][0]] = true;
		flagTable[frameTable2[currentIndex2][0]] = true;
		flagTable[frameTable2[keyRightSoft][0]] = true;
		flagTable[frameTable2[blockedSprite][0]] = true;
		flagTable[frameTable2[keyMenu][0]] = true;
		flagTable[frameTable2[alertSprite][0]] = true;
		flagTable[frameTable2[checkSprite][0]] = true;
		flagTable[frameTable2[keyStart][0]] = true;
		flagTable[frameTable2[dimColor][0]] = true;
		flagTable[frameTable2[iconSize][0]] = true;
		
		flagTable[frameTable2[panelHeight2][0]] = true;
		flagTable[frameTable2[detailPanelX][0]] = true;
		flagTable[frameTable2[bgIndex][0]] = true;
		flagTable[frameTable2[cornerTiles[0]][0]] = true;
		flagTable[frameTable2[dirDy[0]][0]] = true;
		
		flagTable[frameTable2[cursorFrame][0]] = true;
		
		loadMarkedImages();
	}
	public void readShorts(DataInputStream ds, short[]array, int from) throws Exception
	{
		for(int i=from; i<array.length; i++)
		{
			array[i] = ds.readShort();
		}
	}
	//беззнаковое 24-битное число, старший байт первым
	public int readUnsigned24(DataInputStream ds) throws Exception
	{
		return ((ds.readByte()&0xff)<<16)
		|((ds.readByte()&0xff)<<8)
		|(ds.readByte()&0xff);
	}
	public void writeShorts(DataOutputStream ds, short[]array) throws Exception
	{
		for(int i=0; i<array.length; i++)
		{
			ds.writeShort(array[i]);
		}		
	}
	
	public boolean loadLevel()
	{
		try
		{
			beginLoading();
			
			loader.progress = 0;
			initLayout();
			groups = new Vector[4];
			for(int i = 0;i < 4; i++)
			{
				groups[i] = new Vector();
			}
			mode = -1;
			boolean happy = loadLevelData(globalNames[currentTab][currentIndex]);
			
			loader.progress = 10;
			
			resetStatArrays();
			
			healthCounts = new short[points.length];
			lastCounts = new short[points.length];
			loader.progress = 50;			
			markAllUsed();
			loader.progress = 75;
			updateCursorPixels();
			resetState();
			loader.progress = 90;
	
			Unit.costGrid = new byte[tileGrid.length][tileGrid[0].length];
			
			buildMap();
			return happy;
		}
		catch(Exception e)
		{
			return false;
		}
	}
	public boolean restoreLevel()
	{
		try
		{
			beginLoading();
			loader.progress = 0;
			groups = new Vector[4];
			for(int i = 0;i < 4; i++)
			{
				groups[i] = new Vector();
			}
			mode = -1;
			boolean happy = loadGame(startLevel);
			
			loader.progress = 50;			
			markAllUsed();
			loader.progress = 90;
			updateCursorPixels();
			resetState();
			buildMap();
			
			return happy;
		}
		catch(Exception e)
		{
			return false;
		}
	}
	public void resetState()
	{
		eventQueue = new Vector();
		messageStage = 0;
		
		loadStage = 0;
		
		attackMode = false;
		messageTimer = 20;
		
		elapsedTicks = 0;

		rows = new String[spawnIds.length][];
		for(int i=0; i<spawnIds.length; i++)
		{
			rows[i] = TextUtils.wrapText(TextUtils.getString(spawnIds[i]), fonts[1], screenWidth-baseX*2-fontHeightSmall,
			0);
		}
		
		scrollOffset = 0;
	}
	public void releaseLevel()
	{
		eventQueue = null;
		
		currentRegion = null;
		
		detailIds = null;
		detailFlags = null;
		detailKinds = null;
		detailLevels = null;
		detailValues = null;
		detailLimits = null;
		
		detailTitle = null;
		detailLines = null;
		
		labels = null;
		
		levelTitle = null;
		
		spareList = null;
		extraList = null;
		auxList = null;
		
		menuItems = null;
		
		blobTable = null;
		blobCount = 0;
		
		clearScripts();
		
		cachedValues = null;
		
		groups = null;
		
		dialogs = new Vector();
		effects = new Vector();
		
		tileGrid = null;
		visibleIds = null;
		floorTiles = null;
		activeIds = null;
		availableIds = null;
		
		hpValues = null;
		pathTable = null;
		
		units = new Vector();
		Unit.costGrid = null;
		buildings = new Vector();
		events = new Vector();
		
		flagBytes = null;
		
		spawnIds = null;
		rows = null;
		
		points = null;
		rangeRules = null;
		spriteFramesB = null;
		
		healthCounts = null;
		pointExtras = null;
		lastCounts = null;
		pointLinks = null;
		pointTargets = null;
		pointEvents = null;
		pointCodes = null;
		animHeaders = null;
		animSteps = null;
		animFrameSets = null;
		animExtraSets = null;
		animTriples = null;
		
		savedCounts = null;
		savedLimits = null;
		savedTotals = null;
		savedTable = null;
		resultValues = null;
		resultTable = null;
		resultTotals = null;
		
		mapImage = null;
		backBuffer2 = null;
		backGraphics2 = null;
		
		selectionImage = null;
		backGraphics = null;
	}
	public void buildMap()
	{
        cellWidth = (screenWidth - 2) / tileGrid[0].length;
        cellHeight = (screenHeight - 2) / tileGrid.length;
        mapWidthPx = cellWidth * tileGrid[0].length + 
        2 ;
        gameState = cellHeight
         * tileGrid.length + 2 ;
        mapImage = createTileImage(cellWidth, cellHeight, mapWidthPx, gameState);
        backBuffer2 = Image.createImage(mapWidthPx, gameState);
        backGraphics2 = backBuffer2.getGraphics();
        selectionImage = Image.createImage(mapWidthPx, gameState);
		backGraphics = selectionImage.getGraphics();
		refreshMarks();
		animStep = 0;
		for(int i = 0; i <= tileGrid.length; i++)
		{
			animateTiles();
		}
	}
	public void addObject(int g, int b, int x, int y)
	{
		Unit unit = new Unit(this, g, b, x, y);
		
		units.addElement(unit);;
		
	}
	
	public Unit objectAt(int col, int row)
	{
		//бит 8 - на клетке есть объект
		if((tileGrid[row][col][3] & 8) > 0)
		{
			int rl = col*tileWidth;
			int rr = rl + tileWidth;
			int rt = row*tileHeight;
			int rb = rt + tileHeight;
			
			for(int k=0; k < units.size(); k++)
			{
				Unit r2 = (Unit)units.elementAt(k);
				if(rl <= r2.pixelX && rr >= r2.pixelX && 
				rt <= r2.pixelY && rb >= r2.pixelY)
				{
					return r2;
				}    
			}
		}
		return null;
	}
	
	public Vector objectsOfKind(int g)
	{
		Vector v = new Vector();
		int size = units.size();
		for(int i=0;i<size;i++)
		{
			Unit t = (Unit)units.elementAt(i);
			if(t.ownerId == g)
				v.addElement(t);
		}
		return v;
	}
	
	public Vector objectsInView()
	{
		Vector v = new Vector();
		int size = units.size();
		for(int i=0;i<size;i++)
		{
			Unit t = (Unit)units.elementAt(i);
			if(hasTerrainAtLeast(t.pixelX/tileWidth, t.pixelX/tileWidth, t.pixelY/tileHeight, t.pixelY/tileHeight, 2))
				v.addElement(t);
		}
		return v;
	}
	
	public Vector objectsByTypeAndU(int g, int u)
	{
		Vector v = new Vector();
		int size = units.size();
		for(int i=0;i<size;i++)
		{
			Unit t = (Unit)units.elementAt(i);
			if(t.ownerId == g)	if(t.state == u)
			{
				v.addElement(t);
			}
		}
		return v;
	}
	
	public Vector objectsByTypeAndB(int g, int b)
	{
		Vector v = new Vector();
		int size = units.size();
		for(int i = 0;i < size; i++)
		{
			Unit t = (Unit)units.elementAt(i);
			if(t.ownerId == g)	if(t.typeId == b)
			{
				v.addElement(t);
			}
		}
		return v;
	}
	
	public int countActiveOfKind(int g, int b)
	{
		int size = units.size();
		
		int result = 0;
		
		for(int i = 0; i < size; i++)
		{
			Unit t = (Unit)units.elementAt(i);
			if(t.ownerId == g)
			if(t.typeId == b)
			{
				if(t.isAlive())
				result++;
			}
		}
		return result;
	}
	
	public int countActiveObjects(int g)
	{
		int size = units.size();
		
		int result = 0;
		
		for(int i = 0; i < size; i++)
		{
			Unit t = (Unit)units.elementAt(i);
			if(t.ownerId == g)
			{
				if(t.isAlive())
				result++;
			}
		}
		return result;
	}
	public int countZones(int occ)
	{
		int result = 0;
		for(int i = 0; i < buildings.size(); i++)
		{
			Unit2 z = (Unit2) buildings.elementAt(i);
			if(z.owner == occ)
			{
				if(z.walkTarget != -1)
				{
					result++;
				}
				for(int k = 0; k < z.orders.size(); k++)
				{
					int []lc = (int[]) z.orders.elementAt(k);
					if(lc[0] == 0)
					{
						result++;
					}
				}
			}
		}
		return result;
	}
	public int countMatchingA(int occ, int stay)
	{
		int result = 0;
		for(int i = 0; i < buildings.size(); i++)
		{
			Unit2 z = (Unit2) buildings.elementAt(i);
			if(z.owner == occ)
			{
				if(z.walkTarget == stay)
				{
					result++;
				}
				for(int k = 0; k < z.orders.size(); k++)
				{
					int []lc = (int[]) z.orders.elementAt(k);
					if(lc[0] == 0 && lc[1] == stay)
					{
						result++;
					}
				}
			}
		}
		return result;
	}
	public int countMatchingB(int occ, int move)
	{
		int result = 0;
		for(int i = 0; i < buildings.size(); i++)
		{
			Unit2 z = (Unit2) buildings.elementAt(i);
			if(z.owner == occ)
			{
				if(z.buildJob == move)
				{
					result++;
				}
				for(int k = 0; k < z.orders.size(); k++)
				{
					int []lc = (int[]) z.orders.elementAt(k);
					if(lc[0] == 1 && lc[1] == move)
					{
						result++;
					}
				}
			}
		}
		return result;
	}
	public void updateObjects()
	{
		for(int i = 0; i < units.size(); i++)
		{
			Unit t = (Unit) units.elementAt(i);
			t.update();
		}
	}
	public void addRegion(int left, int top, int right, int bottom)
	{
		Unit2 zone = new Unit2(this, left, top, right, bottom);
		buildings.addElement(zone);
		markRegionFlag(zone.tileX, zone.tileY, zone.rightEdge, zone.bottomEdge);
	}
	//бит 4 - клетка занята зоной
	public void markRegionFlag(int left, int top, int right, int bottom)
	{
				for(; top <= bottom; top++)
				{
					for(int col = left; col <= right; col++)
					{
						tileGrid[top][col][3] |= 0x4;
					}
				}
	}
	public void setTileValue(int modify, int left, int top, int right, int bottom)
	{
				for(; top <= bottom; top++)
				{
					for(int col = left; col <= right; col++)
					{
						tileGrid[top][col][2] = (byte) modify;
					}
				}
	}	
	public Unit2 regionAt(int col, int row)
	{
		//проверяем, есть ли здесь зона
		if((tileGrid[row][col][3] & 0x4) > 0)
		{
			//если да - ищем её
			for(int i = 0; i < buildings.size(); i++)
			{
				Unit2 zozone = (Unit2) buildings.elementAt(i);
				if(col >= zozone.tileX && col <= zozone.rightEdge && 
					row >= zozone.tileY && row <= zozone.bottomEdge)
				{
					return zozone;
				}
			} 
		}
		return null;
	}
	public Vector regionsOfGroup(int group)
	{
		Vector v = new Vector();
		int size = buildings.size();
		for(int i=0;i<size;i++)
		{
			Unit2 r = (Unit2)buildings.elementAt(i);
			if(r.owner == group)
			v.addElement(r);
		}
		return v;
	}
	public Vector regionsInView()
	{
		Vector v = new Vector();
		int size = buildings.size();
		for(int i=0;i<size;i++)
		{
			Unit2 r = (Unit2)buildings.elementAt(i);
			if(hasTerrainAtLeast(r.tileX, r.rightEdge, r.tileY,  r.bottomEdge, 2))
			v.addElement(r);
		}
		return v;
	}
	public Vector regionsByGroupAndB(int occ, int type)
	{
		Vector v = new Vector();
		for(int i = 0;i < buildings.size(); i++)
		{
			Unit2 z = (Unit2)buildings.elementAt(i);
			if(z.owner == occ)	if(z.type == type)
				v.addElement(z);
		}
		return v;
	}
}

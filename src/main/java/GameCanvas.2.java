import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {

	boolean finished = false;
	static int screenWidth = 0;
	static int screenHeight = 0;
	static Font[] fonts;
	LoadTask loader;

	public static short[][] frameTable2;
	public static short[] imageIds;
	public static Image[] images;
	public static boolean[] flagTable;
	public static byte[] frameIndexes;
	public static short[] spriteX;
	public static short[] spriteY;
	public static int viewX;
	public static int viewWidth;
	public static int viewHeight;

	public int borderColor;
	public int cursorStep;
	public int listY;
	public int menuBottom;
	public int menuWidth;
	public int badgeOffsetX;
	public int badgeOffsetY;
	public int itemOffset;
	public int itemWidth;
	public int progressMaxWidth;
	public int progressHeight;
	public int highlightColor;
	public byte closeIcon;
	public byte overlayIcon;
	public byte dimColor;
	public byte iconSize;
	public int panelHeight2;
	public int panelTop;
	public int panelMargin;
	public int panelHeight;
	public int buttonHeight;
	public int buttonGap;
	public int buttonPadding;
	public int detailPanelX;
	public int detailTitleColor;
	public int detailTextColor;
	public int detailBackColor;
	public int detailInnerX;
	public int detailInnerY;
	public int detailInnerWidth;
	public int blockCount;
	public int detailInnerColor;
	public int detailPadX;
	public int detailPadY;
	public int lineHeight;
	public int lineGap;
	public int bgIndex;
	public int gridY;
	public int gridWidth;
	public int gridHeight;
	public int infoInset;
	public int infoPadding;
	public int infoMargin;
	public short[] animFrames;
	public byte cursorSprite;
	public byte fillSprite;
	public byte keyLeft;
	public byte bgFrame;
	public byte currentIndex2;
	public byte keyRightSoft;
	public byte blockedSprite;
	public byte keyMenu;
	public byte alertSprite;
	public byte checkSprite;
	public byte keyStart;

	public byte baseX;
	public byte baseY;
	public byte fontHeightSmall;
	public byte fontHeight;
	public int visibleRows;

	public byte[] cornerTiles;
	public int highlightColor2;
	public byte[] dirDy;
	public byte cursorFrame;
	public int[] gradientColors;

	public byte[] layerCount;
	public byte currentLayer;

	public byte[][] layerTiles;
	public int[][] layerFlags;
	public byte[][][] tileFrames;
	public byte[][][] tileLayers;
	public byte[][][] regionTiles;

	public byte[][] spriteSets;

	public Vector dialogs = new Vector();

	public byte[][] frameTable;

	public byte[][] buildingEntries;
	public int[] buyNameIds;
	public int[] buyDescIds;
	public short[] roadCounts;
	public short[] spawnY;
	public short[] spawnSize;
	public boolean[][] activeFlags;
	public short[][] buyPrices;
	public byte[][] spawnData;

	public byte[][][] tileGrid;

	public short[][] npcTable;
	public int[] npcIds;
	public byte[][][] npcPaths;
	public int[] doorIds;
	public byte[][] doorNames;
	public byte[][] doorData;

	public Vector units = new Vector();
	public byte[][] actorTable;
	public int[] creatureIcons;
	public int[] monsterFlags;
	public short[] buildingHp;
	public byte[][][] monsterPaths;
	public byte[][] allowedTypes;
	public short[][] monsterLoot;
	public byte[][] monsterAttack;
	public byte[][] monsterDefense;
	public short[][] monsterSpeed;
	public byte[][] monsterSprites;
	public byte[][] blockerTypes;

	public Vector buildings = new Vector();
	public byte[][] buildingSprites;
	public int[] buildingIcons;
	public int[] descTextIds;
	public short[] itemX;
	public byte[][][] itemPaths;
	public short[][] buildingYields;
	public byte[][] itemNames;
	public byte[][] itemDescs;
	public byte[][] categorySubIds;
	public byte[][] entryNeeds;
	public byte[][] entryReqs;
	public byte[][] buildingLists;
	public short[][] buildCosts;

	public Vector events = new Vector();
	public byte[][] cellFlags;
	public int[] eventIds;
	public int[] eventTargets;
	public byte[][] eventData;
	public short[][] eventStats;
	public short[][][] eventPaths;

	public static int[] globalIds;
	public static byte[][] globalNames;
	public static byte[] bestStars;
	public static byte[] footer;
	public static int[] globalValues;

	byte[][] pendingTriggers;
	byte[][] pendingPortals;
	byte[][] colorTable;
	byte backgroundSprite;
	byte tileWidth;
	byte tileHeight;
	short[][] accum;

	public void loadObjects(DataInputStream stream) throws Exception {
		stream.readShort();
		short count = stream.readShort();
		frameTable2 = new short[count][7];
		for (int i = 0; i < frameTable2.length; ++i) {
			frameTable2[i][0] = stream.readShort();
			frameTable2[i][1] = stream.readShort();
			frameTable2[i][2] = stream.readShort();
			short width = stream.readShort();
			frameTable2[i][3] = width;
			short height = stream.readShort();
			frameTable2[i][4] = height ;
			short anchorOffsetX = stream.readShort();
			frameTable2[i][5] = anchorOffsetX;
			short anchorOffsetY = stream.readShort();
			frameTable2[i][6] = anchorOffsetY;
		}
		images = new Image[imageIds.length];
		flagTable = new boolean[imageIds.length];
		frameIndexes = new byte[frameTable2.length];
		spriteX = new short[frameTable2.length];
		spriteY = new short[frameTable2.length];
	}

	public void loadTexts(DataInputStream stream) throws Exception {
		stream.readShort();
		short count = stream.readShort();
		spriteSets = new byte[count][];
		for (int i = 0; i < count; ++i) {
			int length = stream.readByte() & 255;
			spriteSets[i] = new byte[length];
			stream.read(spriteSets[i]);
		}
	}

	public void loadFrames(DataInputStream stream) throws Exception {
		stream.readShort();
		short count = stream.readShort();
		dialogs = new Vector();
		frameTable = new byte[count][11];
		for (int i = 0; i < frameTable.length; ++i) {
			stream.read(frameTable[i]);
		}
	}

	public void loadLayers(DataInputStream stream) throws Exception {
		stream.readShort();
		short count = stream.readShort();
		layerCount = new byte[count];
		layerTiles = new byte[count][];
		layerFlags = new int[count][];
		tileFrames = new byte[count][][];
		tileLayers = new byte[count][][];
		regionTiles = new byte[count][][];
		for (int i = 0; i < count; ++i) {
			layerCount[i] = stream.readByte();
			short tileCount = stream.readShort();
			layerTiles[i] = new byte[tileCount];
			layerFlags[i] = new int[tileCount];
			tileFrames[i] = new byte[tileCount][];
			tileLayers[i] = new byte[tileCount][];
			regionTiles[i] = new byte[tileCount][];
			for (int j = 0; j < tileCount; ++j) {
				layerTiles[i][j] = stream.readByte();
				int length = stream.readByte() & 255;
				tileFrames[i][j] = new byte[length];
				stream.read(tileFrames[i][j]);
				length = stream.readByte() & 255;
				tileLayers[i][j] = new byte[length];
				stream.read(tileLayers[i][j]);
				length = stream.readByte() & 255;
				regionTiles[i][j] = new byte[length];
				stream.read(regionTiles[i][j]);
				int flags = readUnsigned24(stream);
				layerFlags[i][j] = flags;
			}
		}
	}

	public void loadSpawns(DataInputStream stream) throws Exception {
		stream.readShort();
		short count = stream.readShort();
		npcTable = new short[count][6];
		npcIds = new int[count];
		npcPaths = new byte[count][][];
		for (int i = 0; i < count; ++i) {
			npcIds[i] = readUnsigned24(stream);
			readShorts(stream, npcTable[i], 0);
			int pathCount = stream.readByte() & 255;
			npcPaths[i] = new byte[pathCount][2];
			for (int j = 0; j < pathCount; ++j) {
				npcPaths[i][j][0] = stream.readByte();
				npcPaths[i][j][1] = stream.readByte();
			}
		}
	}

	public void loadEvents(DataInputStream stream) throws Exception {
		stream.readShort();
		short count = stream.readShort();
		cellFlags = new byte[count][6];
		eventIds = new int[count];
		eventTargets = new int[count];
		eventData = new byte[count][];
		eventStats = new short[count][npcTable.length];
		eventPaths = new short[count][][];
		for (int i = 0; i < count; ++i) {
			eventIds[i] = readUnsigned24(stream);
			eventTargets[i] = readUnsigned24(stream);
			stream.read(cellFlags[i]);
			int dataLength = stream.readByte() & 255;
			eventData[i] = new byte[dataLength];
			if(dataLength > 0)
				stream.read(eventData[i]);
			readShorts(stream,eventStats[i],0);
			int pathCount = stream.readByte() & 255;
			eventPaths[i] = new short[pathCount][4];
			if(pathCount>0){
				for (int j = 0; j < pathCount; ++j) {
					readShorts(stream,eventPaths[i][j],0);
				}
			}
		}
	}

	public void loadMonsters(DataInputStream stream) throws Exception {
		stream.readShort();
		short count = stream.readShort();
		buildingSprites = new byte[count][35];
		buildingIcons = new int[count];
		descTextIds = new int[count];
		itemX = new short[count];
		itemPaths = new byte[count][][];
		buildingYields = new short[count][npcTable.length];
		buildCosts = new short[count][npcTable.length];
		itemDescs = new byte[count][];
		itemNames = new byte[count][];
		categorySubIds = new byte[count][];
		buildingLists = new byte[count][];
		entryNeeds = new byte[count][];
		entryReqs = new byte[count][];
		for (int i = 0; i < count; ++i) {
			stream.readShort();
			buildingIcons[i] = readUnsigned24(stream);
			descTextIds[i] = readUnsigned24(stream);
			itemX[i] = stream.readShort();
			stream.read(buildingSprites[i]);

			if (buildingSprites[i][34] != -1) {
				byte pointCount = stream.readByte();
				itemPaths[i] = new byte[pointCount][2];
				for (int j = 0; j < pointCount; ++j) {
					stream.read(itemPaths[i][j]);
				}
			}
			readShorts(stream, buildingYields[i], 0);
			readShorts(stream, buildCosts[i], 0);
			int length = stream.readByte() & 255;
			itemDescs[i] = new byte[length];
			stream.read(itemDescs[i]);
			length = stream.readByte() & 255;
			itemNames[i] = new byte[length];
			stream.read(itemNames[i]);
			length = stream.readByte() & 255;
			categorySubIds[i] = new byte[length];
			stream.read(categorySubIds[i]);
			length = stream.readByte() & 255;
			buildingLists[i] = new byte[length];
			stream.read(buildingLists[i]);
			length = stream.readByte() & 255;
			entryNeeds[i] = new byte[length];
			stream.read(entryNeeds[i]);
			length = stream.readByte() & 255;
			entryReqs[i] = new byte[length];
			stream.read(entryReqs[i]);
		}
	}

	public void loadActors(DataInputStream stream) throws Exception {
		stream.readShort();
		short count = stream.readShort();
		actorTable = new byte[count][34];
		creatureIcons = new int[count];
		monsterFlags = new int[count];
		buildingHp = new short[count];
		monsterPaths = new byte[count][][];
		allowedTypes = new byte[count][];
		monsterLoot = new short[count][npcTable.length];
		monsterSpeed = new short[count][npcTable.length];
		monsterAttack = new byte[count][];
		monsterDefense = new byte[count][];
		monsterSprites = new byte[count][];
		blockerTypes = new byte[count][];
		for (int i = 0; i < count; ++i) {
			stream.readShort();
			creatureIcons[i] = readUnsigned24(stream);
			monsterFlags[i] = readUnsigned24(stream);
			buildingHp[i] = stream.readShort();
			stream.read(actorTable[i], 0, 34);

			if (actorTable[i][33] != -1) {
				byte pointCount = stream.readByte();
				monsterPaths[i] = new byte[pointCount][2];
				for (int j = 0; j < pointCount; ++j) {
					stream.read(monsterPaths[i][j]);
				}
			}
			int length = stream.readByte() & 255;
			allowedTypes[i] = new byte[length];
			stream.read(allowedTypes[i]);
			readShorts(stream, monsterLoot[i], 0);
			readShorts(stream, monsterSpeed[i], 0);
			length = stream.readByte() & 255;
			monsterAttack[i] = new byte[length];
			stream.read(monsterAttack[i]);
			length = stream.readByte() & 255;
			monsterDefense[i] = new byte[length];
			stream.read(monsterDefense[i]);
			length = stream.readByte() & 255;
			monsterSprites[i] = new byte[length];
			stream.read(monsterSprites[i]);
			length = stream.readByte() & 255;
			blockerTypes[i] = new byte[length];
			stream.read(blockerTypes[i]);
		}
	}

	public void loadItems(DataInputStream stream) throws Exception {
		stream.readShort();
		short count = stream.readShort();
		buildingEntries = new byte[count][13];
		buyNameIds = new int[count];
		buyDescIds = new int[count];
		roadCounts = new short[count];
		spawnY = new short[count];
		spawnSize = new short[count];
		activeFlags = new boolean[count][2];
		buyPrices = new short[count][];
		spawnData = new byte[count][];
		for (int i = 0; i < count; ++i) {
			stream.readShort();
			buyNameIds[i] = readUnsigned24(stream);
			buyDescIds[i] = readUnsigned24(stream);
			stream.read(buildingEntries[i], 0, 13);
			roadCounts[i] = stream.readShort();
			spawnY[i] = stream.readShort();
			spawnSize[i] = stream.readShort();
			activeFlags[i][0] = stream.readBoolean();
			activeFlags[i][1] = stream.readBoolean();
			if (activeFlags[i][1]) {
				buyPrices[i] = new short[npcTable.length];
				readShorts(stream, buyPrices[i], 0);
			}
			int length = stream.readByte() & 255;
			spawnData[i] = new byte[length];
			stream.read(spawnData[i]);
		}
	}

	public void loadNpcs(DataInputStream stream) throws Exception {
		stream.readShort();
		short count = stream.readShort();
		doorIds = new int[count];
		doorNames = new byte[count][];
		doorData = new byte[count][];
		for (int i = 0; i < count; ++i) {
			doorIds[i] = readUnsigned24(stream);
			int length = stream.readByte() & 255;
			doorNames[i] = new byte[length];
			stream.read(doorNames[i]);
			length = stream.readByte() & 255;
			doorData[i] = new byte[length];
			stream.read(doorData[i]);
		}
	}

	public void loadDoors(DataInputStream stream) throws Exception {
		stream.skip(stream.readShort());
	}

	public void skipSection(DataInputStream stream) throws Exception {
		stream.readShort();
		short count = stream.readShort();
        globalIds = new int[count];
        globalNames = new byte[count][];
        bestStars = new byte[count];
		footer = new byte[count];
		for (int i = 0; i < count; ++i) {
            globalIds[i] = readUnsigned24(stream);
			byte nameLength = stream.readByte();
            globalNames[i] = new byte[nameLength];
            stream.read(globalNames[i]);

			if (stream.readBoolean()) {
                bestStars[i] = (byte) (nameLength-1);
			}
		}

		short count2=stream.readShort();
		globalValues=new int[count2];
		for (int i = 0; i < count2; ++i) {
			globalValues[i] = readUnsigned24(stream);

		}
	}

	public void initLayout() {
		gradientColors = new int[2];
		gradientColors[0] = 65280;
		gradientColors[1] = 16744192;
		viewX = 12;
		viewWidth = screenWidth;
		viewHeight = screenHeight - viewX;
		borderColor = 16711680;
		(animFrames = new short[19])[0] = 36;
		animFrames[1] = 35;
		animFrames[2] = 34;
		animFrames[3] = 33;
		animFrames[4] = 32;
		animFrames[5] = 31;
		animFrames[6] = 2;
		animFrames[7] = 12;
		animFrames[8] = 37;
		animFrames[9] = 2;
		animFrames[10] = 2;
		animFrames[11] = 3;
		animFrames[12] = 9;
		animFrames[13] = 0;
		animFrames[14] = 0;
		animFrames[15] = (short) (screenWidth - 1);
		animFrames[16] = 1;
		animFrames[17] = 0;
		animFrames[18] = 12;
		cursorSprite = 3;
		fillSprite = 19;
		keyLeft = 17;
		bgFrame = 4;
		currentIndex2 = 13;
		keyRightSoft = 9;
		blockedSprite = 14;
		keyMenu = 15;
		alertSprite = 16;
		checkSprite = 18;
		keyStart = 11;
		baseX = 10;
		baseY = (byte) (fonts[1].getHeight() * 3 + 10);
		fontHeightSmall = 13;
		fontHeight = (byte) fonts[1].getHeight();
		visibleRows = (screenHeight - baseY - 18) / (fonts[1].getHeight() + 0);
		cursorStep = 2;
		listY = screenHeight - frameTable2[bgFrame][4] - 2;
		menuBottom = screenWidth - 28;
		menuWidth = frameTable2[bgFrame][4];
		badgeOffsetX = 2;
		badgeOffsetY = 1;
		progressMaxWidth = frameTable2[bgFrame][3] - 4;
		progressHeight = 3;
		itemOffset = 2;
		itemWidth = frameTable2[bgFrame][4] - progressHeight - 2;
		highlightColor = 10468925;
		closeIcon = 51;
		overlayIcon = 52;
		dimColor = 2;
		iconSize = 12;
		detailPanelX = 39;
		detailTitleColor = 5689101;
		detailTextColor = 16777215;
		detailBackColor = 2247429;
		detailPadX = 8;
		detailPadY = 8;
		detailInnerX = 50;
		detailInnerY = screenHeight - 26 - (fonts[2].getHeight() * 3 + detailPadY * 2);
		detailInnerWidth = screenWidth - detailInnerX;
		blockCount = fonts[2].getHeight() * 3 + detailPadY * 2;
		detailInnerColor = screenHeight - detailInnerY;
		lineHeight = fonts[2].getHeight();
		lineGap = 3;
		panelHeight2 = 38;
		panelTop = detailInnerY;
		panelMargin = 50;
		panelHeight = detailInnerColor;
		buttonHeight = 50;
		buttonGap = 13;
		buttonPadding = 12;
		bgIndex = 8;
		infoInset = 7;
		infoPadding = 8;
		gridWidth = 35 + infoInset * 2;
		gridHeight = 110 + infoPadding * 2;
		gridY = screenHeight - 26 - gridHeight;
		infoMargin = 28;
		(cornerTiles = new byte[9])[0] = 5;
		cornerTiles[1] = 43;
		cornerTiles[2] = 5;
		cornerTiles[3] = 5;
		cornerTiles[4] = 1;
		cornerTiles[5] = -1;
		cornerTiles[6] = 1;
		cornerTiles[7] = 5;
		cornerTiles[8] = -24;
		(dirDy = new byte[9])[0] = 6;
		dirDy[1] = 26;
		dirDy[2] = 3;
		dirDy[3] = 3;
		dirDy[4] = 1;
		dirDy[5] = -1;
		dirDy[6] = 1;
		dirDy[7] = 5;
		dirDy[8] = -24;
		highlightColor2 = 1276671;
		cursorFrame = 7;
	}

	public boolean loadLevel(byte level) {
		if (level >= globalValues.length) return false;
		boolean ok = true;
		InputStream resource = null;
		DataInputStream data = null;
		try {
			resource = GameMidlet.midlet.getClass().getResourceAsStream("/d");
			data = new DataInputStream(resource);
			for (int i = 0; i < 13; i++) {
				data.skip(data.readShort());
			}
			data.readShort();
			for (int i = 0; i < level; i++) {
				data.skip(data.readShort());
			}
			data.readShort();
			accum = new short[npcTable.length][4];
			loader.progress = 0;
			loadTiles(data);
			loader.progress = 10;
			loadTriggers(data);
			loadPortals(data);
			loader.progress = 20;
			readColorTable(data);
			readGroups(data);
			loader.progress = 30;
			readSpawns(data);
			readSprites(data);
			loader.progress = 40;
			readBlobs(data);
			readAnimations(data);

			events= new Vector();

		} catch (Exception e) {
			ok = false;
		} finally {
			try {
				data.close();
				resource.close();
			} catch (Exception e) {}
		}
		try {
			for (int i = 0; i < pendingTriggers.length; ++i) {
				addRegion(pendingTriggers[i][0], pendingTriggers[i][1], pendingTriggers[i][2], pendingTriggers[i][3]);
			}
			pendingTriggers = null;
			for (int i = 0; i < pendingPortals.length; ++i) {
				addObject(pendingPortals[i][0], pendingPortals[i][1], pendingPortals[i][2], pendingPortals[i][3]);
			}
			pendingPortals = null;
			for (int i = 0; i < colorTable.length; ++i) {
				addZone(colorTable[i][0], colorTable[i][1], colorTable[i][2], colorTable[i][3]);
			}
			colorTable = null;
			for (int i = 0; i < units.size(); i++) {
				Unit unit = (Unit) units.elementAt(i);
				unit.typeIndex = unit.findTypeIndex();
			}
		} catch (Exception e) {
			ok = false;
		}
		return ok;
	}

	public boolean reloadLevel(byte level) {
		if (level >= globalValues.length) return false;
		boolean ok = true;
		InputStream resource = null;
		DataInputStream data = null;
		try {
			resource = GameMidlet.midlet.getClass().getResourceAsStream("/d");
			data = new DataInputStream(resource);
			for (int i = 0; i < 13; i++) {
				data.skip(data.readShort());
			}
			data.readShort();
			for (int i = 0; i < level; i++) {
				data.skip(data.readShort());
			}
			data.readShort();
			accum = new short[npcTable.length][4];
			loadTiles(data);
			data.skip(data.readByte() * 4);
			data.skip(data.readByte() * 4);
			data.skip(data.readByte() * 4);
			readGroups(data);
			readSpawns(data);
			readSprites(data);
			readBlobs(data);
			readAnimations(data);
		} catch (Exception e) {
			ok = false;
		} finally {
			try {
				data.close();
				resource.close();
			} catch (Exception e) {}
		}
		return ok;
	}

	public void loadTiles(DataInputStream stream) throws Exception {
		currentLayer = stream.readByte();
		backgroundSprite = layerCount[currentLayer];
		tileWidth = (byte) frameTable2[layerCount[currentLayer]][3];
		tileHeight = (byte) frameTable2[layerCount[currentLayer]][4];
		short cols = stream.readShort();
		short rows = stream.readShort();
		byte numLayers = stream.readByte();
		tileGrid = new byte[rows][cols][4];
		for (int y = 0; y < rows; ++y) {
			for (int x = 0; x < cols; ++x) {
				tileGrid[y][x][0] = -1;
				tileGrid[y][x][1] = -1;
				tileGrid[y][x][3] = 0;
				tileGrid[y][x][2] = -1;
			}
		}
		int[] layers = {0, 1};
		for (int l = 0; l < numLayers; ++l) {
			readLayer(stream, tileGrid, layers[l]);
		}
	}

	// Mode 0 holds one byte per cell; mode 1 is run-length coded: a negative
	// count marks that many empty cells, a positive one is followed by that many bytes.
	public byte[][][] readLayer(DataInputStream stream, byte[][][] grid, int layer) throws IOException {
		byte mode = stream.readByte();
		int rows = grid.length;
		int cols = grid[0].length;

		switch (mode) {
			case 0:
				for (int y = 0; y < rows; ++y) {
					for (int x = 0; x < cols; ++x) {
						grid[y][x][layer] = stream.readByte();
					}
				}
				break;
			case 1:
				int column = 0;
				for (int row = 0; row < rows; ) {
					int count = stream.readByte();
					if (count < 0) {
						++count;
						for (; count <= 0; ++count) {
							grid[row][column][layer] = -1;

							if (++column >= cols) {
								column = 0;
								row++;
							}
						}
					} else {
						for (--count; count >= 0; --count) {
							grid[row][column][layer] = stream.readByte();

							if (++column >= cols) {
								column = 0;
								row++;
							}
						}
					}
				}
				break;
			default:
				throw new IOException();
		}
		return grid;
	}

	public void loadTriggers(DataInputStream stream) throws Exception {
		buildings = new Vector();
		byte count = stream.readByte();
		pendingTriggers = new byte[count][4];
		for (int i = 0; i < count; ++i) {
			byte value1 = stream.readByte();
			byte value2 = stream.readByte();
			byte value3 = stream.readByte();
			byte value4 = stream.readByte();
			pendingTriggers[i][0] = value4;
			pendingTriggers[i][1] = value1;
			pendingTriggers[i][2] = value2;
			pendingTriggers[i][3] = value3;
		}
	}

	public void loadPortals(DataInputStream stream) throws Exception {
		this.units = new Vector();
		byte count = stream.readByte();
		pendingPortals = new byte[count][4];
		for (int i = 0; i < count; ++i) {
			byte value1 = stream.readByte();
			byte value2 = stream.readByte();
			byte value3 = stream.readByte();
			byte value4 = stream.readByte();
			pendingPortals[i][0] = value4;
			pendingPortals[i][1] = value1;
			pendingPortals[i][2] = value2;
			pendingPortals[i][3] = value3;
		}
	}

}

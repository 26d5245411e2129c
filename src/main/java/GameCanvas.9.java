import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public class GameCanvas extends FullCanvas implements Runnable {

	static int screenHeight = 0;
	public static short[] imageIds;

	public int blockCount;

	public Vector effects = new Vector();
	public byte[][][] tileGrid; // [row][col][...]; bits 0-1 of index 3 hold the mark state
	public short[][] hpValues;
	public short[][] npcTable;

	// Units
	public Vector units = new Vector();
	public byte[][] actorTable;
	public Vector buildings = new Vector();
	public byte[][] buildingSprites;

	// Script call system
	public Vector events = new Vector();
	public byte[][] cellFlags;
	public short[][][] eventPaths;
	public byte[] flagBytes;
	public short[][] points; // per rule: [0]=disabled flag, [1]=delay, [2]=script index
	public byte[][] rangeRules;
	public byte[][] spriteFramesB;
	public short[] healthCounts; // value seen by the last checkValueThreshold per rule
	public byte[][] counterRules;
	public short[] lastCounts; // value seen by the last checkCountThreshold per rule
	public short[][][] hitBoxesA;
	public short[][][] costs;
	public short[][][] dependencies;
	public byte[][] prerequisites;
	public short[] levels;
	public short[] cameraX;
	public short[][] cameraTiles;
	public short[] buildingCounts;
	public short[][] buildingStatsByTeam;
	public short[] buildingValues;
	public static byte[] bestStars;
	public static byte lastLevel;
	public static byte[] footer;

	byte tileWidth;
	byte tileHeight;

	short[][] accum;
	private static int[] sortKeys;

	static byte[][] blobTable = null; // script bytecode

	// Bytecode interpreter
	static int[][] scriptSlots = new int[8][13]; // running script slots: [active, rule, script, pc, opcode,
																// arg0..arg2, sp, stack...]
	static int blobCount = 0;

	String[] labels2 = new String[1];

	int frameCounter;

	public void refreshMarks() {
		Vector units = objectsOfKind(0);
		for (int index = 0; index < units.size(); index++) {
			Unit unit = (Unit) units.elementAt(index);
			int radius = actorTable[unit.typeId][10] + unit.armorBonus;

			int left = (unit.pixelX / tileWidth) - radius;
			int top = (unit.pixelY / tileHeight) - radius;
			int right = (unit.pixelX / tileWidth) + radius;
			int bottom = (unit.pixelY / tileHeight) + radius;

			if (left < 0) {
				left = 0;
			}

			if (top < 0) {
				top = 0;
			}

			if (right > tileGrid[0].length - 1) {
				right = tileGrid[0].length - 1;
			}

			if (bottom > tileGrid.length - 1) {
				bottom = tileGrid.length - 1;
			}

			setTileValue(left, top, right, bottom, 2);
		}

		Vector buildings = regionsOfGroup(0);
		for (int index = 0; index < buildings.size(); index++) {
			Unit2 building = (Unit2) buildings.elementAt(index);
			int radius = buildingSprites[building.type][9] + building.speedBonus;

			int left = building.tileX - radius;
			int top = building.tileY - radius;
			int right = building.rightEdge + radius;
			int bottom = building.bottomEdge + radius;

			if (left < 0) {
				left = 0;
			}

			if (top < 0) {
				top = 0;
			}

			if (right > tileGrid[0].length - 1) {
				right = tileGrid[0].length - 1;
			}

			if (bottom > tileGrid.length - 1) {
				bottom = tileGrid.length - 1;
			}

			setTileValue(left, top, right, bottom, 2);
		}

		for (int index = 0; index < effects.size(); index++) {
			Structure effect = (Structure) effects.elementAt(index);

			if (effect.finished == 0) {
				int left = effect.left - 2;
				int top = effect.top - 2;
				int right = effect.right + 2;
				int bottom = effect.bottom + 2;

				if (left < 0) {
					left = 0;
				}

				if (top < 0) {
					top = 0;
				}

				if (right > tileGrid[0].length - 1) {
					right = tileGrid[0].length - 1;
				}

				if (bottom > tileGrid.length - 1) {
					bottom = tileGrid.length - 1;
				}

				setTileValue(left, top, right, bottom, 2);
			}
		}
	}

	public void setTileValue(int left, int top, int right, int bottom, int value) {
		for (int row = top; row <= bottom; row++) {
			for (int col = left; col <= right; col++) {
				tileGrid[row][col][3] &= ~3; // clear bits 0-1
				tileGrid[row][col][3] |= value;
			}
		}
	}

	public void markAll() {
		setTileValue(0, 0, tileGrid[0].length - 1, tileGrid.length - 1, 2);
	}

	public int getTileShape(int col, int row) {

		int shape = -1;

		boolean[] neighbors = getNeighbours(col, row);

		if ((col == 0) || (col == tileGrid[0].length - 1)) {
			if ((neighbors[2] == false) && (neighbors[3] == true) && (row > 0)) {
				shape = 1;
			}

			if ((neighbors[2] == true) && (neighbors[3] == false) && (row < tileGrid.length - 1)) {
				shape = 4;
			}

			return shape;
		}

		if ((row == 0) || (row == tileGrid.length - 1)) {
			if ((neighbors[0] == false) && (neighbors[1] == true) && (col > 0)) {
				shape = 6;
			}

			if ((neighbors[0] == true) && (neighbors[1] == false) && (col < tileGrid[0].length - 1)) {
				shape = 7;
			}

			return shape;
		}

		if ((neighbors[0] == false) && (neighbors[2] == false) && (neighbors[1]) && (neighbors[3])) {
			shape = 0;
		} else if ((neighbors[2] == false) && (neighbors[0]) && (neighbors[1]) && (neighbors[3])) {
			shape = 1;
		} else if ((neighbors[0]) && (neighbors[2] == false) && (neighbors[1] == false) && (neighbors[3])) {
			shape = 2;
		} else if ((neighbors[0] == false) && (neighbors[3] == false) && (neighbors[2]) && (neighbors[1])) {
			shape = 3;
		} else if ((neighbors[3] == false) && (neighbors[2]) && (neighbors[1]) && (neighbors[0])) {
			shape = 4;
		} else if ((neighbors[3] == false) && (neighbors[1] == false) && (neighbors[2]) && (neighbors[0])) {
			shape = 5;
		} else if ((neighbors[0] == false) && (neighbors[2]) && (neighbors[3]) && (neighbors[1])) {
			shape = 6;
		} else if ((neighbors[1] == false) && (neighbors[2]) && (neighbors[3]) && (neighbors[0])) {
			shape = 7;
		} else if ((neighbors[7] == false) && (neighbors[2]) && (neighbors[3]) && (neighbors[0]) && (neighbors[1])) {
			shape = 8;
		} else if ((neighbors[5] == false) && (neighbors[2]) && (neighbors[3]) && (neighbors[0]) && (neighbors[1])) {
			shape = 9;
		} else if ((neighbors[6] == false) && (neighbors[2]) && (neighbors[3]) && (neighbors[0]) && (neighbors[1])) {
			shape = 10;
		} else if ((neighbors[4] == false) && (neighbors[2]) && (neighbors[3]) && (neighbors[0]) && (neighbors[1])) {
			shape = 11;
		}

		return shape;
	}

	public boolean[] getNeighbours(int col, int row) {
		boolean[] neighbors = new boolean[8];

		if ((inBounds(col - 1, row)) && ((tileGrid[row][col - 1][3] & 3) > 0))
			neighbors[0] = true;
		if ((inBounds(col + 1, row)) && ((tileGrid[row][col + 1][3] & 3) > 0))
			neighbors[1] = true;
		if ((inBounds(col, row - 1)) && ((tileGrid[row - 1][col][3] & 3) > 0))
			neighbors[2] = true;
		if ((inBounds(col, row + 1)) && ((tileGrid[row + 1][col][3] & 3) > 0))
			neighbors[3] = true;
		if ((inBounds(col - 1, row - 1)) && ((tileGrid[row - 1][col - 1][3] & 3) > 0))
			neighbors[4] = true;
		if ((inBounds(col - 1, row + 1)) && ((tileGrid[row + 1][col - 1][3] & 3) > 0))
			neighbors[5] = true;
		if ((inBounds(col + 1, row - 1)) && ((tileGrid[row - 1][col + 1][3] & 3) > 0))
			neighbors[6] = true;
		if ((inBounds(col + 1, row + 1)) && ((tileGrid[row + 1][col + 1][3] & 3) > 0))
			neighbors[7] = true;

		return neighbors;
	}

	public boolean inBounds(int col, int row) {
		if ((col >= 0) && (col < tileGrid[0].length) && (row >= 0) && (row < tileGrid.length))
			return true;
		return false;
	}

	// Reset modifier fields and accumulate scripted effect contributions from active events
	public void applyEffects() {
		int index;
		int step;
		int k;
		Unit unit;
		Unit2 building;
		int[] event;
		Vector list;
		accum = new short[npcTable.length][4];
		for (index = 0; index < buildings.size(); ++index) {
			building = (Unit2) this.buildings.elementAt(index);
			building.minStamina = 0;
			building.staminaBonus = 0;
			building.damageBonus = 0;
			building.armorBonus = 0;
			building.rangeBonus = 0;
			building.speedBonus = 0;
			building.carryBonus = 0;
			building.buildBonus = 0;
		}

		for (index = 0; index < this.units.size(); ++index) {
			unit = (Unit) this.units.elementAt(index);
			unit.fleeThreshold = 0;
			unit.regenBonus = 0;
			unit.damageBonus = 0;
			unit.reloadBonus = 0;
			unit.speedBonus = 0;
			unit.rangeBonus = 0;
			unit.armorBonus = 0;
		}

		for (index = 0; index < this.events.size(); ++index) {
			event = (int[]) this.events.elementAt(index);

			for (step = 0; step < this.eventPaths[event[1]].length; ++step) {
				switch (this.eventPaths[event[1]][step][0]) {
					case 0:
						this.accum[this.eventPaths[event[1]][step][1]][this.eventPaths[event[1]][step][2]] +=this.eventPaths[event[1]][step][3];
						break;
					case 1:
						list = this.regionsByGroupAndB(event[0], this.eventPaths[event[1]][step][1]);
						if (list.size() > 0) {
							for (k = 0; k < list.size(); ++k) {
								building = (Unit2) list.elementAt(k);
								switch (this.eventPaths[event[1]][step][2]) {
									case 0:
										building.minStamina -= this.eventPaths[event[1]][step][3];
										break;
									case 1:
										building.staminaBonus += this.eventPaths[event[1]][step][3];
										break;
									case 2:
										building.damageBonus += this.eventPaths[event[1]][step][3];
										break;
									case 3:
										building.armorBonus += this.eventPaths[event[1]][step][3];
										break;
									case 4:
										building.rangeBonus += this.eventPaths[event[1]][step][3];
										break;
									case 5:
										building.speedBonus += this.eventPaths[event[1]][step][3];
										break;
									case 6:
										building.carryBonus += this.eventPaths[event[1]][step][3];
										break;
									case 7:
										building.buildBonus += this.eventPaths[event[1]][step][3];
								}
							}
						}
						break;
					case 2:
						list = this.objectsByTypeAndB(event[0], this.eventPaths[event[1]][step][1]);
						if (list.size() > 0) {
							for (k = 0; k < list.size(); ++k) {
								unit = (Unit) list.elementAt(k);
								switch (this.eventPaths[event[1]][step][2]) {
									case 0:
										unit.fleeThreshold = (short) -this.eventPaths[event[1]][step][3];
										break;
									case 1:
										unit.regenBonus = this.eventPaths[event[1]][step][3];
										break;
									case 2:
										unit.damageBonus = this.eventPaths[event[1]][step][3];
										break;
									case 3:
										unit.reloadBonus = this.eventPaths[event[1]][step][3];
										break;
									case 4:
										unit.speedBonus = this.eventPaths[event[1]][step][3];
										break;
									case 5:
										unit.rangeBonus = this.eventPaths[event[1]][step][3];
										break;
									case 6:
										unit.armorBonus = this.eventPaths[event[1]][step][3];
								}
							}
						}
				}
			}
		}

	} // applyEffects

	public static void sortByKey(int[] keys, Vector items) {
		sortKeys = keys;
		quickSort(0, sortKeys.length - 1, items);
	}

	private static void quickSort(int left, int right, Vector items) {
		int lo = left, hi = right;
		int pivot = sortKeys[(left + right) / 2];

		while (lo <= hi) {
			while (sortKeys[lo] < pivot)
				lo++;
			while (sortKeys[hi] > pivot)
				hi--;
			if (lo <= hi) {
				swapEntries(lo, hi, items);
				lo++;
				hi--;
			}
		}
		if (left < hi)
			quickSort(left, hi, items);
		if (lo < right)
			quickSort(lo, right, items);
	}

	public static void swapEntries(int element1, int element2, Vector items) {
		int tmp = sortKeys[element1];
		sortKeys[element1] = sortKeys[element2];
		sortKeys[element2] = tmp;

		Object o = items.elementAt(element2);
		items.setElementAt(items.elementAt(element1), element2);
		items.setElementAt(o, element1);
	}

	// ---- Threshold and array evaluation functions -----------------------------------

	// Return true if the rule has no area, or a matching unit stands inside the rule's area bounds
	public boolean checkArea(int ruleIndex) {
		if (this.rangeRules[ruleIndex] == null) {
			return true; // no targeting set
		}

		byte[] rule = this.rangeRules[ruleIndex];
		boolean found = false;
		byte kind = rule[4];
		Vector list;
		if (kind == -1) {
			list = this.objectsOfKind(rule[5]);
		} else {
			list = this.objectsByTypeAndB(rule[5], kind);
		}

		int size = list.size();
		int index;
		Unit unit;
		int col;
		int row;
		for (index = 0; index < size; ++index) {
			unit = (Unit) list.elementAt(index);
			col = unit.pixelX / this.tileWidth;
			row = unit.pixelY / this.tileHeight;
			if ((col <= rule[2]) && (row <= rule[3]) && (col >= rule[0])
					&& (row >= rule[1])) {
				found = true;
				break;
			}
			found = false;
		}

		return found;
	}

	// Return true if the watched value reaches its threshold and has grown since the last check
	public boolean checkValueThreshold(int ruleIndex) {
		if (this.spriteFramesB[ruleIndex] == null) {
			return true; // no condition
		}

		byte[] rule = this.spriteFramesB[ruleIndex];
		byte column = rule[0];
		byte group = rule[1];
		byte threshold = rule[2];
		int total = 0;
		if (column == -1) {
			for (int index = 0; index < this.cameraTiles[group].length; ++index) {
				total += this.cameraTiles[group][index];
			}
		} else {
			total = this.cameraTiles[group][column];
		}

		short previous = this.healthCounts[ruleIndex];
		this.healthCounts[ruleIndex] = (short) total;
		if (total >= threshold && total > previous) {
			return true;
		}
		return false;
	}

	// Return true if the watched count reaches its threshold and has grown since the last check
	public boolean checkCountThreshold(int ruleIndex) {
		if (this.counterRules[ruleIndex] == null) {
			return true; // no condition
		}

		byte[] rule = this.counterRules[ruleIndex];
		byte column = rule[0];
		byte group = rule[1];
		byte threshold = rule[2];
		int total = 0;
		if (column == -1) {
			for (int index = 0; index < this.buildingStatsByTeam[group].length; ++index) {
				total = total + this.buildingStatsByTeam[group][index]
						+ this.buildingValues[index];
			}
		} else {
			total = this.buildingStatsByTeam[group][column] + this.buildingValues[column];
		}

		short previous = this.lastCounts[ruleIndex];
		this.lastCounts[ruleIndex] = (short) total;
		if ((total >= threshold) && (total > previous)) {
			return true;
		}
		return false;
	}

	// Return true if every requirement of the rule is met by hpValues[0] and levels
	public boolean checkLevels(int ruleIndex) {
		if (this.hitBoxesA[ruleIndex].length == 0) {
			return true; // no requirements
		}

		for (int index = 0; index < this.hitBoxesA[ruleIndex].length; ++index) {
			short[] requirement = this.hitBoxesA[ruleIndex][index];
			if (this.hpValues[0][requirement[0]] < requirement[2]) {
				return false;
			}
			if (this.levels[requirement[0]] < requirement[1]) {
				return false;
			}
		}

		return true;
	}

	// Return true if every requirement of the rule is met by the active count and cameraX
	public boolean checkCosts(int ruleIndex) {
		if (this.costs[ruleIndex].length == 0) {
			return true; // no requirements
		}

		for (int index = 0; index < this.costs[ruleIndex].length; ++index) {
			short[] requirement = this.costs[ruleIndex][index];
			short type = requirement[0];
			if (countActiveOfKind(0, requirement[0]) < requirement[2]) {
				return false;
			}
			if (this.cameraX[type] < requirement[1]) {
				return false;
			}
		}

		return true;
	}

	// Return true if every requirement of the rule is met by the movable unit count and buildingCounts
	public boolean checkDependencies(int ruleIndex) {
		if (this.dependencies[ruleIndex].length == 0) {
			return true; // no requirements
		}

		for (int index = 0; index < this.dependencies[ruleIndex].length; ++index) {
			short[] requirement = this.dependencies[ruleIndex][index];
			short type = requirement[0];
			if (countMovableUnits(0, type) < requirement[2]) {
				return false;
			}
			if (this.buildingCounts[type] < requirement[1]) {
				return false;
			}
		}

		return true;
	}

	// Return true if all flags required by the rule are set
	public boolean checkPrerequisites(int ruleIndex) {
		if (this.prerequisites[ruleIndex].length == 0) {
			return true; // no requirements
		}

		for (int index = 0; index < this.prerequisites[ruleIndex].length; ++index) {
			if (!isBlocked(0, this.prerequisites[ruleIndex][index])) {
				return false;
			}
		}

		return true;
	}

	// ── End of threshold/array evaluation ─────────────────────────────────────────────────────────

	// Start the rule's script once its delay has run out and all its conditions are met
	public void tryActivate(int ruleIndex) {

		if (this.points[ruleIndex][0] == 0) {
			if (this.points[ruleIndex][1] > 0) {
				--this.points[ruleIndex][1];
			} else {
				if (!this.checkArea(ruleIndex)) {
					return;
				}

				if (!this.checkLevels (ruleIndex)) {
					return;
				}

				if (!this.checkValueThreshold(ruleIndex)) {
					return;
				}

				if (!this.checkCountThreshold(ruleIndex)) {
					return;
				}

				if (!this.checkCosts(ruleIndex)) {
					return;
				}

				if (!this.checkDependencies(ruleIndex)) {
					return;
				}

				if (!this.checkPrerequisites(ruleIndex)) {
					return;
				}

				this.startScript(this.points[ruleIndex][2], ruleIndex);
			}
		}
	}

	public void updateAll() {
		for (int index = 0; index < this.points.length; ++index) {
			this.tryActivate(index);
		}
	}

	// Start a script slot from the given script index and rule index
	public void startScript(int scriptId, int ruleIndex) {
		if ((scriptId < 0) || (scriptId >= blobTable.length)) {
			return;
		}

		// 空きスロットを末尾から検索
		int[] slot = null;
		int si = 8;
		while (--si >= 0) {
			if (scriptSlots[si][0] == 0) {
				slot = scriptSlots[si];
				break;
			}
		}

		slot[0] = 1;
		slot[1] = ruleIndex;
		slot[2] = scriptId;
		slot[3] = 0;
		slot[4] = 0;
		slot[8] = 9; // スタックをリセット
	}

	public int countActiveScripts() {
		int count = 0;
		for (int index = 0; index < 8; index++) {
			if (scriptSlots[index][0] == 1)
				count++;
		}
		return count;
	}

	// Deactivate all running script slots
	public void clearScripts() {
		for (int index = 0; index < 8; index++) {
			scriptSlots[index][0] = 0;
		}
	}

	// Advance one active script slot through its bytecode instruction stream
	public void runScript(int[] slot) {
		int ruleIndex = slot[1];
		byte[] blob = blobTable[slot[2]];
		int pc = slot[3];
		int opcode = slot[4];
		int argA = slot[5];
		int argB = slot[6];
		int argC = slot[7];
		int argD = slot[8];
		int sp = slot[8];
		boolean ended = false;
		boolean yielded = false;

		do {
			if (opcode == 0) {
				if (pc >= blob.length) {
					ended = true;
					break;
				}

				opcode = blob[pc++];
				switch (opcode) {
					case 0x01:
						argA = (blob[pc++] & 0xFF) << 16 | ((short) ((blob[pc++] & 0xFF) << 8 | (blob[pc++] & 0xFF)));
						argB = blob[pc++];
						argC = blob[pc++];
						break;
					case 0x02:
					case 0x03:
					case 0x10:
					case 0x11:
					case 0x40:
					case 0x43:
					case 0x45:
						argA = blob[pc++] & 0xFF;
						break;
					case 0x04:
						argA = blob[pc++] & 0xFF;
						argB = blob[pc++] & 0xFF;
						argC = blob[pc++] & 0xFF;
						argD = blob[pc++] & 0xFF;
						break;
					case 0x05:
						argA = blob[pc++] & 0xFF;
						argB = blob[pc++] & 0xFF;
						argC = blob[pc++] & 0xFF;
						break;

					case 0x06:
					case 0x07:
					case 0x44:
					case 0x46:
						argA = blob[pc++] & 0xFF;
						argB = blob[pc++] & 0xFF;
						break;
					case 0x13:
						argA = blob[pc++] & 0xFF;
						argB = blob[pc++]; // signed byte
						break;

					// パラメータ1: u16
					case 0x20:
					case 0x21:
					case 0x22:
					case 0x23:
					case 0x24:
						argA = ((blob[pc++] & 0xFF) << 8) | (blob[pc++] & 0xFF);
						break;
					case 0x31:
						argA = ((blob[pc++] & 0xFF) << 8) | (blob[pc++] & 0xFF);
						argA = (short) argA; // 符号拡張
						break;

					// パラメータ: u8 + s16
					case 0x41:
					case 0x42:
						argA = blob[pc++] & 0xFF;
						argB = (short) (((blob[pc++] & 0xFF) << 8) | (blob[pc++] & 0xFF));
						break;
				}
			}

			switch (opcode) {
				case 0x01: // spawn, then yield
					spawnAt(argA, argB, argC);
					yielded = true;
					break;

				case 0x02: // SE 再生
					GameMidlet.triggerSound(argA);
					break;

				case 0x04: { // place an actor at a free tile below the given position
					int unitIndex = argA;
					int x = argB;
					int y = argC;
					int width = actorTable[unitIndex][25] / tileWidth;
					int height = actorTable[unitIndex][26] / tileHeight;
					int objType = argD;
					int[] spot;

					if (canOccupy(x + (width / 2), y + height + 1, unitIndex)) {
						spot = findNearestTileWithin(x + (width / 2), y + (height / 2),
								x + (width / 2), y + height + 1, unitIndex);
					} else {
						spot = findNearestFreeTile(x + (width / 2), y + height + 1, unitIndex);
					}

					if (spot != null) {
						addObject(objType, unitIndex, spot[0], spot[1]);
					}

					break;
				}

				case 0x05: { // zero the stamina of up to argB matching regions
					Vector list = regionsByGroupAndB(argC, argA);
					int size = list.size();

					if (argB > size) {
						argB = size;
					}

					for (int k = 0; k < argB; k++) {
						((Unit2) list.elementAt(k)).stamina = 0;
					}

					break;
				}

				case 0x06: // argB: 0 = unmark, 1 = mark
					if (argB == 0) {
						unmarkCell(0, argA);
					} else if (argB == 1) {
						markCell(0, argA);
					}

					break;

				case 0x07: // set cursor tile
					setCursorTile(argA, argB);
					updateCursorPixels();
					break;

				case 0x10: // enable rule argA
					points[argA][0] = 0;
					break;

				case 0x11: // disable rule argA
					points[argA][0] = 1;
					break;

				case 0x12: // disable this script's own rule
					points[ruleIndex][0] = 1;
					break;

				case 0x13: // set flag byte (signed value)
					flagBytes[argA] = (byte) argB;
					break;

				case 0x14:
					stopScript();
					break;

				case 0x20: // unconditional jump
					pc = argA;
					break;

				case 0x21: // スタックトップ > 0 ならジャンプ
					sp--;
					if (slot[sp] > 0)
						pc = argA;
					break;

				case 0x22: // スタックトップ < 0 ならジャンプ
					sp--;
					if (slot[sp] < 0)
						pc = argA;
					break;

				case 0x23: // スタックトップ == 0 ならジャンプ
					sp--;
					if (slot[sp] == 0)
						pc = argA;
					break;

				case 0x24: // スタックトップ != 0 ならジャンプ
					sp--;
					if (slot[sp] != 0)
						pc = argA;
					break;

				case 0x30: // pop the right operand, then compare as 0x31
					sp--;
					argA = slot[sp];
				case 0x31: // pop the left operand, push the sign of (left - right)
					sp--;
					argB = slot[sp];
					int cmp = 0;
					if (argB > argA)
						cmp = 1; // 左辺 > 右辺 → 1
					else if (argB < argA)
						cmp = -1; // 左辺 < 右辺 → -1
					slot[sp++] = cmp;
					break;

				case 0x40: // push variable argA
					int value = getVar(argA);
					slot[sp++] = value;
					break;

				case 0x41: // set variable argA to argB
					setVar(argA, argB);
					break;

				case 0x42: // add argB to variable argA
					setVar(argA, argB + getVar(argA));
					break;

				case 0x43: // push count
					value = countActiveObjects(argA);
					slot[sp++] = value;
					break;

				case 0x44: // push count
					value = countActiveOfKind(argA, argB);
					slot[sp++] = value;
					break;

				case 0x45: // push count
					value = countUnitsOf(argA);
					slot[sp++] = value;
					break;

				case 0x46: // push count
					value = countUnitsAt(argA, argB);
					slot[sp++] = value;
					break;
			}

			opcode = 0; // reset for next instruction fetch

		} while (!yielded);

		// スロット状態を保存
		if (ended) {
			slot[0] = 0; // 自動解放
		} else {
			slot[3] = pc;
			slot[4] = opcode;
			slot[5] = argA;
			slot[6] = argB;
			slot[7] = argC;
			slot[8] = argD;
		}
	} // runScript

	public int getVar(int id) {
		switch (id) {
			case 0:
				return blobCount;
			case 1:
				return frameCounter;
			case 2:
				return hpValues[0][0];
			default:
				return 0;
		}
	}

	public void setVar(int id, int value) {
		switch (id) {
			case 0:
				blobCount = value;
				break;
			case 2:
				hpValues[0][0] = (short) value;
				break;
		}
	}

	public void runScripts() {
		// 後ろから走らせる
		int si = 8;
		while (--si >= 0) {
			int[] slot = scriptSlots[si];
			if (slot[0] == 0) continue;
			runScript(slot);
		}
	}

	// Write bestStars, lastLevel and footer as one record
	public boolean saveRecord(int recordId) {
		ByteArrayOutputStream byteStream = null;
		DataOutputStream dataStream = null;
		boolean result = false;

		try {
			byteStream = new ByteArrayOutputStream();
			dataStream = new DataOutputStream(byteStream);
			dataStream.write(bestStars);
			dataStream.writeByte(lastLevel);
			dataStream.write(footer);
			GameMidlet.writeRecord(recordId, byteStream.toByteArray());
			result = true;
		} catch (Exception e) {
			result = false;
		}

		try {
			dataStream.close();
			byteStream.close();
		} catch (Exception ignored) {
		}

		return result;
	}

}

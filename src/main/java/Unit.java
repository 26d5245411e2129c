import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public class Unit {
	
	GameCanvas game;
	
	byte typeId, walkFrame, idleFrame, actionTimer, ownerId, teamId, typeIndex; 

	// counts down between chances to wander while idle
	byte idleTimer; 
	
	boolean wandering;
	byte homeCol, homeRow;
	/**
	 * Pixel position of the unit's centre; prevX/prevY hold the position before the last step,
	 * restored on collision.
	 */
	short pixelX, pixelY, prevX, prevY;
	short spriteWidth, spriteHeight;
	/**
	 * state: 0 idle, 1 walking, 2 moving to attack, 3 attacking, 4 dying, 5 corpse shown.
	 */
	byte baseSpeed, speed, state;
	// final destination and current waypoint, in pixels
	short targetX, targetY, waypointX, waypointY;
	
	/**
	 * 0-7, or 0-3 for types with fewer than 8 directions; also picks the shot offset in
	 * monsterPaths.
	 */
	byte facing;     


	short health;
	byte reloadTimer, regenTimer;
	
	/**
	 * A unit at or below fleeThreshold health starts dying and is no longer picked as a target.
	 */
	short fleeThreshold;
	short regenBonus, damageBonus, reloadBonus, speedBonus, rangeBonus, armorBonus;
	
	byte reserved;
	Object target;
	
	// path as a sequence of {col, row} cells; unfilled leading entries are {-1, -1}
	byte[][] path;		
	/*
	 * Index of the path cell the unit is currently heading for.
	 */
	byte pathIndex;
	/*
	 * Grid shared by all units for pathfinding: -1 marks a cell the unit can't
	 * enter, 0 an unvisited cell, and positive values the distance from the start cell.
	 */
	static byte[][] costGrid;
	/* 
	 * Cells ({col, row} int arrays) still waiting to be expanded by the pathfinding.
	 */
	Vector openList;
	
	/*
	 * Set when the unit was pushed back to an earlier waypoint; on reaching it
	 * the unit computes a new path to its target.
	 */
	boolean resumePath;		
	
	/**
	 * {dx, dy} offsets of the neighbouring cells; entry 0 is the cell itself.
	 */
	byte[][] neighborOffsets = { {0, 0},
								{-1, 0}, {1, 0  },
								{0,-1 }, {0, 1  },
								 {-1,-1},{-1, 1},
						        {1, -1}, {1, 1  } };
	
	/*
	 * Creates a new unit of the given type for an owner, centred on the cell (col, row).
	 */
	public Unit(GameCanvas game, int ownerId, int typeId, int col, int row) {

		this.game = game;
		this.ownerId = (byte) ownerId;
		this.typeId = (byte) typeId;
		
		// Centre of the cell, e.g. column 3 with tileWidth 16 gives 3 * 16 + 8 = 56.
		pixelX=(short)(col*game.tileWidth+game.tileWidth/2);
		pixelY=(short)(row*game.tileHeight+game.tileHeight/2);
		
		prevX = pixelX; 
		prevY = pixelY;
		
		spriteWidth = (short)game.actorTable[typeId][25];
		spriteHeight = (short)game.actorTable[typeId][26];
		
		baseSpeed = game.actorTable[typeId][11];
		speed = baseSpeed;
		
		health = game.unitMaxHp[typeId];
		
		// Marks the cell only after the position is set, since setOccupied uses pixelX/pixelY.
		setOccupied(true);
		
		state = 0;

		targetX = 0;
		targetY = 0;
		
		waypointX = targetX;
		waypointY = targetY;
		
		facing = 0;
	
		walkFrame = (byte) 0;
		idleFrame = (byte) 0; 
		typeIndex = findTypeIndex();
		
		idleTimer = 100;
		
		wandering = false;
		
		homeCol = 0;
		homeRow = 0;
		
		resumePath = false;
		
		fleeThreshold = 0;
		
		regenBonus = 0;
		damageBonus = 0;
		reloadBonus = 0;
		speedBonus = 0;
		rangeBonus = 0;
		armorBonus = 0;
	}

	/**
	 * Creates a unit from saved game data.
	 */
	public Unit(GameCanvas game, DataInputStream byteInStream) throws Exception {
		this.game = game;
		// readState comes first: the typeId and position it loads are needed for the sprite size
		// and the occupied flag.
		readState(byteInStream);
		
		spriteWidth = (short)game.actorTable[typeId][25];
		spriteHeight = (short)game.actorTable[typeId][26];

		typeIndex = findTypeIndex();
		
		setOccupied(true);
	}
	
	/*
	 * Computes a path to the cell (col, row) and starts walking there;
	 * a speed of -1 means the unit's own speed.
	 */
	public void moveTo(int col, int row, int speed) {	
		// No path is computed when the unit already stands in the destination cell or no cell
		// around it can be occupied. Only the latter sends it idle.
		if(pixelX/game.tileWidth==col && pixelY/game.tileHeight==row|| !isAreaOpen()) {
			if(!isAreaOpen())
				setState(0);
			return;
			
		}
		
		if(speed==-1) 
			this.speed=(byte)(baseSpeed+speedBonus);
		else 
			this.speed=(byte)speed;
		
		computePath(pixelX / game.tileWidth, pixelY / game.tileHeight, col, row);
		
		if (path != null) {
			targetX = (short)(path[path.length - 1][0] * game.tileWidth
							+ game.tileWidth / 2);

			targetY = (short)(path[path.length - 1][1] * game.tileHeight
							+ game.tileHeight / 2);

			waypointX = (short)(path[pathIndex][0] * game.tileWidth 
							+ game.tileWidth / 2);

			waypointY = (short)(path[pathIndex][1] * game.tileHeight 
							+ game.tileHeight / 2);

			// A unit already moving to attack stays in state 2 so it keeps checking range; any
			// other state becomes walking.
			if (state != 2) 
				setState(1);
			
		} else {
			
			target = null;
			setState(0);
		}
	}

	public boolean isAreaOpen() {
		// Looks at the 3x3 cells around the unit, clipped to the grid. It is true if any of them,
		// including the unit's own, can be occupied by this type.
		int startCol = pixelX / game.tileWidth - 1;
		int startRow = pixelY / game.tileHeight - 1;

		int endCol = pixelX / game.tileWidth + 1;
		int endRow = pixelY / game.tileHeight + 1;

		if (startCol < 0)
			startCol = 0;

		if (startRow < 0) 
			startRow = 0;

		if (endCol >= game.tileGrid[0].length)
			endCol = game.tileGrid[0].length - 1;

		if (endRow >= game.tileGrid.length)
			endRow = game.tileGrid.length - 1;

		for (int row = startRow; row <= endRow; row++) {
			for (int col = startCol; col <= endCol; col++) {
				if (game.canOccupy(col, row, typeId)) {
					return true;
				}
			}
		}

		return false;
	}

	public void setState(int state) {
		// onStateExit sees the old state and onStateChanged the new one. onStateChanged may call
		// moveTo, which can call setState(0), so the state may differ from the argument on return.
		onStateExit();

		this.state = (byte) state;
		onStateChanged();
	}

	public void onStateChanged() {
		
		switch (this.state) {
		
		case 2: // moving to attack
			if (!isInRange(target)) {

				if (target instanceof Unit) {
					Unit u = (Unit) target;
					moveTo(u.pixelX / game.tileWidth, u.pixelY
							/ game.tileHeight, speed);
					break;
				}
				if (target instanceof Unit2) {
					Unit2 m = (Unit2) target;
					moveTo((int) m.tileX, (int) m.tileY, speed);
					break;
				}
				if (target instanceof Structure) {
					Structure b = (Structure) target;
					moveTo(b.tileX, b.tileY, speed);
				}
			}

			break;
		case 4: // dying
			// The death sound plays only when the unit's cell lies within firstColumn..endColumn
			// and firstRow..endRow.
			if (pixelX / game.tileWidth >= game.firstColumn
					&& pixelX / game.tileWidth <= game.endColumn
					&& pixelY / game.tileHeight >= game.firstRow
					&& pixelY / game.tileHeight <= game.endRow) 
			{
				GameMidlet.triggerSound(game.actorTable[typeId][32]);
			}

			setOccupied(false);
			game.eventQueue.removeElement(this);
			game.removeFromLists(this);

			if (game.eventQueue.size() == 0 
					&& game.mode == 3) 
			{
				game.changeState(-1);
			}
			// actionTimer restarts so it counts the dying animation's frames.
			actionTimer = 0;

			break;
		case 5: // corpse shown
			// actionTimer restarts to count the ticks the corpse stays.
			actionTimer = 0;
			game.cameraTiles[ownerId][typeId]++;

			break;
		default:
			break;
		}
	}

	public void onStateExit() {

		// No state has exit work; setState calls this while the old state is still set.
		switch (state) {
		default:
			return;
		}

	}

	/**
	 * Advances the unit by one game tick.
	 */
	public void update() {
		if (reloadTimer > 0) 
			reloadTimer--;

		if (regenTimer > 0) 
			regenTimer--;
		
		switch (state) {
		case 0: // idle
			advanceAnimation();
			findTarget();
			// wanderRandomly sets this flag. Once the wander walk ends and the unit is idle again,
			// it heads back to homeCol/homeRow.
			if (wandering) {
				moveTo(homeCol, homeRow, baseSpeed + speedBonus);
				wandering = false;
				break;
			}
			// Units of owner 0 never wander.
			if (ownerId != 0) {
				updateIdle();
			}
			break;
		case 1: // walking
			stepMovement();
			advanceAnimation();

			break;
		case 2: // moving to attack
			if (!isInRange(target)) {
				stepMovement();
				advanceAnimation();
				break;
			}
			setState(3);

			break;
		case 3: // attacking
			if (reloadTimer <= 0) {
				if (isInRange(target)) {
					faceTarget();
					fireAtTarget();

					// Reload time is the type's column 7 minus reloadBonus, counted down once per
					// tick.
					reloadTimer = (byte) (game.actorTable[typeId][7] - reloadBonus);  
				
				} else {
					setState(2);
				}
			}

			advanceAnimation();

			break;
		case 4: // dying
			byte spriteGroup = game.actorTable[typeId][20];
			// The corpse state starts once actionTimer reaches the last frame index of the dying
			// animation, e.g. 6 frames switch at 5.
			if (actionTimer >= game.spriteSets[spriteGroup].length-1)
				setState(5);
			
			actionTimer++;

			break;
		case 5: // corpse shown
			// The unit is removed once actionTimer reaches 50.
			if (actionTimer >= 50)
				removeUnit();

			actionTimer++;
			break;
		default:
			break;
		}

		// Reaching fleeThreshold, not 0, starts dying. Units already dying or dead are skipped, so
		// the death steps run once.
		if (health <= fleeThreshold && state != 4
				&& state != 5) 
		{
			target = null;
			setState(4);
		} else if (state != 4
				&& state != 5
				&& regenTimer == 0) {

			// Every 20 ticks a living unit regains actorTable[typeId][2] + regenBonus, capped at
			// unitMaxHp, e.g. 95 + 10 with a cap of 100 gives 100.
			health += game.actorTable[typeId][2]
					+ (regenBonus);

			if (health > game.unitMaxHp[typeId])
				health = game.unitMaxHp[typeId];

			regenTimer = 20;
		}
		clearTargetIfReached();
	}

	public byte findTypeIndex() {
		// Returns the first palette row whose column 0 is this owner, or -1 when there is none or
		// no palette.
		if (game.paletteIndex != null) {
			for (int i = 0; i < game.paletteIndex.length; i++) {
				if (game.paletteIndex[i][0] == ownerId) 
					return (byte) i;
			}
		}

		return -1;
	}

	/**
	 * Counts down the idle timer; when it runs out the unit may start
	 * wandering, with a chance depending on its owner's setting.
	 */
	public void updateIdle()
	{
		if (idleTimer > 0) 
			idleTimer--;
		
		else {
			int roll = GameMidlet.randomRange(1, 100);

			// Settings 0, 1 and 2 start a wander on a roll of at most 20, 10 and 5; other settings
			// never do.
			switch (game.paletteIndex[typeIndex][3]) 
			{
			case 0:
				if (roll <= 20)
					wanderRandomly();
				break;
			case 1:
				if (roll <= 10)
					wanderRandomly();
				break;
			case 2:
				if (roll <= 5) 
					wanderRandomly();
				break;
			default:
				break;
			}
			// The timer restarts whether or not the unit wandered, so a roll comes every 101
			// calls.
			idleTimer = 100;
		}
	}

	public void wanderRandomly()
	{
		// The current cell is remembered before moving so update can bring the unit back.
		homeCol = (byte) (pixelX / game.tileWidth);
		homeRow = (byte) (pixelY / game.tileHeight);
		
		moveTo(GameMidlet.randomRange(0, game.tileGrid[0].length - 1), GameMidlet.randomRange(0, game.tileGrid.length - 1),this.baseSpeed+(speedBonus));
		
		wandering = true;
	}

	public void removeUnit() {
		game.eventQueue.removeElement(this);
		game.removeFromLists(this);
		game.units.removeElement(this);
	}

	/*
	 * Checks whether the building this unit turns into fits at the unit's cell.
	 */
	public boolean canPlaceHere() {
		boolean ok = false;

		byte activeSprite = game.actorTable[typeId][30];
		int cols = game.buildingSprites[activeSprite][23]
						/ game.tileWidth, 
				rows = game.buildingSprites[activeSprite][24]
						/ game.tileHeight;

		// Round the building size up to whole cells, e.g. 40 pixels with tileWidth 16 gives 3
		// columns.
		if (game.buildingSprites[activeSprite][23] % game.tileWidth > 0) 
			cols++;

		if (game.buildingSprites[activeSprite][24] % game.tileHeight > 0) 
			rows++;

		// The unit's own flag is cleared during the check so its cell does not block the building,
		// then set again.
		setOccupied(false);
		if (game.isAreaFree(pixelX / game.tileWidth, pixelY / game.tileHeight,
				cols, rows, activeSprite, ownerId)) {
			ok = true;
		}

		setOccupied(true);
		return ok;
	}

	/*
	 * Removes the unit and puts its building in its place, handing over the unit's health.
	 */
	public Unit2 convertToBuilding() {
		// The unit's cell is freed and the unit removed before the building is added at that cell.
		setOccupied(false);
		removeUnit();

		game.addRegion(ownerId, game.actorTable[typeId][30],
				pixelX / game.tileWidth, pixelY / game.tileHeight);

		Unit2 building = game.regionAt(pixelX / game.tileWidth, pixelY / game.tileHeight);
		// Copy the health before the next line lowers it.
		building.stamina = health;
		// Health at fleeThreshold makes other units treat this unit as finished: findTarget skips
		// it and clearTargetIfReached drops it.
		health = fleeThreshold;
		building.moveFrame = 0;

		return building;
	}

	/*
	 * Picks the first enemy unit, or else enemy building, that is in range and
	 * can be attacked, and starts attacking it.
	 */
	public void findTarget() {
		for (int i = 0; i < game.units.size(); i++) {
			Unit actor = (Unit) game.units
					.elementAt(i);

			if (actor.ownerId != ownerId && isInRange(actor) && canTarget(actor)
					&& actor.health > actor.fleeThreshold) {
				
				target = actor;
				setState(2);
				
				return;
			}
		}

		// Buildings are searched only when the unit has no target; enemy units always come first,
		// in list order.
		if (target == null) 
		{
			for (int i = 0; i < game.buildings.size(); i++) {
				Unit2 building = (Unit2) game.buildings.elementAt(i);
					
				if (building.owner != ownerId && isInRange(building) && canTarget(building)
						&& building.stamina > building.minStamina) {

					target = building;
					setState(2);

					return;
				}
			}
		}
	}

	// Buildings can always be targeted; units only if their class is in this unit's attack list
	public boolean canTarget(Object actor) {
		byte theirType = -1;

		if (actor instanceof Unit) {
			Unit other = (Unit) actor;
			theirType = game.actorTable[other.typeId][0];
		} else if (actor instanceof Unit2) {
			return true;
		} else if (actor instanceof Structure) {

			return true;
		}

		for (int i = 0; i < game.monsterAttack[this.typeId].length; i++) {
			if (game.monsterAttack[this.typeId][i] == theirType)
				return true;
		}

		return false;
	}

	/*
	 * Checks whether the given object is within this unit's range, in cells,
	 * while the unit stands at the centre of a cell.
	 */
	public boolean isInRange(Object active) {
		int range = game.actorTable[typeId][9] + (rangeBonus),
		xdiff = 0, ydiff = 0;

		if (active instanceof Unit) 
		{
			Unit actor = (Unit) active;
			
			// Unit distances are whole cells from the pixel difference, e.g. 40 pixels with
			// tileWidth 16 counts as 2.
			xdiff = (pixelX - actor.pixelX)/ game.tileWidth;
			ydiff = (pixelY - actor.pixelY)/ game.tileHeight;

			if (xdiff < 0) xdiff = xdiff * -1;
			if (ydiff < 0) ydiff = ydiff * -1;
			
		} else if (active instanceof Unit2) {
			Unit2 m = (Unit2) active;
			
			// distance to the building's centre
			xdiff = (pixelX - (m.tileX * game.tileWidth + ((m.rightEdge + 1)
					* game.tileWidth - m.tileX * game.tileWidth) / 2));

			ydiff = (pixelY - (m.tileY * game.tileHeight + ((m.bottomEdge + 1)
					* game.tileHeight - m.tileY * game.tileHeight) / 2));

			if (xdiff < 0)
				xdiff = -1 * xdiff;
			if (ydiff < 0)
				ydiff = -1 * ydiff;
			
			// minus half the building's extent, so the distance is to its edge
			xdiff -= ((m.rightEdge + 1)
					* game.tileWidth - m.tileX * game.tileWidth) / 2
					- game.tileWidth / 2;

			ydiff -= ((m.bottomEdge + 1)
					* game.tileHeight - m.tileY * game.tileHeight) / 2
					- game.tileHeight / 2;

			// Example with tileWidth 16 and a building on columns 2 to 3: the extent is 32 and the
			// centre x is 48. A unit at x 104 gives 56 - (16 - 8) = 48, and 48 / 16 = 3, the
			// column gap between the building's last column and the unit's.
			xdiff /= game.tileWidth;
			ydiff /= game.tileHeight;
		}

		else if (active instanceof Structure)
		{	
			Structure fortress = (Structure) active;

			xdiff = (pixelX - (fortress.tileX * game.tileWidth + ((fortress.rightEdge + 1)
					* game.tileWidth - fortress.tileX * game.tileWidth) / 2));

			ydiff = (pixelY - (fortress.tileY * game.tileHeight + ((fortress.bottomEdge + 1)
					* game.tileHeight - fortress.tileY * game.tileHeight) / 2));

			if (xdiff < 0)
				xdiff *= -1;
			if (ydiff < 0)
				ydiff *= -1;
			
			xdiff -= ((fortress.rightEdge + 1)
					* game.tileWidth - fortress.tileX * game.tileWidth) / 2
					- game.tileWidth / 2;

			ydiff -= ((fortress.bottomEdge + 1)
					* game.tileHeight - fortress.tileY * game.tileHeight) / 2
					- game.tileHeight / 2;

			xdiff /= game.tileWidth;
			ydiff /= game.tileHeight;
		}
		// In range is only reported while the unit stands exactly on a cell centre, so a walking
		// unit starts attacking only at a centre. Both axes must be within range, e.g. a gap of 3
		// columns and 1 row with range 3 counts.
		if (xdiff <= range && ydiff <= range&& pixelX % game.tileWidth==game.tileWidth/2 && pixelY % game.tileHeight==game.tileHeight/2)
		{
			return true;
		}		
		return false;
	}

	/*
	 * Turns the unit toward the centre of its target.
	 */
	public void faceTarget() {
		
		int x = 0;
		int y = 0;

		if (target instanceof Unit)
		{
			Unit m = (Unit) target;
			
			x = m.pixelX;
			y = m.pixelY;
			
		} else if (target instanceof Unit2)
		{
			Unit2 m = (Unit2) target;

			x = m.tileX * game.tileWidth + ((m.rightEdge + 1)
					* game.tileWidth - m.tileX * game.tileWidth) / 2;

			y = m.tileY * game.tileHeight + ((m.bottomEdge + 1)
					* game.tileHeight - m.tileY * game.tileHeight) / 2;

		} else if (target instanceof Structure) 
		{
			Structure m = (Structure) target;

			x = m.tileX * game.tileWidth + ((m.rightEdge + 1)
					* game.tileWidth - m.tileX * game.tileWidth) / 2;

			y = m.tileY * game.tileHeight + ((m.bottomEdge + 1)
					* game.tileHeight - m.tileY * game.tileHeight) / 2;
		}
		
		setFacingToward(x, y);
	}

	/*
	 * Rolls the damage of a shot, scales it by the attack/defence matchup
	 * and launches a projectile at the target.
	 */
	public void fireAtTarget() {
		
		int damage = GameMidlet.randomRange((int) game.actorTable[typeId][5],
				(int)   game.actorTable[typeId][6]) + (damageBonus);

		if (target instanceof Unit) 
		{
			Unit m = (Unit) target;
			
			byte targetType = game.actorTable[m.typeId][29];
			
			byte unitRow = game.actorTable[typeId][28];
			
			// Scales by a percentage looked up from the target's column-29 value and this unit's
			// column-28 value, e.g. 12 * 150 / 100 = 18, with integer division truncating.
			damage = (damage * game.doorNames[targetType][unitRow]) / 100;	
			
		} 
		else if (target instanceof Unit2) 
		{
			Unit2 m = (Unit2) target;

			byte targetType = game.buildingSprites[m.type][28];
			byte unitRow = game.actorTable[typeId][28];
			
			damage = (damage * game.doorNames[targetType][unitRow]) / 100;	
		} 
		else if (target instanceof Structure) 
		{
			// Damage against a Structure is not scaled.
			Structure m = (Structure) target;
		}
		
		MovingSprite shot = new MovingSprite(game, this, target, game.actorTable[typeId][33],   
				pixelX + game.monsterPaths[typeId][facing][0], pixelY + game.monsterPaths[typeId][facing][1], damage);

		game.shots.addElement(shot);
	}

	public void reportInteraction(Object other) {
		game.callForHelp(this, other);
	}

	/**
	 * Drops the target once it is destroyed and the unit stands at a cell centre.
	 */
	public void clearTargetIfReached() {
		if (target != null) {
			short theirHealth = 0;
			short theirFleeThresh = 0;

			if (target instanceof Unit) {
				Unit m = (Unit) target;
				theirHealth = m.health;
				theirFleeThresh = m.fleeThreshold;
			} else if (target instanceof Unit2) {
				Unit2 m = (Unit2) target;
				theirHealth = m.stamina;
				theirFleeThresh = m.minStamina;
			} else if (target instanceof Structure) {
				// Structure targets compare energy against a threshold of 0.
				theirHealth = ((Structure) target).energy;
			}

			if (theirHealth <= theirFleeThresh
					&& pixelX % game.tileWidth==game.tileWidth/2 && pixelY % game.tileHeight==game.tileHeight/2)
			{
				setState(0);
				target = null;
			}
		}
	}

	/*
	 * Advances the animation frame for the current state.
	 */
	public void advanceAnimation() {
		switch (state) {
		case 0:
		case 3:
			// Idle and attacking share idleFrame over the sprite set in column 19; walking states
			// use walkFrame over column 18. Each wraps to 0 at the set's length.
			idleFrame++;
			byte frameGroup = game.actorTable[typeId][19];
			
			if (idleFrame >= game.spriteSets[frameGroup].length)	
				idleFrame = 0;

			break;
		case 1:
		case 2:
			walkFrame++;
			
			byte spriteGroup = game.actorTable[typeId][18];
			
			if (walkFrame >= game.spriteSets[spriteGroup].length)
				walkFrame = 0;

			break;
		default:
			break;
		}
	}

	/**
	 * Sets the facing (0-7) toward the given pixel position; types with fewer
	 * than 8 directions use half the index.
	 * @param p2x	pixel x to face
	 * @param p2y	pixel y to face
	 */
	public void setFacingToward(int p2x, int p2y) {
		facing = 0;

		// Relative to the unit: 1 is larger x and larger y, 2 larger x, 3 larger x and smaller y,
		// 4 smaller y, 5 smaller x and smaller y, 6 smaller x, 7 smaller x and larger y. Same x
		// with larger y, or the same point, leaves 0.
		if (pixelX > p2x && pixelY < p2y) {
			facing = 7;
		} else if (pixelX > p2x && pixelY == p2y) {
			facing = 6;
		} else if (pixelX > p2x && pixelY > p2y) {
			facing = 5;
		} else if (pixelX == p2x && pixelY > p2y) {
			facing = 4;
		} else if (pixelX < p2x && pixelY > p2y) { 
			facing = 3;

		} else if (pixelX < p2x && pixelY == p2y) {
			facing = 2;
		} else if (pixelX < p2x && pixelY < p2y) {
			facing = 1;
		}
		
		// Types with fewer than 8 directions (actorTable column 12) get 0-3, e.g. 7 becomes 3.
		if(game.actorTable[typeId][12]<8)
			facing/=2;

	}

	/**
	 * Sets or clears the occupied flag (bit 8 of byte 3) of the cell the unit stands on.
	 * @param occupied
	 */
	public void setOccupied(boolean occupied) {
		int startCol = pixelX/game.tileWidth,
		endCol = pixelX/game.tileWidth, 
		startRow = pixelY/game.tileHeight, 
		endRow = pixelY/game.tileHeight;

		if (startCol < 0) startCol = 0;
		if (endCol >= game.tileGrid[0].length)
			endCol = game.tileGrid[0].length - 1;

		if (startRow < 0) startRow = 0;
		if (endRow >= game.tileGrid.length)
			endRow = game.tileGrid.length - 1;

		for (int row = startRow; row <= endRow; row++) {
			for (int col = startCol; col <= endCol; col++) {
				if (occupied) {
					game.tileGrid[row][col][3] |= 8;
				} else {
					game.tileGrid[row][col][3] &= ~8;
				}
			}
		}
	}

	public void stepMovement() {
		// speed is the number of steps per tick. Each step lifts the occupied flag, moves, checks
		// collisions and marks the new cell.
		for (int i = 0; i < speed; i++) {
			setOccupied(false);

			/*
			 * Step toward the current waypoint: two pixels horizontally, one vertically.
			 */
			if (pixelX < waypointX) {
				prevX = pixelX;
				// Horizontal distances between cell centres are multiples of tileWidth. With an
				// even tileWidth the 2-pixel steps land exactly on waypointX, which the equality
				// checks below rely on.
				pixelX += 2;
			} else if (pixelX > waypointX) {
				prevX = pixelX;
				pixelX -= 2;
			}

			if (pixelY < waypointY) {
				prevY = pixelY;
				pixelY++;
			} else if (pixelY > waypointY) {
				prevY = pixelY;
				pixelY--;
			}

			checkCollisions();

			if (pixelX == targetX && pixelY == targetY) {
				setState(0);
				// Ends the loop; the unit is idle at its destination.
				i = speed;
			} else if (pixelX == waypointX && pixelY == waypointY) {
				// After a push-back, reaching the earlier waypoint triggers a fresh path to the
				// same destination.
				if (resumePath) {
					resumePath = false;

					moveTo(targetX / game.tileWidth, targetY / game.tileHeight,
							speed);
				} else if (target != null && isInRange(target)) {
					setState(3);
				} else
				{
					// Otherwise advance to the next path cell, or go idle at the path's end.
					if (path != null && pathIndex < path.length - 1) {
						pathIndex++;

						waypointX = (short)(path[pathIndex][0] * game.tileWidth + game.tileWidth / 2);

						waypointY = (short)(path[pathIndex][1] * game.tileHeight + game.tileHeight / 2);
					} else
						setState(0);
				}
			} else {
				// Facing is updated only between waypoints.
				setFacingToward(waypointX, waypointY);
			}

			setOccupied(true);
		}
	}

	/**
	 * Stores the unit's cell bounds as {startCol, endCol, startRow, endRow}.
	 * @param buffet array of at least 4 ints
	 */
	public void fillBounds(int[] buffet) {
		// A unit covers one cell, so start and end are equal.
		buffet[0] = pixelX / game.tileWidth;
		buffet[1] = buffet[0];

		buffet[2] = pixelY / game.tileHeight;
		buffet[3] = buffet[2];
	}

	/**
	 * Steps the unit back if it ran into another living unit or a building.
	 */
	public void checkCollisions() {
		int[] bounds = new int[4];
		fillBounds(bounds);

		for (int i = 0; i < game.units.size(); i++) {
			Unit other = (Unit) game.units.elementAt(i);

			if (other != this && other.state != 4 && other.state != 5) {
				int[] otherBounds = new int[4];
				otherBounds[0] = other.pixelX / game.tileWidth;
				otherBounds[1] = otherBounds[0];
				otherBounds[2] = other.pixelY / game.tileHeight;
				otherBounds[3] = otherBounds[2];

				// Sharing a cell with another living unit, or touching any building cell, undoes
				// the step. Each overlap calls revertMove again.
				if (boundsOverlap(bounds, otherBounds))
					revertMove();
			}
		}

		for (int i = 0; i < game.buildings.size(); i++) {
			Unit2 building = (Unit2) game.buildings.elementAt(i);

			int[] otherBounds = new int[4];
			otherBounds[0] = building.tileX;
			otherBounds[1] = building.rightEdge;
			otherBounds[2] = building.tileY;
			otherBounds[3] = building.bottomEdge;

			if (boundsOverlap(bounds, otherBounds))
				revertMove();
		}
	}

	/**
	 * Checks whether two cell bounds {startCol, endCol, startRow, endRow} overlap.
	 * @param boundsMapA
	 * @param boundsMapB
	 * @return true if the bounds overlap
	 */
	public boolean boundsOverlap(int[] boundsMapA, int[] boundsMapB) {
		// Ranges are inclusive, so the test comes down to A0 <= B1, A1 >= B0, A2 <= B3 and A3 >=
		// B2.
		if (boundsMapA[0] <= boundsMapB[1] && boundsMapA[2] <= boundsMapB[3]
				&& boundsMapA[1] >= boundsMapB[0] && boundsMapA[2] <= boundsMapB[3]
				&& boundsMapA[0] <= boundsMapB[1] && boundsMapA[3] >= boundsMapB[2]
				&& boundsMapA[1] >= boundsMapB[0] && boundsMapA[3] >= boundsMapB[2]) {
			return true;
		}

		return false;
	}

	/**
	 * Moves the unit back to its previous position and to the previous waypoint,
	 * or computes a new path if there is none.
	 */
	public void revertMove() {
		pixelX = prevX; 
		pixelY = prevY;

		// With an earlier waypoint, the unit heads back to it and replans there; at the first
		// waypoint it replans at once.
		if (pathIndex > 0) {
			pathIndex--;
			
			waypointX = (short)(path[pathIndex][0] * game.tileWidth + game.tileWidth / 2);
			
			waypointY = (short)(path[pathIndex][1] * game.tileHeight + game.tileHeight / 2);
			
			resumePath = true;
			
		} else {
			moveTo(targetX / game.tileWidth, targetY / game.tileHeight, speed);
		}
	}

	/**
	 * Fills the cost grid outward from the start cell until the destination
	 * (or the nearest walkable cell to it) is reached, then builds the path.
	 */
	public void computePath(int startCol, int startRow, int targetCol, int targetRow) {
		// The unit's own cell is unmarked while the grid is built, so canOccupy sees it without
		// this unit's flag. It is marked again at the end.
		setOccupied(false);

		int[] nearestWalkableCell = findNearestWalkable(startCol, startRow,
				targetCol, targetRow);

		// Coordinates are cast to byte, so columns and rows above 127 do not fit.
		byte destX = (byte) nearestWalkableCell[0], destY = (byte) nearestWalkableCell[1];

		// mark every cell unvisited, or unusable where the unit can't go
		for (int row = 0; row < costGrid.length; row++) {
			for (int col = 0; col < costGrid[row].length; col++) {
				if (!game.canOccupy(col, row, this.typeId)) {	

					costGrid[row][col] = -1;
				} else {
					costGrid[row][col] = 0;
				}
			}
		}
		
		// The start cell costs 1 so that 0 keeps meaning unvisited. Costs are bytes, so distances
		// hold only up to 127.
		costGrid[startRow][startCol] = 1;
		
		int [] tempStorage = { startCol, startRow }; 
		openList = new Vector();
		openList.addElement(tempStorage);

		boolean isGoalReached;
		boolean canContinue;
		
		// Breadth-first fill. Cells are taken from the front of openList and new ones appended, so
		// a cell's cost is its step count from the start, with a diagonal counting as one step.
		// The loop stops once the destination is relaxed, the open list is empty, or no cell still
		// holds 0.
		do {
			int cell[] = (int[]) openList.elementAt(0);
			isGoalReached = searchNeighbors(cell[0], cell[1], costGrid[cell[1]][cell[0]], destX, destY);
			openList.removeElementAt(0);

			canContinue = hasUnvisitedCells();

			if (openList.size() < 1)
				canContinue = false;
			
		} while (!isGoalReached && canContinue);
		
		path = buildPath((byte)destX, (byte)destY);
		
		if (path != null) {
			// skip the unfilled leading entries
			pathIndex = 0;
			// path[0] is normally the start cell, so the first waypoint is the centre of the cell
			// the unit stands in. A unit that stopped between cells re-centres first.
			while (path[pathIndex][0] == -1
					&& path[pathIndex][1] == -1)
				pathIndex++;

			openList = null;
		}

		setOccupied(true);
	}

	public int[] findNearestWalkable(int startCol, int startRow,
			int targetCol, int targetRow) {
		
		int[] nearestWalkableCell = { targetCol, targetRow };  

		// An unusable target cell is replaced by the cell game.findNearestTileWithin returns.
		if (!game.canOccupy(targetCol, targetRow, typeId)){
			nearestWalkableCell = game.findNearestTileWithin(startCol, startRow,
					targetCol, targetRow, typeId);
		}
		return nearestWalkableCell;
	}

	public boolean searchNeighbors(int col, int row, byte distance, int destX, int destY) {
		
		// check cell to the left:
		if (isInBounds(col - 1, row) && costGrid[row][col - 1] != -1) {
			relaxCell(col - 1, row, distance);

			if (isGoalCell(col - 1, row, destX, destY))
				return true;
		}

		// check cell to the right:
		if (isInBounds(col + 1, row) && costGrid[row][col + 1] != -1) {
			relaxCell(col + 1, row, distance); 

			if (isGoalCell(col + 1, row, destX, destY))
				return true;
		}

		// check cell above:
		if (isInBounds(col, row - 1) && costGrid[row - 1][col] != -1) {
			relaxCell(col, row - 1, distance);

			if (isGoalCell(col, row - 1, destX, destY))
				return true;
		}

		// check cell below:
		if (isInBounds(col, row + 1) && costGrid[row + 1][col] != -1) {
			relaxCell(col, row + 1, distance);

			if (isGoalCell(col, row + 1, destX, destY))
				return true;
		}

		// check upper left:
		if (isInBounds(col - 1, row) && isInBounds(col, row - 1)
				&& costGrid[row][col - 1] != -1 && costGrid[row - 1][col] != -1
				&& costGrid[row - 1][col - 1] != -1) {
			// A diagonal is entered only when both orthogonal cells beside it are walkable, so
			// paths never cut a blocked corner. The same rule holds for the other three diagonals.
			relaxCell(col - 1, row - 1, distance);

			if (isGoalCell(col - 1, row - 1, destX, destY))
				return true;
		}

		// check lower left:
		if (isInBounds(col - 1, row) && isInBounds(col, row + 1)
				&& costGrid[row][col - 1] != -1 && costGrid[row + 1][col] != -1
				&& costGrid[row + 1][col - 1] != -1) {
			relaxCell(col - 1, row + 1, distance);

			if (isGoalCell(col - 1, row + 1, destX, destY))
				return true;
		}

		// check upper right:
		if (isInBounds(col + 1, row) && isInBounds(col, row - 1)
				&& costGrid[row][col + 1] != -1 && costGrid[row - 1][col] != -1
				&& costGrid[row - 1][col + 1] != -1) {
			relaxCell(col + 1, row - 1, distance);

			if (isGoalCell(col + 1, row - 1, destX, destY))
				return true;
		}

		// check lower right:
		if (isInBounds(col + 1, row) && isInBounds(col, row + 1)
				&& costGrid[row][col + 1] != -1 && costGrid[row + 1][col] != -1
				&& costGrid[row + 1][col + 1] != -1) {
			relaxCell(col + 1, row + 1, distance);

			if (isGoalCell(col + 1, row + 1, destX, destY))
				return true;
		}

		return false;
	}

	public void relaxCell(int col, int row, byte distance) {
		boolean addToOpenList = false;

		// Only a cell still at 0 is queued; a visited cell whose cost drops is lowered but not
		// queued again.
		if (costGrid[row][col] == 0) {
			addToOpenList = true;
		}

		// relax cell:
		if (costGrid[row][col] == 0 || costGrid[row][col] > distance + 1)
			costGrid[row][col] = (byte) (distance+1);

		// a newly visited cell goes on the open list:
		if (addToOpenList) {
			int cell[] = { col, row };

			if (isNotInOpenList(cell))
				openList.addElement(cell);
		}
	}

	public boolean isNotInOpenList(int[] cell) {
		for (int i = 0; i < openList.size(); i++) {
			int[] compareCell = (int[]) openList.elementAt(i);

			if (cell[0] == compareCell[0] && cell[1] == compareCell[1])
				return false;
		}

		return true;
	}

	public boolean isGoalCell(int col, int row, int destX, int destY) {
		// The destination also has to be walkable.
		if (col == destX && row == destY
				&& costGrid[destY][destX] != -1) {
			return true;
		}

		return false;
	}

	public boolean hasUnvisitedCells() {
		// Scans the whole grid on every expansion.
		for (int row = 0; row < costGrid.length; row++) {
			for (int col = 0; col < costGrid[row].length; col++) {
				if (costGrid[row][col] == 0)
					return true;
			}
		}

		return false;
	}

	/**
	 * Builds the path to the given cell by walking the cost grid back
	 * from it; returns null if the cell was not reached.
	 */
	public byte[][] buildPath(byte destX, byte destY) {
		byte path[][] = null;
		byte startPoint[] = { destX, destY };

		// Only a cost above 0 means the cell was reached; 0 or -1 gives a null path. The
		// destination's cost equals the number of path cells including both ends, e.g. a cost of 4
		// gives four entries with the start cell at index 0.
		if (costGrid[startPoint[1]][startPoint[0]] > 0) {
			// extract path by backtracking from destination to source:
			path = new byte[costGrid[startPoint[1]][startPoint[0]]][2];

			// fill path with -1 markers, so we can detect
			// unfilled positions:
			for (int i = 0; i < path.length; i++) {
				path[i][0] = -1;
				path[i][1] = -1;
			}

			path[path.length - 1][0] = startPoint[0];
			path[path.length - 1][1] = startPoint[1];
			
			for (int i = path.length - 2; i >= 0; i--) {
				startPoint = nextPathStep(startPoint);

				path[i][0] = startPoint[0]; // column
				path[i][1] = startPoint[1]; // row
			}
		}

		return path;
	}

	/**
	 * Steps one cell back toward the start. It picks the neighbour with the lowest cost below the
	 * current cell's, and on a tie the earlier one in flag order wins. It returns {-1, -1} when no
	 * neighbour is lower.
	 */
	public byte[] nextPathStep(byte[] startPoint) {
		byte nextPoint[] = { -1, -1 };
		boolean neighbors[] = getNeighborFlags(startPoint[0], startPoint[1]);
		byte lowestDistance = costGrid[startPoint[1]][startPoint[0]];

		for (int i = 0; i < neighbors.length; i++) {
			// Flag i pairs with neighborOffsets[i + 1], since offset entry 0 is the cell itself.
			if (neighbors[i]
					&& costGrid[startPoint[1] + neighborOffsets[i + 1][1]][startPoint[0]
							+ neighborOffsets[i + 1][0]] < lowestDistance) {
				nextPoint[0] = (byte) (startPoint[0] + neighborOffsets[i + 1][0]);
				nextPoint[1] = (byte) (startPoint[1] + neighborOffsets[i + 1][1]);
				lowestDistance = costGrid[startPoint[1] + neighborOffsets[i + 1][1]][startPoint[0]
						+ neighborOffsets[i + 1][0]];
			}
		}

		return nextPoint;
	}

	public boolean[] getNeighborFlags(int col, int row) {
		// Flags in order left, right, up, down, up-left, down-left, up-right, down-right. Only
		// reached cells count, and a diagonal needs both orthogonal cells beside it reached.
		boolean neighbors[] = new boolean[8];

		if (isInBounds(col - 1, row) && costGrid[row][col - 1] > 0)
			neighbors[0] = true;

		if (isInBounds(col + 1, row) && costGrid[row][col + 1] > 0)
			neighbors[1] = true;

		if (isInBounds(col, row - 1) && costGrid[row - 1][col] > 0)
			neighbors[2] = true;

		if (isInBounds(col, row + 1) && costGrid[row + 1][col] > 0)
			neighbors[3] = true;

		if (isInBounds(col - 1, row - 1) && costGrid[row - 1][col - 1] > 0
				&& neighbors[2] && neighbors[0]) {
			neighbors[4] = true;
		}

		if (isInBounds(col - 1, row + 1) && costGrid[row + 1][col - 1] > 0
				&& neighbors[3] && neighbors[0]) {
			neighbors[5] = true;
		}

		if (isInBounds(col + 1, row - 1) && costGrid[row - 1][col + 1] > 0
				&& neighbors[2] && neighbors[1]) {
			neighbors[6] = true;
		}

		if (isInBounds(col + 1, row + 1) && costGrid[row + 1][col + 1] > 0
				&& neighbors[3] && neighbors[1]) {
			neighbors[7] = true;
		}

		return neighbors;
	}

	public boolean isInBounds(int col, int row) {
		if (col >= 0 && col < costGrid[0].length && row >= 0
				&& row < costGrid.length)
			return true;

		return false;
	}

	public boolean isAlive() {
		// Dying and corpse states count as not alive.
		return (state != 4 && state != 5);
	}

	/**
	 * Loads the unit's state from a stream.
	 */
	public void readState(DataInputStream inputStream) throws Exception {
		// Fields are read in exactly the order and widths writeState writes them; a change must be
		// made to both.
		typeId = inputStream.readByte();
		walkFrame = inputStream.readByte();
		idleFrame = inputStream.readByte();
		actionTimer = inputStream.readByte();
		ownerId = inputStream.readByte();
		teamId = inputStream.readByte();
		idleTimer = inputStream.readByte();
		wandering = inputStream.readBoolean();
		homeCol = inputStream.readByte();
		homeRow = inputStream.readByte();
		pixelX = inputStream.readShort();
		pixelY = inputStream.readShort();
		prevX = inputStream.readShort();
		prevY = inputStream.readShort();
		baseSpeed = inputStream.readByte();
		speed = inputStream.readByte();
		state = inputStream.readByte();
		targetX = inputStream.readShort();
		targetY = inputStream.readShort();
		waypointX = inputStream.readShort();
		waypointY = inputStream.readShort();
		
		facing = inputStream.readByte();
		health = inputStream.readShort();
		
		reloadTimer = inputStream.readByte();
		regenTimer = inputStream.readByte();
		
		reserved = inputStream.readByte();
		// Only the target's hash code is saved. After loading, target holds it as an Integer,
		// which none of the instanceof checks in this class match.
		target = new Integer(inputStream.readInt());

		// Same condition as in writeState; pathIndex is not saved and stays 0.
		if (state == 2 || state == 1) {
			path = new byte[1][2];
			path[0][0] = inputStream.readByte();
			path[0][1] = inputStream.readByte();
		}

	}

	/**
	 * Saves the unit's state to a stream.
	 */
	public void writeState(DataOutputStream outputStream) throws Exception	{
		// Order and widths must match readState field for field.
		outputStream.writeByte(typeId);
		outputStream.writeByte(walkFrame);
		outputStream.writeByte(idleFrame);
		outputStream.writeByte(actionTimer);
		outputStream.writeByte(ownerId);
		outputStream.writeByte(teamId);
		
		outputStream.writeByte(idleTimer);
		
		outputStream.writeBoolean(wandering);
		
		outputStream.writeByte(homeCol);
		outputStream.writeByte(homeRow);
		outputStream.writeShort(pixelX);	
		outputStream.writeShort(pixelY);
		outputStream.writeShort(prevX);
		outputStream.writeShort(prevY);
		outputStream.writeByte(baseSpeed);
		outputStream.writeByte(speed);
		outputStream.writeByte(state);
		outputStream.writeShort(targetX);		
		outputStream.writeShort(targetY);
		
		outputStream.writeShort(waypointX);
		outputStream.writeShort(waypointY);
		outputStream.writeByte(facing);
		outputStream.writeShort(health);
		
		outputStream.writeByte(reloadTimer);
		outputStream.writeByte(regenTimer);
		
		outputStream.writeByte(reserved);

		if (target != null)	{
			outputStream.writeInt(target.hashCode());
		} else {
			outputStream.writeInt(-1);
		}

		// The path is saved only in states 1 and 2, as its destination cell. {-1, -1} is written
		// when there is no path or the unit is on its last waypoint.
		if (state == 2 || state == 1) {
			int pi = path != null ? path.length - 1 : -1;
			if (path != null && pathIndex < pi) {
				// the destination cell of the path
				outputStream.writeByte(path[pi][0]);
				outputStream.writeByte(path[pi][1]);
			} else {
				outputStream.writeByte(-1);
				outputStream.writeByte(-1);
			}
		}
	}
}

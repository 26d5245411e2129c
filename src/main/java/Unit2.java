/*
 * Models a stationary unit on a tile rectangle, advanced once per tick by update. Orders form a
 * state machine: 0 active (run tick's economy steps, then acquire, face and shoot a target), 1
 * heal, 2 death animation, 3 corpse removed after 50 ticks. While active, tick works through a
 * queue of object placements and builds; finished upgrades go to the shared world.events list,
 * other builds to this unit's completed list, which applyEffects turns into resource effects and
 * stat bonuses. Per-type values come from GameCanvas tables indexed by type; load and save share
 * one field order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public class Unit2 {
    
    GameCanvas world;
    byte type;              // unit type
    byte frame;             // anim frame
    byte effectFrame;       // frame for the effect sprite
    byte ticks;
    byte moveFrame;
    byte owner;
    byte spare;
    byte tileX;
    byte tileY;
    byte rightEdge;
    byte bottomEdge;
    byte facing;          // direction we are facing
    byte order;             // what we are currently doing
    short stamina;            // our health
    byte actionDelay;       // delay between actions (shooting)
    byte regenTimer;       // stamina regen timer
    /**
     * Starts at 0; minimum-stamina effects in applyEffects subtract from it, so stamina can fall
     * below zero before the unit dies.
     */
    short minStamina;         // we die at or below this stamina
    short staminaBonus;       // bonus from finished upgrades
    short damageBonus;        // ^
    /**
     * Subtracted from the per-shot delay in update; filled by unit effect 3 in applyEffects.
     */
    short armorBonus;         // ^
    short rangeBonus;         // ^
    short speedBonus;         // ^
    /**
     * Passed to world.isPowered in update; filled by unit effect 6.
     */
    short carryBonus;         // ^
    short buildBonus;         // ^
    boolean resting;         // whether to regen stamina
    byte reserved;
    byte resourceType;      // resource type to gather (-1 is none)
    short gatherTimer;         // gather tick timer
    byte buildJob;          // structure type to build (-1 is none)
    short buildTimer;          // build tick timer
    /**
     * Type id of the object placeBuilding will add once walkTimer reaches zero.
     */
    byte walkTarget;        // object type to place (-1 is none)
    short walkTimer;
    /**
     * Only Unit targets are handled by the range, facing, damage and kill checks.
     */
    Object target;          // attack target
    /**
     * Each element is int[2]: [0] is 0 to place an object or 1 to build, [1] is the type id;
     * startNextTask takes from the front.
     */
    Vector orders;         // what we will do next (list of orders)
    /**
     * Each element is int[2] {owner, id} for a non-upgrade build this unit finished.
     */
    Vector completed;      // what we have built
    /**
     * Indexed [resource][kind]: kind 0 is added to the gather amount and kind 1 is subtracted from
     * the gather delay; update rebuilds it from completed each tick.
     */
    short[][] effects;         // bonuses from current upgrades (0: production, 1: gather speed)
    
    public Unit2(GameCanvas world, int owner, int type, int tileX, int tileY) {
        this.world = world;
        this.owner = (byte)owner;
        this.type = (byte)type;
        this.tileX = (byte)tileX;
        this.tileY = (byte)tileY;
        // Footprint size comes from buildingSprites columns 23 and 24 in pixels, converted to an
        // inclusive last tile as in Structure.
        rightEdge = (byte)(this.tileX + world.buildingSprites[this.type][23] / world.tileWidth - 1);
        bottomEdge = (byte)(this.tileY + world.buildingSprites[this.type][24] / world.tileHeight - 1);
        stamina = world.buildingMaxHp[this.type];
        frame = 0;
        effectFrame = -1;
        order = 0;
        resourceType = -1;
        // Allocated before the gather timer below, which reads effects; here all of its entries
        // are zero.
        effects = new short[world.npcTable.length][4];
        
        // init first resource type
        if (world.itemNames[this.type] != null && world.itemNames[this.type].length > 0) {
            resourceType = world.itemNames[this.type][0];
            // Gather delay = npcTable[r][2] - accum[r][1] - effects[r][1], so 30 - 5 - 0 gives 25
            // ticks before the first gather.
            gatherTimer = (short)(world.npcTable[resourceType][2] - world.accum[resourceType][1] - effects[resourceType][1]);
        }
        
        buildJob = -1;
        walkTarget = -1;
        orders = new Vector();
        completed = new Vector();
        minStamina = 0;
        staminaBonus = 0;
        damageBonus = 0;
        armorBonus = 0;
        rangeBonus = 0;
        speedBonus = 0;
        carryBonus = 0;
        buildBonus = 0;
        resting = false;
        facing = 0;
        // -1 means the one-shot move animation in update is not playing.
        moveFrame = -1;
    }
    
    public Unit2(GameCanvas world, DataInputStream dis) throws Exception {
        this.world = world;

        load(dis);
        
        // Edges and effects are not in the stream, so they are rebuilt from the loaded type;
        // applyEffects refills effects on the next update.
        this.rightEdge = (byte)(tileX + world.buildingSprites[type][23] / world.tileWidth - 1);
        this.bottomEdge = (byte)(tileY + world.buildingSprites[type][24] / world.tileHeight - 1);
        effects = new short[world.npcTable.length][4];
    }
    
    /**
     * Each change runs prepareOrder for the old order, then applyOrder for the new one, so entry
     * effects run again even when the same order is set twice.
     */
    public void setOrder(int newOrder) {
        prepareOrder();
        order = (byte)newOrder;
        applyOrder();
    }
    
    public void applyOrder() {
        switch (order) {
            case 2: // 2 - death
                // The death sound plays only when the top-left tile is on screen.
                if (tileX >= world.firstColumn && tileX <= world.endColumn && tileY >= world.firstRow && tileY <= world.endRow) { // if within view
                    GameMidlet.triggerSound(world.buildingSprites[type][31]); // death sound
                }
                // world.removeFromLists runs as soon as dying starts; removeFromMap calls it again
                // when the corpse is finally removed.
                world.removeFromLists(this);
                ticks = 0;
                
                // collect this owner's upgrades linked to this unit type
                Vector remove = new Vector();
                for (int i = 0; i < world.events.size(); i++) {
                    int[] squad = (int[])world.events.elementAt(i);
                    
                    if (squad[0] == owner) {
                        for (int j = 0; j < world.categorySubIds[type].length; j++) {
                            // An owner's upgrade entry is dropped only if its id is listed for
                            // this unit type, its cellFlags column 4 is not 1, and
                            // world.filterSquadsByOwner returns at most one entry for it.
                            if (world.categorySubIds[type][j] == squad[1] && world.cellFlags[squad[1]][4] != 1 && world.filterSquadsByOwner(owner, world.categorySubIds[type][j]).size() <= 1) {
                                // Only indices are collected here, so the loop over world.events
                                // is not disturbed while it runs.
                                remove.addElement(new int[] { i });
                            }
                        }
                    }
                }
                
                // remove entries
                for (int i = remove.size() - 1; i >= 0; i--) {
                    int[] squad = (int[])remove.elementAt(i);
                    world.events.removeElementAt(squad[0]);
                }
                
                // collect completed entries linked to this unit type
                Vector remove2 = new Vector(); // indices into completed
                // This unit's own completed builds for the same owner and listed ids are cleared
                // the same way.
                for (int i = 0; i < completed.size(); i++) {
                    int[] squad = (int[])completed.elementAt(i);
                    
                    if (squad[0] == owner) {
                        for (int j = 0; j < world.categorySubIds[type].length; j++) {
                            if (world.categorySubIds[type][j] == squad[1]) {
                                remove2.addElement(new int[] { i });
                            }
                        }
                    }
                }
                
                // remove entries
                for (int i = remove2.size() - 1; i >= 0; i--) {
                    int[] squad = (int[])remove2.elementAt(i);
                    completed.removeElementAt(squad[0]);
                }
                break;
            case 1: // 1 - upgrading (heal)
                // Healing restarts from 1 stamina and climbs one point per update to
                // buildingMaxHp[type], then returns to order 0.
                stamina = 1;
                break;
            case 3: // 3 - dead
                ticks = 0;
                
                // increment num deaths
                world.buildingStatsByTeam[owner][type]++;
                break;
        }
    }
    
    public void prepareOrder() {
        switch (order) {
            default:
                return;
        }
    }
    
    public void update() {
        // Bonuses are recomputed first so every later step this tick sees effects from the current
        // completed list.
        applyEffects(); // refresh bonuses from upgrades
        
        if (moveFrame != -1) {
            moveFrame++;
            
            // The move animation plays once through sprite set 0 and stops at its last index,
            // returning to -1.
            if (moveFrame >= world.spriteSets[0].length - 1) {
                moveFrame = -1;
            }
        }
                
        if (actionDelay > 0) {
            actionDelay--;
        }
        
        if (regenTimer > 0) {
            regenTimer--;
        }
        
        switch (order) {
            case 1: // 1 - upgrading (heal)
                if (stamina < world.buildingMaxHp[type]) {
                    stamina++;
                }
                else {
                    setOrder(0);
                }
                break;
            case 0: // 0 - idle (get target and attack if one found)
                // The whole active step, economy and combat alike, runs only while world.isPowered
                // accepts this owner, type, footprint and carryBonus.
                if (world.isPowered(owner, type, tileX, tileY, rightEdge, bottomEdge, carryBonus)) {
                    tick();
                    advanceAnimation();

                    if (target == null) {
                        findTarget();
                    }
                    else {
                        // check if within range - if so, shoot at it, or else forget it
                        if (isInRange(target)) {
                            // At most one shot per delay: actionDelay resets to column 6 minus
                            // armorBonus and drops one per update, so 10 - 3 gives a shot every 7
                            // updates.
                            if (actionDelay <= 0) { // enough time passed between shots
                                if (world.buildingSprites[type][32] == 1) { // unit turns toward target before shooting
                                    faceTarget();
                                }
                                
                                fire();
                                actionDelay = (byte)(world.buildingSprites[type][6] - armorBonus);
                            }
                        }
                        else {
                            // A target that leaves range is dropped, and findTarget searches again
                            // on the next update.
                            target = null;
                        }
                    }
                }
                break;
            case 2: // 2 - death
                byte animSet = world.buildingSprites[type][16];
                
                // With a 4-frame death set, order 3 starts when ticks reaches 3.
                if (ticks >= world.spriteSets[animSet].length - 1) {
                    setOrder(3); // prevent looping by auto setting next order to dead
                }
                
                ticks++;
                break;
            case 3: // 3 - dead
                // The corpse stays for 50 updates in order 3 before removeFromMap.
                if (ticks >= 50) {
                    removeFromMap();
                }
                
                ticks++;
                break;
        }

        // The death check follows the order step, so a unit that reaches minStamina starts dying
        // in the same update.
        if (stamina <= minStamina && order != 2 && order != 3) {
            target = null;
            setOrder(2); // death
        }
        else if (order != 2 && order != 3 && regenTimer == 0) { // not dying, regen cooldown elapsed
            stamina += world.buildingSprites[type][1] + staminaBonus;
            
            if (stamina > world.buildingMaxHp[type]) {
                stamina = world.buildingMaxHp[type];
            }
            
            regenTimer = 50;
        }
        
        // Runs every update, whatever the order.
        checkTargetDead();
    }
    
    public void removeFromMap() {
        world.removeFromLists(this);
        world.removeUnit(this, true);
    }
    
    public boolean isIdle() {
        // Only the build and placement slots count; queued orders are not checked.
        if (buildJob == -1 && walkTarget == -1) {
            return true;
        }
        else {
            return false;
        }
    }
    
    public Unit pickUp() {
        // The unit is replaced by a world object of type column 29 on its top-left tile, which
        // takes the current stamina as health; setting stamina to minStamina then meets the death
        // condition in update.
        removeFromMap();
        world.addObject(owner, world.buildingSprites[type][29], tileX, tileY);
        Unit object = world.objectAt(tileX, tileY);
        object.health = stamina;
        
        stamina = minStamina;
        
        return object;
    }
    
    public void findTarget() {
        // Takes the first unit in world.units order that has another owner, is in range, is
        // hostile to this type and is above its flee threshold.
        for (int j = 0; j < world.units.size(); j++) {
            Unit unit = (Unit)world.units.elementAt(j);
            
            if (unit.ownerId != owner && isInRange(unit) && isHostileTo(unit) && unit.health > unit.fleeThreshold) {
                target = unit;
                return;
            }
        }
    }
    
    public boolean isHostileTo(Object object) {
        // Non-Unit objects keep -1, so they count as hostile only if itemDescs[type] lists -1.
        byte type2 = -1;
        
        if (object instanceof Unit) {
            Unit unit = (Unit)object;
            type2 = world.actorTable[unit.typeId][0];
        }
        
        for (int i = 0; i < world.itemDescs[type].length; i++) {
            if (world.itemDescs[type][i] == type2) {
                return true;
            }
        }
        
        return false;
    }
    
    public boolean isInRange(Object target) {
        // calculate range w/ bonuses into account
        int range = world.buildingSprites[type][8] + rangeBonus;
        int diffX = 0;
        int diffY = 0;
        
        if (target instanceof Unit) {
            Unit unit = (Unit)target;
            // Footprint center minus the target's pixel: with tileWidth 16, tileX 4 and rightEdge
            // 5 the center is 64 + 32/2 = 80, and pixelX 130 gives -50, made 50 below.
            int centerX = this.tileX * world.tileWidth + ((rightEdge + 1) * world.tileWidth - this.tileX * world.tileWidth) / 2 - unit.pixelX;
            int centerY = this.tileY * world.tileHeight + ((bottomEdge + 1) * world.tileHeight - this.tileY * world.tileHeight) / 2 - unit.pixelY;
            
            // make positive
            if (centerX < 0) {
                centerX *= -1;
            }

            if (centerY < 0) {
                centerY *= -1;
            }
            
            // subtract unit radius
            centerX -= (((rightEdge + 1) * world.tileWidth - this.tileX * world.tileWidth) / 2) - world.tileWidth / 2;
            centerY -= (((bottomEdge + 1) * world.tileHeight - this.tileY * world.tileHeight) / 2) - world.tileHeight / 2;
            
            diffX = centerX / world.tileWidth;
            diffY = centerY / world.tileHeight;
        }
        
        // Both axes must be within range, so the reach is a square of tiles.
        if (diffX <= range && diffY <= range) {
            return true;
        }
        else {
            return false;
        }
    }
    
    public void faceTarget() {
        int tileX2 = 0;
        int tileY2 = 0;
        
        if (target instanceof Unit) {
            Unit target2 = (Unit)target;
            // Target pixels are turned into tiles before a facing is chosen.
            tileX2 = target2.pixelX / world.tileWidth;
            tileY2 = target2.pixelY / world.tileHeight;
        }
        
        faceTowards(tileX2, tileY2);
    }
    
    public void fire() {
        // Base damage is random between columns 4 and 5, plus damageBonus.
        int damage = GameMidlet.randomRange((int)world.buildingSprites[type][4], (int)world.buildingSprites[type][5]);
        damage += damageBonus;
        
        if (target instanceof Unit) {
            Unit unit2 = (Unit)target;
            // Against a Unit, damage is scaled by a percentage from doorData, picked by the
            // target's actorTable column 29 and this type's column 27; 20 at 150 gives 30, with
            // integer division truncating.
            damage = (damage * world.doorData[world.actorTable[unit2.typeId][29]][world.buildingSprites[type][27]]) / 100;
        }
        
        // The projectile starts at the footprint center plus the itemPaths offset for the current
        // facing and carries the damage computed above.
        MovingSprite sprite = new MovingSprite(world, this, target, world.buildingSprites[type][34], this.tileX * world.tileWidth + ((rightEdge + 1) * world.tileWidth - this.tileX * world.tileWidth) / 2 + world.itemPaths[type][facing][0], tileY * world.tileHeight + ((bottomEdge + 1) * world.tileHeight - this.tileY * world.tileHeight) / 2 + world.itemPaths[type][facing][1], damage);
        world.shots.addElement(sprite);
    }

    public void reportTo(Object unit) {
        world.callForHelp(this, unit);
    }
    
    public void checkTargetDead() {
        if (target != null) {
            short targetHealth = 0;
            short targetFleeThreshold = 0;

            if (target instanceof Unit) {
                Unit unit2 = (Unit)target;
                targetHealth = unit2.health;
                targetFleeThreshold = unit2.fleeThreshold;
            }
            
            // A target counts as gone once its health falls to its flee threshold; for a non-Unit
            // target both stay 0, so it is cleared at once.
            if (targetHealth <= targetFleeThreshold) { // unit was killed
                setOrder(0);
                target = null;
            }
        }
    }
    
    public void advanceAnimation() {
        frame++;
        
        byte animSet = world.buildingSprites[type][15];
        
        // The idle animation loops over the set named by column 15.
        if (frame >= world.spriteSets[animSet].length) {
            frame = 0;
        }
        
        // -1 means no effect; gather, build and placement set it to 0 so the set in column 17
        // plays once.
        if (effectFrame > -1) {
            effectFrame++;
            
            byte effectSet = world.buildingSprites[type][17];
            
            if (effectFrame >= world.spriteSets[effectSet].length) {
                effectFrame = -1;
            }
        }
    }

    public void faceTowards(int tileX2, int tileY2) {
        // Facing 2 for any target column to the left, 0 for any to the right, 3 for the same
        // column with a smaller row, and 1 otherwise.
        facing = 1;
            
        if (this.tileX > tileX2 && this.tileY < tileY2 || this.tileX > tileX2 && this.tileY == tileY2 || this.tileX > tileX2 && this.tileY > tileY2) {
            facing = 2;
        }
        else if (this.tileX == tileX2 && this.tileY > tileY2) {
            facing = 3;
        }
        else if (this.tileX < tileX2 && this.tileY > tileY2 || this.tileX < tileX2 && this.tileY == tileY2 || this.tileX < tileX2 && this.tileY < tileY2) {
            facing = 0;
        }
    }
    
    public void tick() {
        // Steps run in this order so a build finished this tick clears its slot before
        // startNextTask can pull the next queued order.
        restoreStamina();
        gather();
        finishBuild();
        placeBuilding();
        startNextTask();
    }
    
    public void restoreStamina() {
        // While resting, each update turns one unit of the owner's resource 0 into one stamina;
        // resting ends once stamina is full, and stops gaining while resource 0 is empty.
        if (resting) {
            if (stamina < world.buildingMaxHp[type]) { // have yet to restore all stamina
                if (world.hpValues[owner][0] > 0) { // there's still resource 0 to regen with
                    stamina++;
                    world.hpValues[owner][0]--;
                }
            }
            else {
                resting = false;
            }
        }
    }
    
    public void startNextTask() {
        // begin the next *task* if we have no task and have any in the queue
        if (buildJob == -1 && walkTarget == -1 && orders.size() > 0) {
            int[] order = (int[])orders.elementAt(0);
            
            switch (order[0]) {
                case 0: // 0 - place an object
                    walkTarget = (byte)order[1];
                    // Placement delay comes from actorTable column 14 of the object type; build
                    // time comes from cellFlags column 2.
                    walkTimer = (short)world.actorTable[walkTarget][14];
                    break;
                case 1: // 1 - building
                    buildJob = (byte)order[1];
                    buildTimer = (short)world.cellFlags[buildJob][2];
                    break;
            }
            
            // The front entry is removed once its task has started.
            orders.removeElementAt(0);
        }
    }
    
    public void gather() {
        // gather from the structure we stand on
        if (resourceType != -1) {
            // The timer counts down to 0, and the gather happens on the following update.
            if (gatherTimer > 0) {
                gatherTimer--;
            }
            else { // gather after each delay tick
                // If requirements or the cap block gathering, the timer stays at 0 and the check
                // repeats each update.
                if (canGather()) {
                    consumeCost();

                    // gather
                    int energyAmount = world.npcTable[resourceType][3] + world.accum[resourceType][0] + effects[resourceType][0];
                    int max = world.sumProduction(owner, resourceType);
                    // The deposit is the structure found at this unit's top-left tile.
                    Structure deposit = world.findZoneAt(tileX, tileY);

                    // prevent taking more than there is in the structure
                    if (deposit.maxEnergy < energyAmount) {
                        energyAmount = deposit.maxEnergy;
                    }
                    
                    // prevent going over your limit
                    if (world.hpValues[owner][resourceType] + energyAmount > max) {
                        energyAmount = max - world.hpValues[owner][resourceType];
                    }
                    
                    // increase mined amount
                    if (owner == 0) {
                        // For owner 0 the amount is also added to the world.levels total for this
                        // resource.
                        world.levels[resourceType] += energyAmount;
                    }

                    // take from structure
                    deposit.maxEnergy -= energyAmount;
                    world.hpValues[owner][resourceType] += energyAmount;

                    // reset
                    gatherTimer = (short)(world.npcTable[resourceType][2] - world.accum[resourceType][1] - effects[resourceType][1]);
                    effectFrame = 0;
                }
            }
        }
    }
    
    public boolean canGather() {
        // check requirements
        byte[][] requirements = world.npcPaths[resourceType];

        // Every non-empty {resource, amount} pair must be covered by the owner's stock, and the
        // gathered resource must stay below world.sumProduction.
        for (int i = 0; i < requirements.length; i++) {
            if (requirements[i][0] != -1) { // skip empty ones
                if (world.hpValues[owner][requirements[i][0]] < requirements[i][1]) { // insufficient parts
                    return false;
                }
            }
        }

        // check max
        int max = world.sumProduction(owner, resourceType);
        
        if (world.hpValues[owner][resourceType] >= max) {
            return false;
        }

        return true;
    }
    
    public void consumeCost() {
        // consume requirements
        byte[][] requirements = world.npcPaths[resourceType];

        for (int i = 0; i < requirements.length; i++) {
            if (requirements[i][0] != -1) { // skip empty ones
                // Deducts the same pairs canGather checked, so it should run only after canGather
                // returns true.
                world.hpValues[owner][requirements[i][0]] -= requirements[i][1];
            }
        }
    }

    public void finishBuild() {
        // finish building / upgrading
        if (buildJob != -1) {
            if (buildTimer > 0) {
                buildTimer--;
            }
            else { // done
                // Upgrades are recorded owner-wide in world.events; other builds stay in this
                // unit's completed list and feed applyEffects.
                if (world.cellFlags[buildJob][3] == 1) { // upgrade
                    world.events.addElement(new int[] { owner, buildJob });
                }
                else {
                    completed.addElement(new int[] { owner, buildJob });
                }
                
                // Clearing the slot lets startNextTask, later in the same tick, begin the next
                // queued order.
                buildJob = -1;
                effectFrame = 0; // start building finished effect
            }
        }
    }
    
    public boolean hasCompleted(int target) {
        // Upgrades are looked up owner-wide through world.isBlocked; other builds only in this
        // unit's completed list.
        if (world.cellFlags[target][3] == 1) { // upgrade
            // check for it in the main list
            if (world.isBlocked(owner, target)) {
                return true;
            }
        }
        else {
            // check for it in the list
            for (int i = 0; i < completed.size(); i++) {
                int[] structure = (int[])completed.elementAt(i);
                
                if (structure[0] == owner && structure[1] == target) {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    public int countQueued(int target) {
        // check amount in orders queue and currently being built
        int total = 0;
        
        // Counts the running build plus each queued build order for the same id, so the result is
        // 0 or more.
        if (buildJob == target) {
            total++;
        }
        
        for (int i = 0; i < orders.size(); i++) {
            int[] queuedTarget = (int[])orders.elementAt(i);
            
            if (queuedTarget[0] == 1 && queuedTarget[1] == target) { // 1 - building
                total++;
            }
        }
        
        return total;
    }

    public boolean hasRequirements(int target) {
        for (int i = 0; i < world.eventData[target].length; i++) {
            if (!hasCompleted(world.eventData[target][i])) {
                return false;
            }
        }
        
        return true;
    }

    public boolean canStart(int target) {
        // False if already finished, already running or queued, or if any prerequisite in
        // world.eventData[target] is not completed; resources are checked separately by
        // hasResources.
        if (hasCompleted(target)) {
            return false;
        }
        else if (countQueued(target) > 0) {
            return false;
        }
        else if (!hasRequirements(target)) {
            return false;
        }
        else {
            return true;
        }
    }
    
    public boolean hasResources(int target) {
        // Compares each resource index with the cost row eventStats[target] without deducting
        // anything.
        for (int i = 0; i < world.eventStats[target].length; i++) {
            if (world.hpValues[owner][i] < world.eventStats[target][i]) {
                return false;
            }
        }
        
        return true;
    }
    
    public void applyEffects() { // apply upgrade bonuses
        // A fresh zero array on each call, so resource effects reflect only the current completed
        // list.
        effects = new short[world.npcTable.length][4];
        
        for (int i = 0; i < completed.size(); i++) {
            int[] structure = (int[])completed.elementAt(i);
            
            for (int j = 0; j < world.eventPaths[structure[1]].length; j++) {
                // Each effect row is {kind, resource, column, amount}: kind 0 adds the amount to
                // effects[resource][column], kind 1 adds it to the unit stat chosen by column 2.
                switch(world.eventPaths[structure[1]][j][0]) {
                    case 0: // 0 - effect on resource type
                        effects[world.eventPaths[structure[1]][j][1]][world.eventPaths[structure[1]][j][2]] += world.eventPaths[structure[1]][j][3];
                        break;
                    case 1: // 1 - effect on unit
                        // set according to effect[2]
                        switch(world.eventPaths[structure[1]][j][2]) {
                            case 0: // 0 - minimum stamina
                                // Minimum-stamina effects lower the death threshold by their
                                // amount.
                                minStamina -= world.eventPaths[structure[1]][j][3];
                                break;
                            case 1: // 1 - stamina regen
                                staminaBonus += world.eventPaths[structure[1]][j][3];
                                break;
                            case 2: // 2 - damage
                                damageBonus += world.eventPaths[structure[1]][j][3];
                                break;
                            case 3: // 3 - fire delay reduction
                                armorBonus += world.eventPaths[structure[1]][j][3];
                                break;
                            case 4: // 4 - range
                                rangeBonus += world.eventPaths[structure[1]][j][3];
                                break;
                            case 5:
                                speedBonus += world.eventPaths[structure[1]][j][3];
                                break;
                            case 6:
                                carryBonus += world.eventPaths[structure[1]][j][3];
                                break;
                            case 7:
                                buildBonus += world.eventPaths[structure[1]][j][3];
                                break;
                        }
                        break;
                }
            }
        }
    }
    
    public void placeBuilding() {
        // after the delay, place the object next to this unit
        if (walkTarget != -1) {
            if (walkTimer > 0) {
                walkTimer--;
            }
            else {
                int[] tile;
                
                // The spawn point is the tile just below the footprint's middle column, so tileX 4
                // and rightEdge 5 give column 4, row bottomEdge + 1.
                if (world.canOccupy(this.tileX + (rightEdge - this.tileX) / 2, bottomEdge + 1, walkTarget)) {
                    tile = world.findNearestTileWithin(this.tileX + (rightEdge - this.tileX) / 2, this.tileY + (bottomEdge - this.tileY) / 2, this.tileX + (rightEdge - this.tileX) / 2, bottomEdge + 1, walkTarget);
                }
                else {
                    tile = world.findNearestFreeTile(this.tileX + (rightEdge - this.tileX) / 2, bottomEdge + 1, walkTarget);
                }
                
                if (tile != null) {
                    // For owner 0 each placed object type is counted in world.cameraX.
                    if (owner == 0) {
                        world.cameraX[walkTarget]++;
                    }
                    
                    world.addObject(owner, walkTarget, tile[0], tile[1]);
                    effectFrame = 0;
                }

                // The job ends even when no tile was found, and then no object is placed.
                walkTarget = -1;
            }
        }
    }
    
    public boolean isActive() {
        return order != 2 && order != 3; // 2: die, 3: dead
    }
    
    public void load(DataInputStream dis) throws Exception {
        // read main data
        type = dis.readByte();
        frame = dis.readByte();
        effectFrame = dis.readByte();
        ticks = dis.readByte();
        moveFrame = dis.readByte();
        owner = dis.readByte();
        spare = dis.readByte();
        tileX = dis.readByte();
        tileY = dis.readByte();
        facing = dis.readByte();
        order = dis.readByte();
        stamina = dis.readShort();
        actionDelay = dis.readByte();
        regenTimer = dis.readByte();
        resting = dis.readBoolean();
        reserved = dis.readByte();
        resourceType = dis.readByte();
        gatherTimer = dis.readShort();
        buildJob = dis.readByte();
        buildTimer = dis.readShort();
        walkTarget = dis.readByte();
        walkTimer = dis.readShort();
        
        // read queued orders
        orders = new Vector();
        // Orders are a short count followed by two shorts per entry.
        short size = dis.readShort();

        for (int i = 0; i < size; i++) {
            int[] target = new int[2];

            for (int j = 0; j < 2; j++) {
                target[j] = dis.readShort();
            }
            
            orders.addElement(target);
        }

        // read completed buildings
        completed = new Vector();
        // Completed entries are stored as single bytes, so owner and id must fit in a byte.
        size = dis.readShort();
        
        for (int i = 0; i < size; i++) {
            int[] build = new int[2];
            
            build[0] = dis.readByte();
            build[1] = dis.readByte();
            completed.addElement(build);
        }
    }
    
    public void save(DataOutputStream dos) throws Exception {
        // write
        dos.writeByte(type);
        dos.writeByte(frame);
        dos.writeByte(effectFrame);
        dos.writeByte(ticks);
        dos.writeByte(moveFrame);
        dos.writeByte(owner);
        dos.writeByte(spare);
        dos.writeByte(tileX);
        dos.writeByte(tileY);
        dos.writeByte(facing);
        dos.writeByte(order);
        dos.writeShort(stamina);
        dos.writeByte(actionDelay);
        dos.writeByte(regenTimer);
        dos.writeBoolean(resting);
        dos.writeByte(reserved);
        dos.writeByte(resourceType);
        dos.writeShort(gatherTimer);
        dos.writeByte(buildJob);
        dos.writeShort(buildTimer);
        dos.writeByte(walkTarget);
        dos.writeShort(walkTimer);
        
        // write orders
        int size = orders.size();
        // Queue layout matches load: a short count, then each entry's two fields as shorts.
        dos.writeShort(size);

        for (int i = 0; i < size; i++) {
            int[] target = (int[])orders.elementAt(i);

            for (int j = 0; j < 2; j++) {
                dos.writeShort(target[j]);
            }
        }
        
        // write completed
        size = completed.size();
        dos.writeShort(size);

        for (int i = 0; i < size; i++) {
            int[] build = (int[])completed.elementAt(i);
            
            dos.writeByte(build[0]);
            dos.writeByte(build[1]);
        }
    }
    
}

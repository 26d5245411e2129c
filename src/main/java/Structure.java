/*
 * Models a map structure that covers a rectangle of tiles and is advanced once per game tick by
 * update, which dispatches on a small state machine: 0 idle (animate and hit the first hostile
 * unit on its tiles), 1 refilling energy, 2 playing the death animation, 3 removed from the world.
 * Every state change goes through setState, which runs clearState for the old state, stores the
 * new one, then runs applyState for its entry effects. Per-type numbers come from GameCanvas
 * tables indexed by type, and load and save use the same field order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class Structure {
    
    GameCanvas world;
    byte type;              // structure type
    byte frame;             // anim frame
    byte ticks;
    byte owner;
    byte tileX;
    byte tileY;
    /**
     * Inclusive last column of the footprint: tileX + pixel width / tileWidth - 1, so tileX 5 with
     * width 32 and tileWidth 16 gives 6, covering columns 5 and 6.
     */
    byte rightEdge;
    byte bottomEdge;
    byte state;            // what we are currently doing (0: idle, 1: upgrading, 2: death, 3: dead..)
    short energy;           // current energy
    short maxEnergy;
    
    public Structure(GameCanvas world, int owner, int type, int tileX, int tileY) {
        this.world = world;
        this.owner = (byte)owner;
        this.type = (byte)type;
        this.state = 0;
        this.owner = (byte)owner;
        this.tileX = (byte)tileX;
        this.tileY = (byte)tileY;
        rightEdge = (byte)(this.tileX + world.buildingEntries[this.type][4] / world.tileWidth - 1);
        bottomEdge = (byte)(this.tileY + world.buildingEntries[this.type][5] / world.tileHeight - 1);
        frame = 0;
        // spawnY[type] is both the starting energy and the ceiling that state 1 refills to, while
        // maxEnergy is the stock that Unit2.gather takes from.
        energy = world.spawnY[type]; // base energy
        maxEnergy = world.roadCounts[type]; // max energy
    }
    
    public Structure(GameCanvas world, DataInputStream dis) throws Exception {
        this.world = world;
        
        load(dis);
        
        // Edges are not part of the saved stream, so they are rebuilt from the loaded type and
        // tile; load must run first.
        this.rightEdge = (byte)(tileX + world.buildingEntries[type][4] / world.tileWidth - 1);
        this.bottomEdge = (byte)(tileY + world.buildingEntries[type][5] / world.tileHeight - 1);
    }
    
    public void advanceFrame() {
        frame++;
        
        byte animSet = world.buildingEntries[type][6];
            
        // The frame wraps to 0 once it reaches the length of the sprite set named by column 6, so
        // the idle animation loops.
        if (frame >= world.spriteSets[animSet].length) {
            frame = 0;
        }
    }
    
    public void setState(int newOrder) {
        clearState();
        state = (byte)newOrder;
        applyState();
    }
    
    public void applyState() {
        // called each time state is set
        switch (state) {
            case 1:
                // Entering state 1 drops energy to 1; update then adds one point per tick up to
                // spawnY[type] and returns to idle.
                energy = 1;
                break;
            case 2:
                // The sound plays only when the top-left tile lies inside the visible column and
                // row range.
                if (tileX >= world.firstColumn && tileX <= world.endColumn && tileY >= world.firstRow && tileY <= world.endRow) { // if within view
                    GameMidlet.triggerSound(world.buildingEntries[type][12]); // death sound
                }

                // ticks counts death frames from zero; update switches to state 3 once it reaches
                // the last frame index.
                ticks = 0;
                break;
        }
    }
    
    public void clearState() {
        switch (state) {
            case 0:
                break;
        }
    }
    
    public void update() {
        switch (state) {
            case 0: // 0 - idle
                advanceFrame();
                drainNearby();
                break;
            case 1: // 1 - upgrading (heal)
                if (energy < world.spawnY[type]) {
                    energy++;
                }
                else {
                    setState(0);
                }
                break;
            case 2: // 2 - death
                byte animSet = world.buildingEntries[type][7];
                
                // With a 4-frame death set, ticks 0 to 2 only advance; at ticks 3 the state
                // becomes 3, and the next update removes the structure.
                if (ticks >= world.spriteSets[animSet].length - 1) {
                    setState(3); // prevent looping by auto setting next order to dead
                }
                
                ticks++;
                break;
            case 3: // 3 - dead
                // Removal happens on the first update in state 3, without the 50-tick wait that
                // Unit2 uses.
                removeFromMap();
                break;
        }

        // Zero energy kills only types whose activeFlags[type][0] is set; the state test keeps a
        // dying or dead structure from restarting its death.
        if (world.activeFlags[type][0] && energy <= 0 && state != 2 && state != 3) {
            setState(2); // death
        }
    }

    public void drainNearby() {
        // damage the first enemy unit standing on this structure
        short amount = world.spawnSize[type];

        // A spawnSize of zero or less turns the check off.
        if (amount > 0) {
            search:
            for (int tileY2 = tileY; tileY2 <= bottomEdge; tileY2++) {
                for (int tileX2 = tileX; tileX2 <= rightEdge; tileX2++) {
                    Unit object = world.objectAt(tileX2, tileY2);

                    if (object != null) {
                        // Units of another owner whose actorTable column 0 is not 1 are hit; the
                        // structure then enters its death state, so it strikes at most once.
                        if (object.ownerId != owner && world.actorTable[object.typeId][0] != 1) { // not friendly unit
                            object.health -= amount;
                            setState(2);
                            // The labelled break leaves both loops after the first hit; rows are
                            // scanned top to bottom, columns left to right.
                            break search;
                        }
                    }
                }
            }
        }
    }
    
    public void removeFromMap() {
        world.removeFromLists(this);
        world.removeZone(this);
    }
    
    public void load(DataInputStream dis) throws Exception {
        // Field order must match save exactly: seven bytes, then energy and maxEnergy as shorts.
        type = dis.readByte();
        owner = dis.readByte();
        tileX = dis.readByte();
        tileY = dis.readByte();
        frame = dis.readByte();
        ticks = dis.readByte();
        state = dis.readByte();
        energy = dis.readShort();
        maxEnergy = dis.readShort();
    }
    
    public void save(DataOutputStream dos) throws Exception {
        // write
        dos.writeByte(type);
        dos.writeByte(owner);
        dos.writeByte(tileX);
        dos.writeByte(tileY);
        dos.writeByte(frame);
        dos.writeByte(ticks);
        dos.writeByte(state);
        dos.writeShort(energy);
        dos.writeShort(maxEnergy);
    }
    
}

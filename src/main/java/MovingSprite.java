/*
 * Models one shot or beam that travels from a launch point to a host object and damages it. Each
 * update runs a small state machine: launch animation (1), travel (2), impact (3), or instant hit
 * (4) when the kind has no travel speed, then detach (5). Per-kind data comes from the frameTable
 * row: columns 0/1, 2/3 and 4/5 pair a sprite slot with a frame sequence for launch, travel and
 * impact; 6 is pixel steps per update; 7 marks a beam; 9 scales facing into frame offsets; 10 is
 * the spawn sound. The shot removes itself from game.shots when it finishes.
 */
import javax.microedition.lcdui.Graphics;

public class MovingSprite
{

    public MovingSprite(GameCanvas gamecanvas, Object obj, Object obj1, int i, int j, int k, int l)
    {
        game = gamecanvas;
        tag = obj;
        host = obj1;
        kind = (byte)i;
        localX = (short)j;
        localY = (short)k;
        power = (short)l;
        int ai[] = computeHostPoint();
        faceToward(ai[0], ai[1]);
        frame1 = frame2 = frame3 = 0;
        stepX = stepY = 0;
        // A kind with a positive step count starts with the launch animation; a kind with zero
        // steps starts in state 4, which damages the host at once.
        if(gamecanvas.frameTable[kind][6] > 0)
            setState(1);
        else
            setState(4);
        // Plays the spawn sound only when the start pixel's tile lies within the visible column
        // and row range.
        if(j / gamecanvas.tileWidth >= gamecanvas.firstColumn && j / gamecanvas.tileWidth <= gamecanvas.endColumn && k / gamecanvas.tileHeight >= gamecanvas.firstRow && k / gamecanvas.tileHeight <= gamecanvas.endRow)
            GameMidlet.triggerSound(gamecanvas.frameTable[kind][10]);
    }

    public void advanceFrame1()
    {
        // Wraps to 0 at the end of the sequence; update treats that wrap as "animation finished",
        // so a 3-frame sequence runs 0, 1, 2, then 0 over three updates.
        frame1++;
        byte byte0 = game.frameTable[kind][1];
        if(frame1 >= game.spriteSets[byte0].length)
            frame1 = 0;
    }

    public void advanceFrame2()
    {
        frame2++;
        byte byte0 = game.frameTable[kind][3];
        if(frame2 >= game.spriteSets[byte0].length)
            frame2 = 0;
    }

    public void advanceFrame3()
    {
        frame3++;
        byte byte0 = game.frameTable[kind][5];
        if(frame3 >= game.spriteSets[byte0].length)
            frame3 = 0;
    }

    /**
     * Every state change goes through leaveState and applyState, so entry work such as damage runs
     * exactly once per entry.
     */
    public void setState(int i)
    {
        leaveState();
        state = (byte)i;
        applyState();
    }

    public void applyState()
    {
        switch(state)
        {
        case 1:
            frame1 = 0;
            break;

        case 2:
            frame2 = 0;
            break;

        // Damage is applied on entering states 3 and 4, not once per frame, so power hits the host
        // once per shot.
        case 3:
            attackHost();
            frame3 = 0;
            break;

        case 4:
            attackHost();
            frame1 = 0;
            frame3 = 0;
            break;

        default:
            return;
        }
    }

    public void leaveState()
    {
        switch(state)
        {
        default:
            return;
        }
    }

    public void update()
    {
        switch(state)
        {
        case 1:
            advanceFrame1();
            if(frame1 == 0)
                setState(2);
            break;

        case 2:
            advanceFrame2();
            moveTowardHost();
            break;

        case 3:
            advanceFrame3();
            if(frame3 == 0)
                setState(5);
            break;

        case 4:
            advanceFrame1();
            advanceFrame3();
            // The instant hit ends as soon as either the launch or the impact sequence wraps, so
            // the shorter sequence sets its length.
            if(frame1 == 0 || frame3 == 0)
                setState(5);
            break;

        case 5:
            detach();
            break;
        }
    }

    public void detach()
    {
        // After removal the shot is no longer updated or painted from game.shots.
        game.shots.removeElement(this);
    }

    /**
     * Subtracts power from the host's health, stamina or energy, but skips the damage when
     * noFriendlyFire is set and the host's owner is 0; the Unit and Unit2 reporting calls still
     * run.
     */
    public void attackHost()
    {
        if(host instanceof Unit)
        {
            Unit unit = (Unit)host;
            if(!GameCanvas.noFriendlyFire || unit.ownerId != 0)
                unit.health -= power;
            unit.reportInteraction(tag);
            // A Unit that has no target, can target the shooter and is alive takes the shooter as
            // its target and switches to state 2.
            if(unit.target == null && unit.canTarget(tag) && unit.isAlive())
            {
                unit.target = tag;
                unit.setState(2);
            }
        } else
        if(host instanceof Unit2)
        {
            Unit2 unit2 = (Unit2)host;
            if(!GameCanvas.noFriendlyFire || unit2.owner != 0)
                unit2.stamina -= power;
            unit2.reportTo(tag);
        } else
        if(host instanceof Structure)
        {
            Structure structure = (Structure)host;
            if(!GameCanvas.noFriendlyFire || structure.owner != 0)
                structure.energy -= power;
        }
    }

    /**
     * Unit hosts use their pixel position; Unit2 and Structure hosts use the centre of their tile
     * rectangle. For example, tileX 2, rightEdge 3 and tileWidth 16 give 32 + (64 - 32) / 2 = 48.
     * Any other host type yields (0, 0).
     */
    public int[] computeHostPoint()
    {
        int ai[] = new int[2];
        if(host instanceof Unit)
        {
            Unit unit = (Unit)host;
            ai[0] = unit.pixelX;
            ai[1] = unit.pixelY;
        } else
        if(host instanceof Unit2)
        {
            Unit2 unit2 = (Unit2)host;
            ai[0] = unit2.tileX * game.tileWidth + ((unit2.rightEdge + 1) * game.tileWidth - unit2.tileX * game.tileWidth) / 2;
            ai[1] = unit2.tileY * game.tileHeight + ((unit2.bottomEdge + 1) * game.tileHeight - unit2.tileY * game.tileHeight) / 2;
        } else
        if(host instanceof Structure)
        {
            Structure structure = (Structure)host;
            ai[0] = structure.tileX * game.tileWidth + ((structure.rightEdge + 1) * game.tileWidth - structure.tileX * game.tileWidth) / 2;
            ai[1] = structure.tileY * game.tileHeight + ((structure.bottomEdge + 1) * game.tileHeight - structure.tileY * game.tileHeight) / 2;
        }
        return ai;
    }

    /**
     * The host point is recomputed each update, so a moving host is followed, but it stays fixed
     * within one update's steps.
     */
    public void moveTowardHost()
    {
        int ai[] = computeHostPoint();
        faceToward(ai[0], ai[1]);
        // Takes up to frameTable[kind][6] single-pixel steps per update and stops early on
        // arrival.
        for(int i = 0; i < game.frameTable[kind][6]; i++)
        {
            // Recompute the x/y step ratio once the previous run is used up
            if(stepX == 0 && stepY == 0)
            {
                int j = ai[0] - localX;
                int k = ai[1] - localY;
                if(j < 0)
                    j *= -1;
                if(k < 0)
                    k *= -1;
                stepX = stepY = 1;
                // The longer axis gets a run of whole-number steps per single step on the shorter
                // axis. With dx 10 and dy 3, stepX is 3 and stepY is 1, giving three x pixels with
                // one y pixel taken beside the second, before the ratio is recomputed. Equal
                // distances give 1 and 1, a diagonal step.
                if(j > k)
                {
                    if(k > 0)
                        stepX = (short)(j / k);
                    else
                        stepX = (short)j;
                } else
                if(k > j)
                {
                    if(j > 0)
                        stepY = (short)(k / j);
                    else
                        stepY = (short)k;
                }
            }
            // The shorter axis only steps once the longer axis's run is down to 1, which spreads
            // the diagonal movement through the run.
            if(stepX > 0 && stepY <= 1)
            {
                if(ai[0] > localX)
                    localX++;
                else
                if(ai[0] < localX)
                    localX--;
                stepX--;
            }
            if(stepY > 0 && stepX <= 1)
            {
                if(ai[1] > localY)
                    localY++;
                else
                if(ai[1] < localY)
                    localY--;
                stepY--;
            }
            if(ai[0] == localX && ai[1] == localY)
            {
                // Arrival switches to impact (which applies damage) and returns so no further
                // steps are taken.
                setState(3);
                return;
            }
        }

    }

    public void faceToward(int i, int j)
    {
        // Facing is 2 when the target is to the left, 3 when directly above (smaller y), 0 when to
        // the right, and stays 1 when directly below or on the same point.
        facing = 1;
        if(localX > i && localY < j || localX > i && localY == j || localX > i && localY > j)
            facing = 2;
        else
        if(localX == i && localY > j)
            facing = 3;
        else
        if(localX < i && localY > j || localX < i && localY == j || localX < i && localY < j)
            facing = 0;
    }

    public void paint(Graphics g)
    {
        switch(state)
        {
        case 1:
            byte byte0 = game.frameTable[kind][0];
            if(byte0 != -1)
            {
                byte byte1 = game.frameTable[kind][1];
                // The drawn frame is the sequence's frame plus frameTable[kind][9] times facing,
                // so each facing uses its own block of frames; a slot of -1 means this phase draws
                // nothing.
                GameCanvas.frameIndexes[byte0] = (byte)(game.spriteSets[byte1][frame1] + game.frameTable[kind][9] * facing);
                GameCanvas.spriteX[byte0] = (short)(game.gridOriginX + localX);
                GameCanvas.spriteY[byte0] = (short)(game.gridOriginY + localY);
                GameCanvas.drawSpriteClipped(g, byte0, 0, GameCanvas.viewX, GameCanvas.viewWidth, GameCanvas.viewHeight);
            }
            break;

        case 2:
            byte byte2 = game.frameTable[kind][2];
            if(byte2 != -1)
            {
                byte byte3 = game.frameTable[kind][3];
                GameCanvas.frameIndexes[byte2] = (byte)(game.spriteSets[byte3][frame2] + game.frameTable[kind][9] * facing);
                GameCanvas.spriteX[byte2] = (short)(game.gridOriginX + localX);
                GameCanvas.spriteY[byte2] = (short)(game.gridOriginY + localY);
                GameCanvas.drawSpriteClipped(g, byte2, 0, GameCanvas.viewX, GameCanvas.viewWidth, GameCanvas.viewHeight);
            }
            break;

        case 3:
            byte byte4 = game.frameTable[kind][4];
            if(byte4 != -1)
            {
                byte byte5 = game.frameTable[kind][5];
                GameCanvas.frameIndexes[byte4] = (byte)(game.spriteSets[byte5][frame3] + game.frameTable[kind][9] * facing);
                GameCanvas.spriteX[byte4] = (short)(game.gridOriginX + localX);
                GameCanvas.spriteY[byte4] = (short)(game.gridOriginY + localY);
                GameCanvas.drawSpriteClipped(g, byte4, 0, GameCanvas.viewX, GameCanvas.viewWidth, GameCanvas.viewHeight);
            }
            break;

        case 4:
            byte byte6 = game.frameTable[kind][0];
            if(byte6 != -1)
            {
                byte byte7 = game.frameTable[kind][1];
                GameCanvas.frameIndexes[byte6] = (byte)(game.spriteSets[byte7][frame1] + game.frameTable[kind][9] * facing);
                GameCanvas.spriteX[byte6] = (short)(game.gridOriginX + localX);
                GameCanvas.spriteY[byte6] = (short)(game.gridOriginY + localY);
                GameCanvas.drawSpriteClipped(g, byte6, 0, GameCanvas.viewX, GameCanvas.viewWidth, GameCanvas.viewHeight);
            }
            // In the instant hit, the launch sprite is drawn at the shot and the impact sprite at
            // the host point.
            int ai[] = computeHostPoint();
            byte byte8 = game.frameTable[kind][4];
            if(byte8 != -1)
            {
                byte byte9 = game.frameTable[kind][5];
                GameCanvas.frameIndexes[byte8] = (byte)(game.spriteSets[byte9][frame3] + game.frameTable[kind][9] * facing);
                GameCanvas.spriteX[byte8] = (short)(game.gridOriginX + ai[0]);
                GameCanvas.spriteY[byte8] = (short)(game.gridOriginY + ai[1]);
                GameCanvas.drawSpriteClipped(g, byte8, 0, GameCanvas.viewX, GameCanvas.viewWidth, GameCanvas.viewHeight);
            }
            if(game.frameTable[kind][7] == 1)
            {
                // Beam: four offset outer lines, then a brighter center line
                g.setColor(0x3a5bff);
                g.drawLine((game.gridOriginX + localX) - 1, (game.gridOriginY + localY) - 1, (game.gridOriginX + ai[0]) - 1, (game.gridOriginY + ai[1]) - 1);
                g.drawLine((game.gridOriginX + localX) - 1, (game.gridOriginY + localY) + 1, (game.gridOriginX + ai[0]) - 1, (game.gridOriginY + ai[1]) + 1);
                g.drawLine((game.gridOriginX + localX) + 1, (game.gridOriginY + localY) - 1, (game.gridOriginX + ai[0]) + 1, (game.gridOriginY + ai[1]) - 1);
                g.drawLine((game.gridOriginX + localX) + 1, (game.gridOriginY + localY) + 1, (game.gridOriginX + ai[0]) + 1, (game.gridOriginY + ai[1]) + 1);
                g.setColor(0x5ec6ff);
                g.drawLine(game.gridOriginX + localX, game.gridOriginY + localY, game.gridOriginX + ai[0], game.gridOriginY + ai[1]);
            }
            break;
        }
    }

    GameCanvas game;
    Object tag;
    Object host;
    byte kind;
    /**
     * Pixel position relative to the grid; gridOriginX/Y are added only when drawing.
     */
    short localX;
    short localY;
    byte facing;
    byte frame1;
    byte frame2;
    byte frame3;
    byte state;
    short power;
    /**
     * Pixels left in the current step run on each axis; both at zero makes moveTowardHost compute
     * a new ratio.
     */
    short stepX;
    short stepY;
}

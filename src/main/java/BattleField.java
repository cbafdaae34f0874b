/*
 * Runs the sea layer of the game: the player's boat (index 0) sailing a grid of scenes, computer
 * boats following loaded routes, a cargo hold, map hazards and finds, a sea battle mode, and
 * saving to packed records. The load methods must run first, and in this order: loadBoatData
 * before loadBoats, because loadBoats calls setBoatType, which reads the templates. loadEntries,
 * loadFinds, loadMap and loadBoats must all run before reset, which writes into the arrays they
 * allocate. On the map, update runs each frame and onKey steers; it moves boats, raises dock,
 * explore and danger prompts, and switches scenes at the edges. setMove starts a battle, which
 * then runs through tick, onInput and drawHud until it returns to mode 16.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Boat data lives in parallel arrays indexed by boat number. Battle effect arrays are instead
 * indexed by a boat's slot in fightBoats.
 */
public final class BattleField
{

    /**
     * Column and row of the current scene in the 16x14 scene grid. Each scene is 32 tiles across,
     * as worldX and worldY show.
     */
    public int mapX;
    public int mapY;
    /**
     * Top speed per boat, in pixels per frame along one axis. loadBoats forces the player's entry
     * to 4.
     */
    private int[] moveRange;
    /**
     * Speed change per frame while the player's boat accelerates or damps.
     */
    private int moveStep = 1;
    /**
     * Heading 0..7, clockwise from 0 = up (2 right, 4 down, 6 left, odd values diagonal). stopMove
     * sets it to -1, which matches no heading.
     */
    private int moveDir = 0;
    /**
     * Four cargo slots. A slot whose count is 0 counts as free, whatever id it still holds.
     */
    public short slotIds[];
    public short slotCounts[];
    /**
     * Total hold size. freeCapacity subtracts the cargo and the reserve from it.
     */
    public short capacity;
    /**
     * Upgrade amounts that updateStats adds on top of the player's template values.
     */
    public int bonusCapacity;
    public int boostPower;
    public int boltHp;
    public int boostSize;
    private MainScreen screen;
    public int[] costTable = {
        5, 12, 20, 30, 40, 55, 70, 100
    };
    /**
     * Part of the hold kept back from cargo; reset sets it to 10.
     */
    public int reserve;
    private int entryCount;
    private byte[] entryData;
    /**
     * Scene grid, 16 columns by 14 rows, indexed row * 16 + column. Each cell holds a scene index;
     * 43 marks a cell that cannot be entered.
     */
    private byte[] grid;
    private int sceneCount;
    private short sceneX[];
    private short sceneY[];
    /**
     * Per scene, four (x, y) tile pairs giving where the boat appears when it enters that scene
     * moving up, right, down and left, in that order.
     */
    private byte sceneEntries[][];
    private int hazardSlots;
    /**
     * Number of hazard rectangles that hitHazard checks; slots past this count are ignored.
     */
    public int hazardCount;
    public byte[] hazardX;
    public byte[] hazardY;
    public byte[] hazardWidth;
    public byte[] hazardHeight;
    public byte[] hazardScene;
    public byte[] hazardEvent;
    /**
     * Indexed by event number (hazardEvent), not by hazard. A value of 1 turns that event's
     * hazards off.
     */
    public byte[] eventOff;
    private static int entrySize = 4;
    /**
     * Find arrays are static and sized by loadFinds. findX and findY are tile coordinates and
     * findOwner is the scene of each find. findParkIndex only considers finds whose findFlags
     * entry is 0.
     */
    public static byte[] entryFlags;
    public static byte[] findFlags;
    public static byte[] findTypes;
    public static byte[] findStates;
    public static byte[] findSizes;
    public static byte[] findX;
    public static byte[] findY;
    public static byte[] findOwner;
    private int findCount;
    public static int[] findTimers;
    public static int[] findFound;
    public BinImageBank sprites;
    private int templateCount;
    /**
     * 48 bytes per boat type: for each of 8 headings, the hull offset x/y, sail offset x/y and
     * wake offset x/y.
     */
    private byte[] templateData;
    /**
     * 5 shorts per boat type. getBoatShort reads fields 0..3: hp, hull, shot damage and hold
     * capacity.
     */
    private short[] templateValues;
    /**
     * Indexed by tile value 0..23; 1 means the tile blocks boats.
     */
    byte[] tileMask = {
        0, 1, 0, 1, 0, 1, 0, 1, 1, 0,
        0, 1, 0, 0, 0, 0, 0, 1, 1, 0,
        0, 1, 0, 0
    };
    /**
     * Animation frame that cycles 0, 1, 2.
     */
    private int frame;
    /**
     * Frames to wait before another arrival, explore or danger prompt may appear.
     */
    int promptCooldown;
    /**
     * Frame counter that cycles 0..63; its low bit decides the double diagonal step in
     * updateMovement.
     */
    private int tick;
    int cityIndex;
    int parkIndex;
    private int routePointCount;
    private int routeCount;
    /**
     * Start of each route in the point list; pathSteps gives the number of points in each route.
     */
    private int pathOffsets[];
    private byte pathSteps[];
    /**
     * Three bytes per route point; bytes 1 and 2 are the tile x and y.
     */
    private byte pathData[];
    public int boatCount;
    /**
     * Positions in pixels within the current scene; shifting right by 4 gives the tile.
     */
    public int[] boatPixelX;
    public int[] boatPixelY;
    private int[] boatSpeedX;
    private int[] boatSpeedY;
    private int[] boatDir;
    /**
     * Scene index each boat belongs to; it is compared with screen.cursor.scene.
     */
    private int[] boatSide;
    public int[] boatTypes;
    private int[] boatStartState;
    /**
     * Computer boats use 0 = waiting, 1 = following route and 5 = sunk; draw also shows state 3.
     * The player uses 0 = stopped, 6 = accelerating and 1 = cruising at the reached speed.
     */
    public int[] boatState;
    public short[] boatHpCur;
    public short[] boatHpMax;
    public short[] boatDmgCur;
    public short[] boatDmgMax;
    public short boatDamage[];
    public byte[] boatMapId;
    public byte boatPathIndex[];
    /**
     * Frames a state-0 boat still waits before it respawns at its route start.
     */
    public long boatWait[];
    /**
     * Battle opponents are the boat indices fightFirst .. fightFirst + fightCount - 1.
     */
    private int fightFirst;
    private int fightCount;
    /**
     * Opponent currently in firing range of the player, or -1.
     */
    private int targetIdx;
    /**
     * Battle phase: 0 fighting, 1 fade-in, 2 reward banner, 3 fade-out.
     */
    private int fightPhase;
    private boolean canRevive = false;
    private int bombX[];
    private int bombY[];
    /**
     * Number of shells in flight per fight slot; -1 means the slot has no shot out.
     */
    private int bombNum[];
    /**
     * Frames until the slot may fire again; fire is allowed only once this has gone below 0.
     */
    private int bombCooldown[];
    private int bombTick[];
    private int bombFlyTime[];
    private int bombHeight[];
    private int bombStartX[];
    private int bombStartY[];
    private int bombTargetX[];
    private int bombTargetY[];
    private int splashTick[];
    private byte splashOn[];
    /**
     * 1 while the boat in that fight slot is sinking or sunk. sinkTick drives its sink animation
     * up to 10.
     */
    private byte sinking[];
    private int sinkTick[];
    private int phaseTick = 0;
    // boat indices taking part in the fight; slot 0 is the player
    private StringBuffer fightBoats;
    /**
     * Ram countdown; -1 means idle. tick sets it to 32. While it is 20 or more the two boats are
     * frozen and the clash animation plays. At 19 the damage is applied.
     */
    private int clashTimer;
    private int clashA;
    private int clashB;
    private int rewardGold;

    public BattleField(MainScreen screen)
    {
        this.screen = screen;
        slotIds = new short[4];
        slotCounts = new short[4];
        fightBoats = new StringBuffer();
    }

    public final void loadMap(DataInputStream stream)
        throws IOException
    {
        sceneCount = stream.readShort();
        sceneX = new short[sceneCount];
        sceneY = new short[sceneCount];
        // Each scene record is x, y and then the 8 entry bytes described at sceneEntries.
        sceneEntries = new byte[sceneCount][8];
        for(int i = 0; i < sceneCount; i++)
        {
            sceneX[i] = stream.readShort();
            sceneY[i] = stream.readShort();
            stream.readFully(sceneEntries[i]);
        }

        // The grid follows the scene records in the stream as exactly 224 bytes, 16 by 14.
        grid = new byte[224];
        stream.readFully(grid);
        // There is one hazard slot per scene. hazardCount starts at 0, so hitHazard sees nothing
        // until it is raised.
        hazardSlots = sceneCount;
        hazardCount = 0;
        hazardX = new byte[hazardSlots];
        hazardY = new byte[hazardSlots];
        hazardWidth = new byte[hazardSlots];
        hazardHeight = new byte[hazardSlots];
        hazardScene = new byte[hazardSlots];
        hazardEvent = new byte[hazardSlots];
        eventOff = new byte[hazardSlots];
    }

    /**
     * Returns -1 for any cell outside the 16x14 grid, so off-map neighbours look the same as
     * missing ones.
     */
    private int tileAt(int i, int j)
    {
        if(i < 0 || i >= 16)
            return -1;
        if(j < 0 || j >= 14)
            return -1;
        else
            return grid[j * 16 + i];
    }

    /**
     * Looks up the scene next to the current one: 0 up, 1 right, 2 down, 3 left. Any other value
     * gives 0.
     */
    private int neighborTile(int i)
    {
        switch(i)
        {
        case 0:
            return tileAt(mapX, mapY - 1);

        case 1:
            return tileAt(mapX + 1, mapY);

        case 2:
            return tileAt(mapX, mapY + 1);

        case 3:
            return tileAt(mapX - 1, mapY);
        }
        return 0;
    }

    /**
     * New-game state. It needs loadEntries, loadFinds, loadMap and loadBoats to have allocated
     * their arrays first.
     */
    public final void reset()
    {
        int i = 0;
        capacity = 40;
        // Register 5 is the one that battle rewards are added to.
        ScriptVm.registers[5] = 1000;
        ScriptVm.registers[6] = 0;
        ScriptVm.registers[8] = 0;
        ScriptVm.registers[7] = 0;
        reserve = 10;
        entryFlags[0] = 1;
        // This also replaces the capacity set above with the type-0 template's capacity and sets
        // the player's hull to half.
        setBoatType(0, 0);
        bonusCapacity = boltHp = boostPower = boostSize = 0;
        for(i = 0; i < findCount; i++)
        {
            findFlags[i] = 0;
            findFound[i] = 0;
            findTimers[i] = 0;
        }

        for(i = 0; i < hazardSlots; i++)
            eventOff[i] = 0;

        for(i = 0; i < 4; i++)
        {
            slotIds[i] = 0;
            slotCounts[i] = 0;
        }

        for(i = 0; i < 5; i++)
            screen.flagValues[i] = 0;

        // Puts every computer boat back at its route start, in its start state, with full stats.
        resetBoats();
    }

    /**
     * Finds the first slot with this id. Returns 0 if there is none, or if the matching slot has
     * been emptied.
     */
    public final int getSlotCount(int slotId)
    {
        for(int i = 0; i < slotIds.length; i++)
            if(slotIds[i] == slotId)
                return slotCounts[i];

        return 0;
    }

    /**
     * Loads a boat's stats from template boatType. The player starts with half hull; for example,
     * max 30 gives 15. Only the player also takes the template's hold capacity.
     */
    public final void setBoatType(int idx, int boatType)
    {
        boatTypes[idx] = boatType;
        boatHpMax[idx] = getBoatShort(boatType, 0);
        boatHpCur[idx] = boatHpMax[idx];
        boatDmgMax[idx] = getBoatShort(boatType, 1);
        boatDamage[idx] = getBoatShort(boatType, 2);
        if(idx == 0)
        {
            capacity = getBoatShort(boatType, 3);
            boatDmgCur[idx] = (short)(boatDmgMax[idx] / 2);
        } else
        {
            boatDmgCur[idx] = boatDmgMax[idx];
        }
    }

    /**
     * Rebuilds the player's maxima as template plus upgrades. Hp is refilled to the new maximum,
     * but hull is only clamped down, never raised.
     */
    public final void updateStats()
    {
        boatHpMax[0] = (short)(getBoatShort(boatTypes[0], 0) + boltHp);
        boatHpCur[0] = boatHpMax[0];
        boatDmgMax[0] = (short)(getBoatShort(boatTypes[0], 1) + boostSize);
        if(boatDmgCur[0] > boatDmgMax[0])
            boatDmgCur[0] = boatDmgMax[0];
        boatDamage[0] = (short)(getBoatShort(boatTypes[0], 2) + boostPower);
        capacity = (short)(getBoatShort(boatTypes[0], 3) + bonusCapacity);
    }

    /**
     * The entry count is a signed byte, and the stream holds entrySize bytes per entry.
     */
    public final void loadEntries(DataInputStream stream)
        throws IOException
    {
        entryCount = stream.readByte();
        entryData = null;
        entryData = new byte[entryCount * entrySize];
        entryFlags = new byte[entryCount];
        stream.readFully(entryData);
    }

    /**
     * The stream holds the count and then three blocks of findCount bytes. findX, findY and
     * findOwner are only allocated here, not read.
     */
    public final void loadFinds(DataInputStream stream)
        throws IOException
    {
        findCount = stream.readByte();
        findFlags = new byte[findCount];
        findTimers = new int[findCount];
        findFound = new int[findCount];
        // Every find starts with findFound set to 1; reset later clears these to 0.
        for(int i = 0; i < findFound.length; i++)
            findFound[i] = 1;

        findTypes = new byte[findCount];
        findStates = new byte[findCount];
        findSizes = new byte[findCount];
        findX = new byte[findCount];
        findY = new byte[findCount];
        findOwner = new byte[findCount];
        stream.readFully(findTypes);
        stream.readFully(findStates);
        stream.readFully(findSizes);
    }

    public final boolean hasSlots()
    {
        for(int i = 0; i < slotIds.length; i++)
            if(slotCounts[i] > 0)
                return true;

        return false;
    }

    /**
     * First tries to stack onto a slot that already holds itemId, then tries the first slot with
     * count 0. Both need count <= freeCapacity. Example: capacity 40, reserve 10 and 25 in cargo
     * leave 5 free, so adding 6 fails and returns false.
     */
    public final boolean addSlotAmount(int itemId, int count)
    {
        for(int i = 0; i < slotIds.length; i++)
            if(slotIds[i] == itemId && count <= freeCapacity())
            {
                slotCounts[i] += count;
                return true;
            }

        for(int i = 0; i < slotIds.length; i++)
            if(slotCounts[i] == 0 && count <= freeCapacity())
            {
                slotIds[i] = (short)itemId;
                slotCounts[i] = (short)count;
                return true;
            }

        return false;
    }

    /**
     * Subtracts from the first slot with this id, with no floor at 0. The id stays in the slot, so
     * a later add stacks onto it again.
     */
    public final void removeSlotAmount(int itemId, int count)
    {
        for(int i = 0; i < slotIds.length; i++)
            if(slotIds[i] == itemId)
            {
                slotCounts[i] -= count;
                return;
            }

    }

    /**
     * Can go negative if the cargo exceeds capacity minus reserve, for example after capacity
     * drops.
     */
    public final int freeCapacity()
    {
        int i = 0;
        for(int j = 0; j < slotIds.length; j++)
            i += slotCounts[j];

        return capacity - i - reserve;
    }

    /**
     * Places the player at pixel (i, j) and stops it; the heading is not changed.
     */
    public final void initFleet(int i, int j, int k)
    {
        boatPixelX[0] = i;
        boatPixelY[0] = j;
        boatSpeedX[0] = 0;
        boatSpeedY[0] = 0;
        boatState[0] = 0;
    }

    public final void loadBoatData(DataInputStream stream)
        throws IOException
    {
        // The template count is a signed byte. The stream holds 48 layout bytes per type, then 5
        // shorts per type.
        templateCount = stream.readByte();
        templateData = null;
        templateData = new byte[templateCount * 8 * 6];
        stream.readFully(templateData);
        templateValues = new short[templateCount * 5];
        for(int i = 0; i < templateCount * 5; i++)
            templateValues[i] = stream.readShort();

    }

    /**
     * Index is templateIndex * 5 + fieldIndex; for example, type 2 field 1 reads entry 11. A
     * fieldIndex outside 0..3 returns 0.
     */
    public final short getBoatShort(int templateIndex, int fieldIndex)
    {
        if(templateIndex < 0 && templateIndex >= templateCount)
            return 0;
        if(fieldIndex < 0 || fieldIndex > 3)
            return 0;
        else
            return templateValues[templateIndex * 5 + fieldIndex];
    }

    /**
     * Offset is type * 48 + heading * 6 + field; for example, type 1, heading 3, field 4 reads
     * byte 70. A heading outside 0..7 or a field outside 0..5 returns 0.
     */
    private int getBoatByte(int templateIndex, int directionIndex, int fieldIndex)
    {
        if(templateIndex < 0 && templateIndex >= templateCount)
            return 0;
        if(directionIndex < 0 || directionIndex >= 8)
            return 0;
        if(fieldIndex < 0 || fieldIndex > 5)
            return 0;
        else
            return templateData[templateIndex * 8 * 6 + directionIndex * 6 + fieldIndex];
    }

    /**
     * Draws the map view. The player is always drawn; other boats are drawn only in the current
     * scene and in state 1 or 3.
     */
    public final void draw(Graphics g)
    {
        for(int i = 0; i < boatCount; i++)
        {
            if(i != 0 && (boatSide[i] != screen.cursor.scene || boatState[i] != 1 && boatState[i] != 3))
                continue;
            // A route whose first two points are the same tile never moves, so that boat is not
            // drawn while following it.
            if(boatState[i] == 1 && getPathX(boatMapId[i], 0) == getPathX(boatMapId[i], 1) && getPathY(boatMapId[i], 0) == getPathY(boatMapId[i], 1))
                continue;
            drawBoat(g, i, 0, 0);
        }

    }

    /**
     * Draws the wake, the hull and (for type 0) the sail. The heading is derived from the current
     * speed, so a stopped boat faces 6. offsetY shifts the sprites down while a boat sinks.
     */
    private void drawBoat(Graphics g, int idx, int unused, int offsetY)
    {
        int flip = -1;
        int wake = 0;
        boatDir[idx] = directionOf(boatSpeedX[idx], boatSpeedY[idx]);
        int x = screen.cursor.screenX(boatPixelX[idx]);
        int y = screen.cursor.screenY(boatPixelY[idx]) + offsetY;
        int type = boatTypes[idx];
        // wake chooses one of three blocks of 18 wake images. flip chooses how the block is drawn:
        // -1 plain, 0 mirrored with x negated, 1 flipped vertically with y negated, 2 centred with
        // both offsets negated.
        switch(boatDir[idx])
        {
        case 0:
            wake = 0;
            break;

        case 1:
            wake = 2;
            break;

        case 2:
            wake = 1;
            break;

        case 3:
            wake = 2;
            flip = 1;
            break;

        case 4:
            flip = 1;
            wake = 0;
            break;

        case 5:
            wake = 2;
            flip = 2;
            break;

        case 6:
            flip = 0;
            wake = 1;
            break;

        case 7:
            wake = 2;
            flip = 0;
            break;
        }
        int axis = axisOf(boatDir[idx]);
        int offX = getBoatByte(type, boatDir[idx], 0);
        int offY = getBoatByte(type, boatDir[idx], 1);
        int sailX = getBoatByte(type, boatDir[idx], 2);
        int sailY = getBoatByte(type, boatDir[idx], 3);
        int wakeX = getBoatByte(type, boatDir[idx], 4);
        int wakeY = getBoatByte(type, boatDir[idx], 5);
        // Each boat type owns 5 hull frames, and the sail frame sits 25 images after the hull
        // frame.
        int base = frameOf(boatDir[idx]) + type * 5;
        // Speed band is the mean of the absolute speed components, halved for type 0. Wake image =
        // 51 + wake * 18 + frame % 3 + speed * 3; for example, wake 2, frame 1, speed 2 gives 94.
        int speed = (Math.abs(boatSpeedX[idx]) + Math.abs(boatSpeedY[idx])) / 2;
        if(type == 0)
            speed >>= 1;
        if(speed >= 4 && wake == 1)
            wake = 0;
        switch(flip)
        {
        case -1:
            g.drawImage(sprites.getImage(51 + wake * 18 + frame % 3 + speed * 3), x + wakeX, y + wakeY, 3);
            break;

        case 0:
            MainCanvas.drawMirrored(sprites.getImage(51 + wake * 18 + frame % 3 + speed * 3), x - wakeX, y + wakeY, 3);
            break;

        case 1:
            MainCanvas.drawFlippedVertical(sprites.getImage(51 + wake * 18 + frame % 3 + speed * 3), x + wakeX, y - wakeY, 3);
            break;

        case 2:
            MainCanvas.drawSprite(sprites.getImage(51 + wake * 18 + frame % 3 + speed * 3), x - wakeX - sprites.currentImage.getWidth() / 2, y - wakeY - sprites.currentImage.getHeight() / 2, 7);
            break;
        }
        // Right-facing headings (1..3) measure the hull from the left of the anchor, as
        // getScreenCoord does. The others draw from the top-left with offsets added.
        if(axis == 0)
        {
            int bx = x;
            int by = y + offY;
            MainCanvas.drawSprite(sprites.getImage(base + 0), bx - sprites.getImage(base + 0).getWidth() - offX, by, 2);
            if(type == 0)
            {
                MainCanvas.drawSprite(sprites.getImage(base + 25), bx - sailX - sprites.currentImage.getWidth() - offX, by + sailY, 2);
                return;
            }
        } else
        {
            int bx = x + offX;
            int by = y + offY;
            g.drawImage(sprites.getImage(base + 0), bx, by, 20);
            if(type == 0)
                g.drawImage(sprites.getImage(base + 25), bx + sailX, by + sailY, 20);
        }
    }

    /**
     * Map-mode keys. The number keys 2/4/6/8 and their alternate codes set an orthogonal heading
     * and also try a one-pixel nudge. Keys 1/3/7/9 only set a diagonal heading. Key 5 stops the
     * boat.
     */
    public final void onKey(int i)
    {
        switch(i)
        {
        case -7:
            screen.startScreen.effects.play(4, false, false);
            return;

        case -6:
            screen.setMode(20);
            return;

        case -4:
        case 54:
        case 34835:
            boatState[0] = 6;
            moveDir = 2;
            stepBoat();
            return;

        case -3:
        case 52:
        case 34834:
            boatState[0] = 6;
            moveDir = 6;
            stepBoat();
            return;

        case -2:
        case 56:
        case 34833:
            boatState[0] = 6;
            moveDir = 4;
            stepBoat();
            return;

        case -1:
        case 50:
        case 34832:
            boatState[0] = 6;
            moveDir = 0;
            stepBoat();
            return;

        case 49:
            boatState[0] = 6;
            moveDir = 7;
            return;

        case 51:
            boatState[0] = 6;
            moveDir = 1;
            return;

        case 53:
            boatSpeedX[0] = 0;
            boatSpeedY[0] = 0;
            boatState[0] = 0;
            break;

        case 55:
            boatState[0] = 6;
            moveDir = 5;
            return;

        case 57:
            boatState[0] = 6;
            moveDir = 3;
            return;
        }
    }

    /**
     * Nudges a stopped boat one pixel in an orthogonal heading, so it can creep away from an
     * obstacle. For example, at pixel (100, 200) heading up, it tests tile column 6, row 10, two
     * rows ahead.
     */
    private void stepBoat()
    {
        if(boatSpeedX[0] != 0 || boatSpeedY[0] != 0)
            return;
        int j = moveDir;
        int i = boatPixelY[0] >> 4;
        int k = boatPixelX[0] >> 4;
        switch(j)
        {
        case 0:
            i -= 2;
            break;

        case 2:
            k += 2;
            break;

        case 4:
            i += 2;
            break;

        case 6:
            k -= 2;
            break;
        }
        int l;
        // The tile must be a known type 0..23 and not marked 1 in tileMask; anything else blocks.
        boolean flag = (l = screen.cursor.tileAt(k, i)) >= 0 && l <= 23 ? tileMask[l] != 1 : false;
        if(flag && hitHazard(k, i))
            flag = false;
        if(!flag)
            return;
        switch(moveDir)
        {
        case 0:
            boatPixelY[0]--;
            return;

        case 2:
            boatPixelX[0]++;
            return;

        case 4:
            boatPixelY[0]++;
            return;

        case 6:
            boatPixelX[0]--;
            return;
        }
    }

    /**
     * Tests tile (i, j) as a zero-size point against each active hazard. The first hit triggers
     * its script and counts as blocked.
     */
    private boolean hitHazard(int i, int j)
    {
        for(int k = 0; k < hazardCount; k++)
        {
            // Hazards in other scenes, and those whose event is marked off, are ignored. A hit runs
            // event script 5 + that event.
            if(hazardScene[k] == screen.cursor.scene && eventOff[hazardEvent[k]] != 1 && ShopScreen.intersects(i, j, 0, 0, hazardX[k], hazardY[k], hazardWidth[k], hazardHeight[k]))
            {
                screen.eventScript.enter(5 + hazardEvent[k]);
                return true;
            }
        }

        return false;
    }

    /**
     * Battle-mode check for boat i at pixel (j, k) moving by (l, i1). The tile under the point
     * must be passable. The boat's box then may not move up past top 10, down past bottom 300,
     * left past left 10, or right past right 240.
     */
    private boolean canMove(int i, int j, int k, int l, int i1)
    {
        int j1 = 0;
        int k1 = 0;
        int l1 = 0;
        int i2 = 0;
        if((j1 = screen.cursor.tileAt(j >> 4, k >> 4)) >= 0 && j1 <= 23)
        {
            if(tileMask[j1] == 1)
                return false;
            k1 = getScreenCoord(i, 4);
            l1 = getScreenCoord(i, 5);
            i2 = getScreenCoord(i, 2);
            int j2 = getScreenCoord(i, 3);
            if(l1 < 10 && i1 < 0)
                return false;
            if(l1 + j2 >= 300 && i1 > 0)
                return false;
            if(k1 < 10 && l < 0)
                return false;
            return k1 + i2 < 240 || l <= 0;
        } else
        {
            return false;
        }
    }

    /**
     * One map-mode frame. It moves the player, runs the computer boats in this scene, then raises
     * at most one prompt or scene change. Each prompt or scene change returns early.
     */
    public final void update()
    {
        frame++;
        tick++;
        if(tick >= 64)
            tick = 0;
        if(frame == 3)
            frame = 0;
        // The cooldown only runs down while no dialog is open. The marker and find checks below
        // can lower it a second time in the same frame.
        if(promptCooldown > 0 && !screen.dialogOpen)
            promptCooldown--;
        updateMovement();
        for(int i = 1; i < boatCount; i++)
        {
            if(boatSide[i] != screen.cursor.scene)
                continue;
            if(boatState[i] == 5)
                continue;
            switch(boatState[i])
            {
            // A waiting boat counts down boatWait and then respawns at its route start with full
            // hp and hull.
            case 0:
                if(boatWait[i] > 0L)
                {
                    boatWait[i]--;
                } else
                {
                    boatState[i] = 1;
                    boatPathIndex[i] = 0;
                    boatPixelX[i] = getPathX(boatMapId[i], 0) << 4;
                    boatPixelY[i] = getPathY(boatMapId[i], 0) << 4;
                    boatHpCur[i] = boatHpMax[i];
                    boatDmgCur[i] = boatDmgMax[i];
                }
                break;

            case 1:
            {
                // On the first moving frame the boat only turns toward point 1; it starts moving
                // on the next frame.
                if(boatPathIndex[i] == 0)
                {
                    boatPathIndex[i] = 1;
                    startPath(i, 0, 1);
                    break;
                }
                int k2 = getPathX(boatMapId[i], boatPathIndex[i]) << 4;
                int l2 = getPathY(boatMapId[i], boatPathIndex[i]) << 4;
                int i3 = boatPixelX[i];
                int j3 = boatPixelY[i];
                int k3 = i3 + boatSpeedX[i];
                int l3 = j3 + boatSpeedY[i];
                // A target coordinate is reached when it lies between this frame's start and end
                // positions. When both are reached, the boat snaps to the point and heads for the
                // next one. After the last point it waits 100 frames in state 0.
                if(inRange(k2, boatPixelX[i], k3) && inRange(l2, boatPixelY[i], l3))
                {
                    boatPixelX[i] = k2;
                    boatPixelY[i] = l2;
                    byte l6 = pathSteps[boatMapId[i]];
                    if(boatPathIndex[i] < l6 - 1)
                    {
                        startPath(i, boatPathIndex[i], boatPathIndex[i] + 1);
                        boatPathIndex[i]++;
                    } else
                    {
                        boatWait[i] = 100L;
                        boatState[i] = 0;
                    }
                } else
                if(inRange(k2, boatPixelX[i], k3))
                {
                    boatPixelX[i] = k2;
                    boatPixelY[i] = l3;
                    setBoatDirection(i, boatPixelX[i], boatPixelY[i], k2, l2);
                } else
                if(inRange(l2, boatPixelY[i], l3))
                {
                    boatPixelX[i] = k3;
                    boatPixelY[i] = l2;
                    setBoatDirection(i, boatPixelX[i], boatPixelY[i], k2, l2);
                } else
                {
                    boatPixelX[i] = k3;
                    boatPixelY[i] = l3;
                }
                break;
            }
            }
        }

        // Over a city marker, once the cooldown has run out and the event script has finished, the
        // boat stops and a dock prompt with the city name appears. The 50-frame cooldown keeps the
        // prompt from reappearing at once.
        if(screen.cityPanel.findMarkerTarget() >= 0)
        {
            cityIndex = screen.cityPanel.findMarkerTarget();
            if(promptCooldown <= 0 && screen.eventScript.finished)
            {
                boatSpeedX[0] = 0;
                boatSpeedY[0] = 0;
                screen.dialogStep = 0;
                promptCooldown = 50;
                screen.showPrompt((new StringBuffer()).append("到达").append(screen.cityNames.get(cityIndex)).toString(), "要靠港么？");
                screen.dialogPhase = 2;
                return;
            }
            if(!screen.dialogOpen)
                promptCooldown--;
        }
        // A find within range gives an explore prompt (dialog step 9). Unlike the city prompt,
        // this one does not wait for the event script.
        if(findParkIndex() >= 0)
        {
            parkIndex = findParkIndex();
            if(promptCooldown <= 0)
            {
                boatSpeedX[0] = 0;
                boatSpeedY[0] = 0;
                screen.dialogStep = 9;
                screen.showPrompt("发现村落", "要探索么？");
                screen.dialogPhase = 2;
                promptCooldown = 50;
                return;
            }
            promptCooldown--;
        }
        int i1;
        // Near the top edge the boat leaves for the scene above. If that cell is 43 or off the
        // grid and the cooldown is over, a danger prompt appears and the boat backs off. While the
        // cooldown runs, a blocked edge does nothing.
        if(boatPixelY[0] < 14)
        {
            i1 = neighborTile(0);
            if((i1 == 43 || i1 < 0) && promptCooldown <= 0)
            {
                screen.dialogStep = 1;
                screen.showPrompt("前面的海域太危险", "还是返回吧");
                screen.dialogPhase = 1;
                stopMove();
                return;
            }
            if(i1 >= 0 && i1 != 43)
            {
                // Entry tiles are shifted left by 4 to give pixels in the new scene.
                boatPixelX[0] = sceneEntries[i1][0] << 4;
                boatPixelY[0] = sceneEntries[i1][1] << 4;
                mapY--;
                screen.cursor.moveTo(i1, boatPixelX[0], boatPixelY[0]);
                return;
            }
        }
        // 498 is 14 pixels inside the 512-pixel scene width (32 tiles of 16), mirroring the check
        // against 14 at the near edges.
        if(boatPixelY[0] > 498)
        {
            i1 = neighborTile(2);
            if((i1 == 43 || i1 < 0) && promptCooldown <= 0)
            {
                if(promptCooldown <= 0)
                {
                    screen.dialogStep = 1;
                    screen.showPrompt("前面的海域太危险", "还是返回吧");
                    screen.dialogPhase = 1;
                    stopMove();
                    return;
                }
            }
            if(i1 >= 0 && i1 != 43)
            {
                boatPixelX[0] = sceneEntries[i1][4] << 4;
                boatPixelY[0] = sceneEntries[i1][5] << 4;
                mapY++;
                screen.cursor.moveTo(i1, boatPixelX[0], boatPixelY[0]);
                return;
            }
        }
        if(boatPixelX[0] < 14)
        {
            i1 = neighborTile(3);
            if((i1 == 43 || i1 < 0) && promptCooldown <= 0)
            {
                screen.dialogStep = 1;
                screen.showPrompt("前面的海域太危险", "还是返回吧");
                screen.dialogPhase = 1;
                stopMove();
                return;
            }
            if(i1 >= 0 && i1 != 43)
            {
                boatPixelX[0] = sceneEntries[i1][6] << 4;
                boatPixelY[0] = sceneEntries[i1][7] << 4;
                mapX--;
                screen.cursor.moveTo(i1, boatPixelX[0], boatPixelY[0]);
                return;
            }
        }
        if(boatPixelX[0] > 498)
        {
            i1 = neighborTile(1);
            if((i1 == 43 || i1 < 0) && promptCooldown <= 0)
            {
                screen.dialogStep = 1;
                screen.showPrompt("前面的海域太危险", "还是返回吧");
                screen.dialogPhase = 1;
                stopMove();
                return;
            }
            if(i1 >= 0 && i1 != 43)
            {
                boatPixelX[0] = sceneEntries[i1][2] << 4;
                boatPixelY[0] = sceneEntries[i1][3] << 4;
                mapX++;
                screen.cursor.moveTo(i1, boatPixelX[0], boatPixelY[0]);
            }
        }
    }

    /**
     * Applies the player's heading: state 6 accelerates by moveStep toward moveRange on the
     * heading axis and damps the cross axis to 0, then switches to state 1 at top speed. State 1
     * keeps the current speed. The boat then moves and undoes the move if it hits a blocked tile
     * or a hazard.
     */
    private void updateMovement()
    {
        switch(boatState[0])
        {
        case 0:
            boatSpeedX[0] = 0;
            boatSpeedY[0] = 0;
            break;

        case 6:
            switch(moveDir)
            {
            case 0:
                boatSpeedY[0] -= moveStep;
                if(boatSpeedY[0] <= -moveRange[0])
                {
                    boatState[0] = 1;
                    boatSpeedY[0] = -moveRange[0];
                }
                if(boatSpeedX[0] > 0)
                {
                    boatSpeedX[0] -= moveStep;
                    if(boatSpeedX[0] < 0)
                        boatSpeedX[0] = 0;
                } else
                {
                    boatSpeedX[0] += moveStep;
                    if(boatSpeedX[0] > 0)
                        boatSpeedX[0] = 0;
                }
                break;

            // Diagonal headings cap each component at half the top speed: with range 4, that is 2
            // on each axis.
            case 1:
                boatSpeedX[0] += moveStep;
                boatSpeedY[0] -= moveStep;
                if(boatSpeedX[0] >= moveRange[0] / 2)
                    boatSpeedX[0] = moveRange[0] / 2;
                if(boatSpeedY[0] <= -moveRange[0] / 2)
                    boatSpeedY[0] = -moveRange[0] / 2;
                if(boatSpeedX[0] == moveRange[0] / 2 && boatSpeedY[0] == -moveRange[0] / 2)
                    boatState[0] = 1;
                break;

            case 2:
                boatSpeedX[0] += moveStep;
                if(boatSpeedX[0] >= moveRange[0])
                {
                    boatState[0] = 1;
                    boatSpeedX[0] = moveRange[0];
                }
                if(boatSpeedY[0] > 0)
                {
                    boatSpeedY[0] -= moveStep;
                    if(boatSpeedY[0] < 0)
                        boatSpeedY[0] = 0;
                } else
                {
                    boatSpeedY[0] += moveStep;
                    if(boatSpeedY[0] > 0)
                        boatSpeedY[0] = 0;
                }
                break;

            case 3:
                boatSpeedX[0] += moveStep;
                boatSpeedY[0] += moveStep;
                if(boatSpeedX[0] >= moveRange[0] / 2)
                    boatSpeedX[0] = moveRange[0] / 2;
                if(boatSpeedY[0] >= moveRange[0] / 2)
                    boatSpeedY[0] = moveRange[0] / 2;
                if(boatSpeedX[0] == moveRange[0] / 2 && boatSpeedY[0] == moveRange[0] / 2)
                    boatState[0] = 1;
                break;

            case 4:
                boatSpeedY[0] += moveStep;
                if(boatSpeedY[0] >= moveRange[0])
                {
                    boatState[0] = 1;
                    boatSpeedY[0] = moveRange[0];
                }
                if(boatSpeedX[0] > 0)
                {
                    boatSpeedX[0] -= moveStep;
                    if(boatSpeedX[0] < 0)
                        boatSpeedX[0] = 0;
                } else
                {
                    boatSpeedX[0] += moveStep;
                    if(boatSpeedX[0] > 0)
                        boatSpeedX[0] = 0;
                }
                break;

            case 5:
                boatSpeedX[0] -= moveStep;
                boatSpeedY[0] += moveStep;
                if(boatSpeedX[0] <= -moveRange[0] / 2)
                    boatSpeedX[0] = -moveRange[0] / 2;
                if(boatSpeedY[0] >= moveRange[0] / 2)
                    boatSpeedY[0] = moveRange[0] / 2;
                if(boatSpeedX[0] == -moveRange[0] / 2 && boatSpeedY[0] == moveRange[0] / 2)
                    boatState[0] = 1;
                break;

            case 6:
                boatSpeedX[0] -= moveStep;
                if(boatSpeedX[0] <= -moveRange[0])
                {
                    boatState[0] = 1;
                    boatSpeedX[0] = -moveRange[0];
                }
                if(boatSpeedY[0] > 0)
                {
                    boatSpeedY[0] -= moveStep;
                    if(boatSpeedY[0] < 0)
                        boatSpeedY[0] = 0;
                } else
                {
                    boatSpeedY[0] += moveStep;
                    if(boatSpeedY[0] > 0)
                        boatSpeedY[0] = 0;
                }
                break;

            case 7:
                boatSpeedX[0] -= moveStep;
                boatSpeedY[0] -= moveStep;
                if(boatSpeedX[0] <= -moveRange[0] / 2)
                    boatSpeedX[0] = -moveRange[0] / 2;
                if(boatSpeedY[0] <= -moveRange[0] / 2)
                    boatSpeedY[0] = -moveRange[0] / 2;
                if(boatSpeedX[0] == -moveRange[0] / 2 && boatSpeedY[0] == -moveRange[0] / 2)
                    boatState[0] = 1;
                break;
            }
            break;
        }
        // a badly damaged boat can only crawl
        if(boatDmgCur[0] < boatDmgMax[0] / 3)
        {
            if(boatSpeedX[0] > 2)
                boatSpeedX[0] = 2;
            if(boatSpeedY[0] > 2)
                boatSpeedY[0] = 2;
            if(boatSpeedX[0] < -2)
                boatSpeedX[0] = -2;
            if(boatSpeedY[0] < -2)
                boatSpeedY[0] = -2;
        }
        // Outside battle mode, diagonal headings move twice as far on odd ticks. With components
        // of 2 this averages 3 pixels per frame on each axis, against 4 for straight headings.
        if(screen.mode != 64)
        {
            if((moveDir & 1) == 1 && (tick & 1) == 1)
            {
                boatPixelX[0] += 2 * boatSpeedX[0];
                boatPixelY[0] += 2 * boatSpeedY[0];
            } else
            {
                boatPixelX[0] += boatSpeedX[0];
                boatPixelY[0] += boatSpeedY[0];
            }
            int i = boatPixelY[0] >> 4;
            int j = boatPixelX[0] >> 4;
            int k;
            boolean passable = false;
            if((k = screen.cursor.tileAt(j, i)) >= 0 && k <= 23)
            {
                passable = tileMask[k] != 1;
                if(passable && hitHazard(j, i))
                    passable = false;
            }
            // The undo must subtract exactly what was added, so it repeats the same tick and
            // heading test.
            if(!passable)
                if((moveDir & 1) == 1 && (tick & 1) == 1)
                {
                    boatPixelX[0] -= 2 * boatSpeedX[0];
                    boatPixelY[0] -= 2 * boatSpeedY[0];
                } else
                {
                    boatPixelX[0] -= boatSpeedX[0];
                    boatPixelY[0] -= boatSpeedY[0];
                }
        } else
        {
            boatPixelX[0] += boatSpeedX[0] / 2;
            boatPixelY[0] += boatSpeedY[0] / 2;
            if(!canMove(0, boatPixelX[0], boatPixelY[0], boatSpeedX[0] / 2, boatSpeedY[0] / 2))
            {
                boatPixelX[0] -= boatSpeedX[0] / 2;
                boatPixelY[0] -= boatSpeedY[0] / 2;
            }
        }
    }

    public final void retreat()
    {
        screen.startScreen.effects.play(1, false, false);
        stopMove();
    }

    /**
     * Backs the boat off by two frames of motion, stops it, and clears the heading. boatState is
     * left as it is.
     */
    public final void stopMove()
    {
        boatPixelX[0] -= 2 * boatSpeedX[0];
        boatPixelY[0] -= 2 * boatSpeedY[0];
        boatSpeedX[0] = 0;
        boatSpeedY[0] = 0;
        moveDir = -1;
    }

    /**
     * Player position in tiles across the whole map: scene column * 32 plus the tile column. For
     * example, mapX 3 and pixel 200 give 96 + 12 = 108.
     */
    public final int worldX()
    {
        int x = (mapX << 5) + (boatPixelX[0] >> 4);
        return x;
    }

    public final int worldY()
    {
        int y = (mapY << 5) + (boatPixelY[0] >> 4);
        return y;
    }

    /**
     * Maps the signs of (dpx, dpy) to a heading, with y growing downward. (0, 0) gives 6.
     */
    private static int directionOf(int dpx, int dpy)
    {
        if(dpx > 0)
        {
            if(dpy > 0)
                return 3;
            return dpy != 0 ? 1 : 2;
        }
        if(dpx == 0)
        {
            if(dpy > 0)
                return 4;
            return dpy != 0 ? 0 : 6;
        }
        if(dpy > 0)
            return 5;
        return dpy != 0 ? 7 : 6;
    }

    /**
     * Hull frame for a heading. Mirror pairs share a frame (1/7, 2/6, 3/5); 0 and 4 have their
     * own.
     */
    private static int frameOf(int dir)
    {
        switch(dir)
        {
        case 0:
            return 0;

        case 1:
        case 7:
            return 1;

        case 2:
        case 6:
            return 3;

        case 3:
        case 5:
            return 2;

        case 4:
            return 4;
        }
        return 0;
    }

    /**
     * Returns 0 for right-facing headings 1..3, which are drawn mirrored, and -1 for all others.
     */
    private static int axisOf(int dir)
    {
        switch(dir)
        {
        case 1:
        case 2:
        case 3:
            return 0;
        }
        return -1;
    }

    /**
     * The stream holds route and point counts, a short offset per route, a step count per route,
     * then 3 bytes per point.
     */
    public final void loadPaths(DataInputStream stream)
        throws IOException
    {
        routeCount = stream.readShort();
        routePointCount = stream.readShort();
        pathOffsets = new int[routeCount];
        pathSteps = new byte[routeCount];
        pathData = new byte[3 * routePointCount];
        for(int i = 0; i < routeCount; i++)
            pathOffsets[i] = stream.readShort();

        stream.readFully(pathSteps);
        stream.readFully(pathData);
    }

    /**
     * Tile x of a route point, or -1 when stepIdx is past the end of the route.
     */
    public final int getPathX(int mapIdx, int stepIdx)
    {
        int i = pathIndex(mapIdx, stepIdx);
        if(i >= 0)
            return pathData[i * 3 + 1];
        else
            return -1;
    }

    public final int getPathY(int mapIdx, int stepIdx)
    {
        int i = pathIndex(mapIdx, stepIdx);
        if(i >= 0)
            return pathData[i * 3 + 2];
        else
            return -1;
    }

    private int pathIndex(int i, int j)
    {
        int k = -1;
        if(j < pathSteps[i])
            k = pathOffsets[i] + j;
        return k;
    }

    /**
     * Each boat record is 10 bytes. The 5 header bytes are scene, route, start state, speed and
     * type. For every boat except the player, hp, hull and damage then override the template
     * values. The player skips those 5 bytes.
     */
    public final void loadBoats(DataInputStream stream)
        throws IOException
    {
        boatCount = stream.readShort();
        boatPixelX = new int[boatCount];
        boatPixelY = new int[boatCount];
        boatSide = new int[boatCount];
        boatSpeedX = new int[boatCount];
        boatSpeedY = new int[boatCount];
        boatMapId = new byte[boatCount];
        boatPathIndex = new byte[boatCount];
        boatDir = new int[boatCount];
        moveRange = new int[boatCount];
        boatTypes = new int[boatCount];
        boatState = new int[boatCount];
        boatStartState = new int[boatCount];
        boatHpCur = new short[boatCount];
        boatHpMax = new short[boatCount];
        boatDmgCur = new short[boatCount];
        boatDmgMax = new short[boatCount];
        boatWait = new long[boatCount];
        boatDamage = new short[boatCount];
        for(int i = 0; i < boatCount; i++)
        {
            boatSide[i] = stream.readByte();
            boatMapId[i] = stream.readByte();
            boatStartState[i] = stream.readByte();
            boatState[i] = boatStartState[i];
            moveRange[i] = stream.readByte();
            // Applied on every pass, so the player's speed is always 4, whatever its record holds.
            moveRange[0] = 4;
            boatTypes[i] = stream.readByte();
            setBoatType(i, boatTypes[i]);
            if(i != 0)
            {
                boatHpMax[i] = stream.readShort();
                boatDmgMax[i] = stream.readShort();
                boatDmgCur[i] = boatDmgMax[i];
                boatHpCur[i] = boatHpMax[i];
                boatDamage[i] = stream.readByte();
            } else
            {
                stream.skip(5L);
            }
            boatWait[i] = 0L;
        }

    }

    private void resetBoats()
    {
        for(int i = 1; i < boatCount; i++)
        {
            boatHpCur[i] = boatHpMax[i];
            boatDmgCur[i] = boatDmgMax[i];
            boatState[i] = boatStartState[i];
            boatPathIndex[i] = 0;
            boatPixelX[i] = getPathX(boatMapId[i], 0) << 4;
            boatPixelY[i] = getPathY(boatMapId[i], 0) << 4;
        }

    }

    private void startPath(int shipIdx, int fromStep, int toStep)
    {
        setBoatDirection(shipIdx, getPathX(boatMapId[shipIdx], fromStep) << 4, getPathY(boatMapId[shipIdx], fromStep) << 4, getPathX(boatMapId[shipIdx], toStep) << 4, getPathY(boatMapId[shipIdx], toStep) << 4);
    }

    /**
     * Sets the speed from the heading between two points. Straight headings use the full range;
     * diagonals use half on each axis with integer division, so a range of 3 gives 1 per axis.
     */
    private void setBoatDirection(int idx, int x1, int y1, int x2, int y2)
    {
        boatDir[idx] = directionOf(x2 - x1, y2 - y1);
        switch(boatDir[idx])
        {
        case 0:
            boatSpeedX[idx] = 0;
            boatSpeedY[idx] = -moveRange[idx];
            break;

        case 1:
            boatSpeedX[idx] = moveRange[idx] / 2;
            boatSpeedY[idx] = -moveRange[idx] / 2;
            break;

        case 2:
            boatSpeedX[idx] = moveRange[idx];
            boatSpeedY[idx] = 0;
            break;

        case 3:
            boatSpeedX[idx] = moveRange[idx] / 2;
            boatSpeedY[idx] = moveRange[idx] / 2;
            break;

        case 4:
            boatSpeedX[idx] = 0;
            boatSpeedY[idx] = moveRange[idx];
            break;

        case 5:
            boatSpeedX[idx] = -moveRange[idx] / 2;
            boatSpeedY[idx] = moveRange[idx] / 2;
            break;

        case 6:
            boatSpeedX[idx] = -moveRange[idx];
            boatSpeedY[idx] = 0;
            break;

        case 7:
            boatSpeedX[idx] = -moveRange[idx] / 2;
            boatSpeedY[idx] = -moveRange[idx] / 2;
            break;
        }
    }

    /**
     * True when i lies between j and k inclusive, in either order. For example, inRange(3000,
     * 4900, 2500) holds.
     */
    private static boolean inRange(int i, int j, int k)
    {
        int l = j <= k ? j : k;
        int i1 = k <= j ? j : k;
        if(i < l)
            return false;
        if(i > i1)
            return false;
        return true;
    }

    /**
     * Starts a battle against boats first .. first + count - 1. Slot 0 of every effect array
     * belongs to the player. It switches to mode 64 and the fade-in phase. mode 0 disables revival
     * if the player sinks.
     */
    public final void setMove(int first, int count, int mode)
    {
        fightFirst = first;
        fightCount = count;
        targetIdx = -1;
        fightBoats.delete(0, fightBoats.length());
        fightBoats.append('\0');
        for(int k1 = first; k1 < first + count; k1++)
            fightBoats.append((char)k1);

        int n = fightCount + 1;
        bombX = null;
        bombX = new int[n];
        bombY = null;
        bombY = new int[n];
        bombNum = null;
        bombNum = new int[n];
        bombTick = null;
        bombTick = new int[n];
        bombCooldown = null;
        bombCooldown = new int[n];
        bombFlyTime = null;
        bombFlyTime = new int[n];
        bombHeight = null;
        bombHeight = new int[n];
        bombStartX = null;
        bombStartX = new int[n];
        bombStartY = null;
        bombStartY = new int[n];
        bombTargetX = null;
        bombTargetX = new int[n];
        bombTargetY = null;
        bombTargetY = new int[n];
        splashOn = null;
        splashOn = new byte[n];
        splashTick = null;
        splashTick = new int[n];
        sinking = null;
        sinking = new byte[n];
        sinkTick = null;
        sinkTick = new int[n];
        // Shells start as none in flight (-1), and the cooldown of 0 drops below 0 on the first
        // tick, so firing is allowed at once.
        for(int j1 = 0; j1 < n; j1++)
        {
            bombTick[j1] = 0;
            bombCooldown[j1] = 0;
            splashTick[j1] = 0;
            bombNum[j1] = -1;
            splashOn[j1] = 0;
        }

        clearTarget();
        screen.setMode(64);
        setWait(1);
        MainCanvas.playOnce(screen.startScreen.soundThree);
        if(mode == 0)
            canRevive = false;
        else
            canRevive = true;
    }

    private void setWait(int i)
    {
        fightPhase = i;
        phaseTick = 0;
    }

    /**
     * Small bar above an enemy: a black 18x6 box with a white frame, filled 13 * value / max
     * pixels wide. For example, 20 of 40 fills 6.
     */
    private void drawBar(Graphics g, int i, int j, int k, int l, int i1, int j1, int k1)
    {
        int l1 = barWidth(13, i1, j1);
        if(l1 < 0)
            return;
        g.setColor(0);
        g.fillRect(i, j, 18, 6);
        g.setColor(0xffffff);
        g.drawRect(i, j, 16, 5);
        g.setColor(k1);
        g.fillRect(i + 2, j + 2, l1, 2);
    }

    /**
     * Fills a k-wide scale in proportion j1 / i1, starting at (i, j). For example, 10 of 30 on a
     * scale of 46 gives 15.
     */
    public final void fillBar(Graphics g, int i, int j, int k, int l, int i1, int j1, int k1)
    {
        int l1 = barWidth(k, i1, j1);
        if(l1 < 0)
        {
            return;
        } else
        {
            g.setColor(k1);
            g.fillRect(i, j, l1, l);
            return;
        }
    }

    /**
     * Returns -1, which makes both bar methods skip drawing, when max is 0 or below or the value
     * is negative.
     */
    private static int barWidth(int i, int j, int k)
    {
        if(j <= 0)
            return -1;
        if(k < 0)
        {
            return -1;
        } else
        {
            int l = i * k / j;
            return l;
        }
    }

    /**
     * Draws the battle screen: the panel and player numbers, each boat (sinking ones clipped),
     * enemy bars, the target marker, shells, the clash effect and the phase overlays. It also
     * moves phase 2 on to phase 3.
     */
    public final void drawHud(Graphics g)
    {
        screen.cursor.draw(g);
        g.drawImage(sprites.getImage(45), 120, 320, 33);
        screen.drawNumber((new StringBuffer()).append(boatDmgCur[0]).append("").toString(), 36, 312, 4, 6, 0);
        screen.drawNumber((new StringBuffer()).append(boatHpCur[0]).append("").toString(), 190, 312, 4, 6, 0);
        // These bars fill the missing amount (max - current) in black. The hp bar is right-aligned
        // at 186; for example, max 50 and current 30 give width 18 starting at x 168.
        fillBar(g, 54, 312, 46, 4, boatDmgMax[0], boatDmgMax[0] - boatDmgCur[0], 0);
        fillBar(g, 186 - barWidth(46, boatHpMax[0], boatHpMax[0] - boatHpCur[0]), 312, 46, 4, boatHpMax[0], boatHpMax[0] - boatHpCur[0], 0);
        if(boatState[0] == 6)
        {
            // While accelerating, the icon switches images every two ticks.
            if((phaseTick & 3) < 2)
                g.drawImage(sprites.getImage(37), 120, 320, 33);
            else
                g.drawImage(sprites.getImage(36), 120, 320, 33);
        } else
        {
            g.drawImage(sprites.getImage(36), 120, 320, 33);
        }
        for(int i = 0; i < fightBoats.length(); i++)
        {
            char c = fightBoats.charAt(i);
            int j = getScreenCoord(c, 4);
            int k = getScreenCoord(c, 5);
            int i1 = 0;
            if(sinking[indexOfId(c)] != 1)
            {
                drawBoat(g, c, 0, 0);
            } else
            if(sinkTick[indexOfId(c)] < 10)
            {
                int l1 = getScreenCoord(c, 3);
                int j2 = getScreenCoord(c, 2);
                // The sinking hull slides down behind a clip rectangle that shrinks from the
                // bottom. For example, height 20 at sinkTick 6 gives an offset of 10 + 3 * 20 / 10
                // = 16. From sinkTick 10 on the boat is no longer drawn.
                i1 = (l1 >> 1) + (sinkTick[indexOfId(c)] >> 1) * l1 / 10;
                g.setClip(j, k + i1, j2, l1 - i1);
                drawBoat(g, c, 0, i1);
                g.setClip(0, 0, 240, 320);
            }
            int k1 = getScreenCoord(c, 0);
            if(sinking[indexOfId(c)] != 1 && c != 0)
            {
                drawBar(g, k1 - 9, (k + i1) - 12, 18, 6, boatDmgMax[c], boatDmgCur[c], 0x7eff00);
                drawBar(g, k1 - 9, (k + i1) - 6, 18, 6, boatHpMax[c], boatHpCur[c], 0xfff000);
            }
        }

        if(targetIdx >= 0)
        {
            int l = getScreenCoord(targetIdx, 0);
            int i2 = getScreenCoord(targetIdx, 1);
            g.drawImage(sprites.getImage(30), l, i2, 3);
        }
        drawEffectsLayer(g);
        if(fightPhase == 2)
        {
            if(phaseTick >= 32)
            {
                setWait(3);
                MainCanvas.playOnce(screen.startScreen.soundFour);
                return;
            }
            screen.drawFrame(g, 0, 140, 240, 56);
            g.setColor(0);
            g.drawString((new StringBuffer()).append("缴获金币").append(rewardGold).toString(), 120, 159, 17);
        }
        // The fades show black for 4 ticks, then cover a 8x11 grid of 32-pixel cells with image 38
        // + step. step = phaseTick / 4 - 1, capped at 3; for example, phaseTick 9 gives image 39.
        if(fightPhase == 1 || fightPhase == 3)
        {
            if(phaseTick < 4)
            {
                MainCanvas.fillScreen(0);
                return;
            }
            int k2;
            if((k2 = (phaseTick >> 2) - 1) > 3)
                k2 = 3;
            for(int i3 = 0; i3 < 11; i3++)
            {
                for(int j3 = 0; j3 < 8; j3++)
                    g.drawImage(sprites.getImage(k2 + 38), j3 << 5, i3 << 5, 20);

            }

        }
    }

    /**
     * Draws each slot's shells, spread diagonally 3 pixels apart around the shell point, plus a
     * muzzle image for its first 3 ticks and a 12-tick splash. It then advances the ram countdown,
     * so the clash timing follows the draw rate.
     */
    private void drawEffectsLayer(Graphics g)
    {
        for(int i = 0; i < fightCount + 1; i++)
        {
            if(bombNum[i] > 0)
            {
                for(int j = 0; j < bombNum[i]; j++)
                    g.drawImage(sprites.getImage(32), bombX[i] + (j - (bombNum[i] >> 1)) * 3, bombY[i] + (j - (bombNum[i] >> 1)) * 3, 3);

                if(bombTick[i] < 3)
                    g.drawImage(sprites.getImage(42 + bombTick[i]), bombStartX[i], bombStartY[i], 3);
            }
            if(splashOn[i] != 0 && splashTick[i] < 12)
            {
                int k = getScreenCoord(fightBoats.charAt(i), 0);
                int l = getScreenCoord(fightBoats.charAt(i), 1);
                g.drawImage(sprites.getImage(48 + (splashTick[i] >> 1) % 3), k, l, 36);
            }
        }

        if(clashTimer < 0)
        {
            clearTarget();
            return;
        }
        clashTimer--;
        if(clashTimer - 20 >= 0)
        {
            // Clash animation frame: (timer - 20) / 2 wrapped past 3, then reversed as 2 - n. It
            // is drawn midway between the two boats.
            int i1 = clashTimer - 20 >> 1;
            if(i1 >= 3)
                i1 -= 3;
            int j1 = 2 - i1;
            if(j1 < 0)
                j1 = 0;
            int l1 = (getScreenCoord(clashA, 0) + getScreenCoord(clashB, 0)) / 2;
            int j2 = (getScreenCoord(clashA, 1) + getScreenCoord(clashB, 1)) / 2;
            screen.cityPanel.drawFrame(j1 + 2, l1 - 15, j2 - 15);
            return;
        }
        // ramming: both boats lose a fifth of the other's hull
        if(clashTimer - 20 + 1 == 0 && clashA >= 0 && clashB >= 0)
        {
            // The hull of clashA before the hit is kept so clashB's loss uses it. Example: A has
            // 30 and B has 12, so A loses 2 and B loses 6. If A sinks, B takes no damage.
            short k1 = boatDmgCur[clashA];
            int k2 = boatDmgCur[clashB] / 5;
            if(k2 < 1)
                k2 = 1;
            boatDmgCur[clashA] -= k2;
            if(boatDmgCur[clashA] <= 0)
            {
                sinkBoat(clashA);
                return;
            }
            k2 = k1 / 5;
            if(k2 < 1)
                k2 = 1;
            boatDmgCur[clashB] -= k2;
            if(boatDmgCur[clashB] <= 0)
                sinkBoat(clashB);
        }
    }

    /**
     * One battle step. Phase 0 moves boats and shells, resolves hits, steers enemies and picks the
     * target. Phases 1 and 3 add another phaseTick step each, so their 20-tick limit passes in
     * about 10 calls.
     */
    public final void tick()
    {
        phaseTick++;
        switch(fightPhase)
        {
        case 0:
            frame++;
            if(frame == 3)
                frame = 0;
            // A boat in a running ram cannot move.
            if(!isTargeted(0))
                updateMovement();
            for(int i = 0; i < fightCount + 1; i++)
            {
                if(bombNum[i] >= 0)
                {
                    if(bombFlyTime[i] != 0)
                    {
                        // Shell x advances by a fixed step, and y is set to its straight-line
                        // value. The arc is then lifted by (height - (4t - height)^2 / 30) * 7 /
                        // 10. For example, height 20 at t 5 is lifted by 14. A zero flight time
                        // skips the line step and avoids a division by zero.
                        bombX[i] += (bombTargetX[i] - bombStartX[i]) / bombFlyTime[i];
                        bombY[i] = bombStartY[i] + bombTick[i] * (bombTargetY[i] - bombStartY[i]) / bombFlyTime[i];
                    }
                    bombY[i] -= ((bombHeight[i] - (4 * bombTick[i] - bombHeight[i]) * (4 * bombTick[i] - bombHeight[i]) / 30) * 7) / 10;
                    bombTick[i]++;
                    // On landing, the first boat that any shell of the spread overlaps takes the
                    // shooter's boatDamage from its hp.
                    if(bombTick[i] >= bombFlyTime[i])
                    {
                        char c = fightBoats.charAt(i);
                        int k1 = findTargetAt(c);
                        if(k1 >= 0)
                        {
                            int j2 = indexOfId(k1);
                            splashOn[j2] = 1;
                            splashTick[j2] = 0;
                            boatHpCur[k1] -= boatDamage[c];
                            if(boatHpCur[k1] <= 0)
                            {
                                boatHpCur[k1] = 0;
                                boatWait[k1] = 100L;
                                boatState[k1] = 5;
                                sinking[j2] = 1;
                                sinkTick[j2] = 0;
                                // A sunk player either revives with hull 15 and hp 1 and returns
                                // to mode 16 through the event script, or, when revival is off,
                                // plays effect 9 and does not sink.
                                if(k1 == 0)
                                {
                                    if(canRevive)
                                    {
                                        boatDmgCur[k1] = 15;
                                        boatHpCur[k1] = 1;
                                        screen.setMode(16);
                                        screen.eventScript.run();
                                        MainCanvas.playOnce(screen.startScreen.soundFive);
                                    } else
                                    {
                                        sinking[j2] = 0;
                                        screen.startScreen.effects.play(9, false, false);
                                        bombNum[indexOfId(c)] = -1;
                                    }
                                } else
                                if(allSunk())
                                {
                                    setWait(2);
                                    MainCanvas.playOnce(screen.startScreen.soundOne);
                                    rewardGold = calcReward();
                                    ScriptVm.registers[5] += rewardGold;
                                } else
                                {
                                    bombNum[indexOfId(c)] = -1;
                                }
                            } else
                            {
                                bombNum[indexOfId(c)] = -1;
                            }
                        } else
                        {
                            bombNum[indexOfId(c)] = -1;
                        }
                    }
                }
                if(splashOn[i] != 0)
                {
                    splashTick[i]++;
                    if(splashTick[i] >= 12)
                        splashOn[i] = 0;
                }
                if(bombCooldown[i] >= 0)
                    bombCooldown[i]--;
            }

            // Enemy step: frozen boats skip their turn; sinking boats advance their animation; the
            // rest move at half speed inside the screen.
            for(int j = fightFirst; j < fightFirst + fightCount; j++)
            {
                if(isTargeted(j))
                    continue;
                if(sinking[indexOfId(j)] == 1)
                {
                    if(sinkTick[indexOfId(j)] < 10)
                        sinkTick[indexOfId(j)]++;
                    continue;
                }
                boatPixelX[j] += boatSpeedX[j] / 2;
                boatPixelY[j] += boatSpeedY[j] / 2;
                if(!canMove(j, boatPixelX[j], boatPixelY[j], boatSpeedX[j] / 2, boatSpeedY[j] / 2))
                {
                    boatPixelX[j] -= boatSpeedX[j] / 2;
                    boatPixelY[j] -= boatSpeedY[j] / 2;
                }
                // Enemies fire when the squared distance between top-left corners is 2500..4900,
                // that is 50 to 70 pixels. Within 20 pixels they start a ram if none is running.
                if(inRange(distBetween(j, 0), 4900, 2500))
                    fire(j, 0);
                if(distBetween(j, 0) < 400 && clashTimer < 0)
                {
                    clashTimer = 32;
                    clashA = j;
                    clashB = 0;
                }
                // Every 16th tick each enemy re-steers. Closer than 50 pixels it heads away from
                // the player, farther than 70 it heads toward the player, and in between it keeps
                // its course.
                if((phaseTick & 0xf) != 15)
                    continue;
                int j1;
                if((j1 = distBetween(j, 0)) < 2500)
                {
                    int i2 = getScreenCoord(j, 4);
                    int l1 = getScreenCoord(j, 5);
                    setBoatDirection(j, getScreenCoord(0, 4), getScreenCoord(0, 5), i2, l1);
                } else
                if(j1 > 4900)
                {
                    setBoatDirection(j, getScreenCoord(j, 4), getScreenCoord(j, 5), getScreenCoord(0, 4), getScreenCoord(0, 5));
                }
            }

            // The target is the first enemy not sinking that lies in the 50..70-pixel band,
            // otherwise -1.
            for(int l3 = fightFirst; l3 < fightFirst + fightCount; l3++)
            {
                if(sinking[indexOfId(l3)] == 1)
                    continue;
                int j4 = getScreenCoord(0, 4);
                int k3 = getScreenCoord(0, 5);
                int i5 = distSq(getScreenCoord(l3, 4), getScreenCoord(l3, 5), j4, k3);
                if(i5 <= 4900 && i5 >= 2500)
                {
                    targetIdx = l3;
                    return;
                }
            }

            targetIdx = -1;
            return;

        case 1:
            if(phaseTick > 20)
            {
                setWait(0);
                return;
            }
            phaseTick++;
            return;

        case 3:
            if(phaseTick > 20)
            {
                screen.setMode(16);
                return;
            }
            phaseTick++;
            break;
        }
    }

    /**
     * Battle keys. Soft keys and key 5 fire at the current target if there is one. Direction keys
     * set the heading without the one-pixel nudge used on the map.
     */
    public final void onInput()
    {
        switch(MainCanvas.frameKey)
        {
        case -6:
        case -5:
        case 53:
            if(targetIdx >= 0)
            {
                fire(0, targetIdx);
                return;
            }
            break;

        case -4:
        case 54:
            boatState[0] = 6;
            moveDir = 2;
            break;

        case -3:
        case 52:
            boatState[0] = 6;
            moveDir = 6;
            return;

        case -2:
        case 56:
            boatState[0] = 6;
            moveDir = 4;
            return;

        case -1:
        case 50:
            boatState[0] = 6;
            moveDir = 0;
            return;

        case 49:
            boatState[0] = 6;
            moveDir = 7;
            return;

        case 51:
            boatState[0] = 6;
            moveDir = 1;
            return;

        case 55:
            boatState[0] = 6;
            moveDir = 5;
            return;

        case 57:
            boatState[0] = 6;
            moveDir = 3;
            return;
        }
    }

    /**
     * Slot of a boat in fightBoats. A boat that is not in the fight maps to slot 0, the player's.
     */
    private int indexOfId(int i)
    {
        for(int j = 0; j < fightBoats.length(); j++)
            if(fightBoats.charAt(j) == i)
                return j;

        return 0;
    }

    /**
     * Fires only when this slot has no shot out and its cooldown is below 0, then sets a 30-tick
     * cooldown. The spread holds boat type + 1 shells. Flight time is a quarter of the distance k
     * and arc height half of it; for example, k 60 gives 15 ticks and height 30. Below 4 the
     * flight time is 0.
     */
    private void fire(int i, int j)
    {
        if(bombNum[indexOfId(i)] >= 0)
            return;
        if(bombCooldown[indexOfId(i)] >= 0)
            return;
        bombTick[indexOfId(i)] = 0;
        bombCooldown[indexOfId(i)] = 30;
        bombNum[indexOfId(i)] = boatTypes[i] + 1;
        bombStartX[indexOfId(i)] = getScreenCoord(i, 0);
        bombStartY[indexOfId(i)] = getScreenCoord(i, 1);
        bombTargetX[indexOfId(i)] = getScreenCoord(j, 0);
        bombTargetY[indexOfId(i)] = getScreenCoord(j, 1);
        int k = (int)(MainCanvas.fixedSqrt(distSq(bombStartX[indexOfId(i)], bombStartY[indexOfId(i)], bombTargetX[indexOfId(i)], bombTargetY[indexOfId(i)])) >> 10);
        bombFlyTime[indexOfId(i)] = k / 4;
        bombX[indexOfId(i)] = bombStartX[indexOfId(i)];
        bombY[indexOfId(i)] = bombStartY[indexOfId(i)];
        bombHeight[indexOfId(i)] = k / 2;
    }

    /**
     * Ramming counterpart of a shell kill: hull goes to 0 and the same revive, defeat or reward
     * rules follow.
     */
    private void sinkBoat(int i)
    {
        boatDmgCur[i] = 0;
        boatWait[i] = 100L;
        boatState[i] = 5;
        int j = indexOfId(i);
        sinking[j] = 1;
        sinkTick[j] = 0;
        if(i == 0)
        {
            if(!canRevive)
            {
                sinking[j] = 0;
                screen.startScreen.effects.play(9, false, false);
                return;
            }
            boatDmgCur[i] = 15;
            boatHpCur[j] = 1;
            screen.setMode(16);
            screen.eventScript.run();
            return;
        }
        if(allSunk())
        {
            setWait(2);
            MainCanvas.playOnce(screen.startScreen.soundOne);
            rewardGold = calcReward();
            ScriptVm.registers[5] += rewardGold;
        }
    }

    /**
     * True while a ram involving boat i is still in its animation frames.
     */
    private boolean isTargeted(int i)
    {
        if(i == clashA || i == clashB)
            if(clashTimer - 20 >= 0)
                return true;
        return false;
    }

    /**
     * Clears the ram state only; targetIdx is left as it is.
     */
    private void clearTarget()
    {
        clashA = -1;
        clashB = -1;
        clashTimer = -1;
    }

    /**
     * True when every enemy slot is sinking, and also when there are no enemies.
     */
    private boolean allSunk()
    {
        for(int i = 1; i < fightBoats.length(); i++)
            if(sinking[i] != 1)
                return false;

        return true;
    }

    /**
     * Gold per enemy is type * 900 * (1 + random) / 100. For example, type 2 with random 20 gives
     * 378. Type 0 enemies give nothing.
     */
    private int calcReward()
    {
        int sum = 0;
        for(int boat = fightFirst; boat < fightFirst + fightCount; boat++)
            sum += boatTypes[boat] * 900 * (1 + MainCanvas.randomInt(13, 44)) / 100;

        return sum;
    }

    /**
     * Returns the first boat in fightBoats order (the player first) whose box holds a shell of
     * this shooter's spread. The shooter and sinking boats are skipped. Returns -1 if none.
     */
    private int findTargetAt(int return_boat)
    {
        int i1 = 0;
        int k1 = 0;
        int l1 = 0;
        int i2 = 0;
        int j2 = 0;
        for(int k = 0; k < fightBoats.length(); k++)
        {
            char i = fightBoats.charAt(k);
            i1 = getScreenCoord(i, 4);
            k1 = getScreenCoord(i, 5);
            l1 = getScreenCoord(i, 2);
            i2 = getScreenCoord(i, 3);
            j2 = bombNum[indexOfId(return_boat)];
            for(int j = 0; j < j2; j++)
                if(inRange(bombX[indexOfId(return_boat)] + (j - (j2 >> 1)) * 3, i1, i1 + l1) && inRange(bombY[indexOfId(return_boat)] + (j - (j2 >> 1)) * 3, k1, k1 + i2) && return_boat != i && sinking[indexOfId(i)] != 1)
                    return i;

        }

        return -1;
    }

    private static int distSq(int x1, int y1, int x2, int y2)
    {
        return (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2);
    }

    /**
     * Box of a boat on screen: 0 centre x, 1 centre y, 2 width, 3 height, 4 left, 5 top; any other
     * value gives centre x. Type 0 boxes grow by 10x20 to take in the sail. Right-facing boats
     * extend left of the anchor, as in drawBoat.
     */
    private int getScreenCoord(int return_boat, int type)
    {
        int i1 = screen.cursor.screenX(boatPixelX[return_boat]);
        int j1 = screen.cursor.screenY(boatPixelY[return_boat]);
        int i2 = frameOf(boatDir[return_boat]) + boatTypes[return_boat] * 5;
        int l1 = sprites.getSpriteWidth(i2 + 0);
        int k1 = sprites.getSpriteHeight(i2 + 0);
        if(boatTypes[return_boat] == 0)
        {
            l1 += 10;
            k1 += 20;
        }
        int j2 = axisOf(boatDir[return_boat]);
        int l2 = j1 + getBoatByte(boatTypes[return_boat], boatDir[return_boat], 1);
        int i3;
        if(j2 == -1)
            i3 = i1 + getBoatByte(boatTypes[return_boat], boatDir[return_boat], 0);
        else
            i3 = i1 - (l1 + getBoatByte(boatTypes[return_boat], boatDir[return_boat], 0));
        switch(type)
        {
        case 0:
            return i3 + l1 / 2;

        case 1:
            return l2 + k1 / 2;

        case 2:
            return l1;

        case 3:
            return k1;

        case 4:
            return i3;

        case 5:
            return l2;
        }
        return i3 + l1 / 2;
    }

    /**
     * Squared distance between the top-left corners of two boats' boxes.
     */
    private int distBetween(int i1, int return_boat)
    {
        return distSq(getScreenCoord(i1, 4), getScreenCoord(i1, 5), getScreenCoord(return_boat, 4), getScreenCoord(return_boat, 5));
    }

    /**
     * Only finds not yet flagged, in the current scene, count. The match is two 40x40 boxes, one
     * centred on the find's tile corner and one on the player, overlapping.
     */
    private int findParkIndex()
    {
        for(int i = 0; i < findCount; i++)
            if(findFlags[i] == 0 && findOwner[i] == screen.cursor.scene && ShopScreen.intersects((findX[i] << 4) - 20, (findY[i] << 4) - 20, 40, 40, boatPixelX[0] - 20, boatPixelY[0] - 20, 40, 40))
                return i;

        return -1;
    }

    public final void save()
    {
        screen.startScreen.confirmFlag = true;
        screen.startScreen.setNextState(8);
    }

    /**
     * Writes save slot i. Each value goes under a fixed key and an index of slot times a per-field
     * stride: 4 for cargo, 41 for events, 9 for entries, 27 for finds and city data, 5 for
     * registers, 100 for boat states. It assumes eventOff holds at least 41 entries, entryFlags at
     * least 9, and at most 27 finds and 100 boats.
     */
    public final void saveState(int i)
    {
        MainCanvas.writePacked(1, 1, i);
        for(int j = 0; j < 4; j++)
            MainCanvas.writePacked(slotIds[j], 50, j + (i << 2));

        for(int k = 0; k < 4; k++)
            MainCanvas.writePacked(slotCounts[k], 434, k + (i << 2));

        MainCanvas.writePacked(ScriptVm.registers[5], 820, i);
        MainCanvas.writePacked(reserve, 1012, i);
        for(int l = 0; l < 41; l++)
            MainCanvas.writePacked(eventOff[l], 1201, l + i * 41);

        for(int i1 = 0; i1 < 9; i1++)
            MainCanvas.writePacked(entryFlags[i1], 3169, i1 + i * 9);

        for(int j1 = 0; j1 < findFlags.length; j1++)
            MainCanvas.writePacked(findFlags[j1], 3601, j1 + i * 27);

        for(int k1 = 0; k1 < findTimers.length; k1++)
            MainCanvas.writePacked(findTimers[k1], 4897, k1 + i * 27);

        MainCanvas.writePacked(boatPixelX[0], 6196, i);
        MainCanvas.writePacked(boatPixelY[0], 6388, i);
        MainCanvas.writePacked(boatSpeedX[0], 6580, i);
        MainCanvas.writePacked(boatSpeedY[0], 6772, i);
        MainCanvas.writePacked(boatDir[0], 6964, i);
        MainCanvas.writePacked(boatSide[0], 7156, i);
        MainCanvas.writePacked(boatHpCur[0], 7346, i);
        MainCanvas.writePacked(boatHpMax[0], 7442, i);
        MainCanvas.writePacked(boatDmgCur[0], 7538, i);
        MainCanvas.writePacked(boatDmgMax[0], 7634, i);
        MainCanvas.writePacked(mapX, 7732, i);
        MainCanvas.writePacked(mapY, 7924, i);
        MainCanvas.writePacked(screen.weather, 8116, i);
        for(int l1 = 0; l1 < 27; l1++)
            MainCanvas.writePacked(screen.cityPanel.ratios[l1], 8306, l1 + i * 27);

        for(int i2 = 0; i2 < 81; i2++)
            MainCanvas.writePacked(screen.cityPanel.shopState[i2], 10900, i2 + i * 81);

        for(int j2 = 0; j2 < 5; j2++)
            MainCanvas.writePacked(ScriptVm.registers[j2], 26452, j2 + i * 5);

        for(int k2 = 0; k2 < 4; k2++)
            MainCanvas.writePacked(screen.flagValues[k2], 27412, k2 + (i << 2));

        if(screen.inCity)
            MainCanvas.writePacked(1, 28177, i);
        else
            MainCanvas.writePacked(0, 28177, i);
        MainCanvas.writePacked(screen.cursor.scene, 28225, i);
        MainCanvas.writePacked(screen.cityPanel.current, 28273, i);
        MainCanvas.writePacked(capacity, 28322, i);
        MainCanvas.writePacked(boatTypes[0], 28418, i);
        MainCanvas.writePacked(MainCanvas.enabled, 28514, i);
        MainCanvas.writePacked(screen.startScreen.musicIndex, 28609, i);
        MainCanvas.writePacked(bonusCapacity, 28660, i);
        MainCanvas.writePacked(boostPower, 28852, i);
        MainCanvas.writePacked(boltHp, 29044, i);
        MainCanvas.writePacked(boostSize, 29236, i);
        MainCanvas.writePacked(ScriptVm.registers[6], 29428, i);
        MainCanvas.writePacked(ScriptVm.registers[8], 29620, i);
        MainCanvas.writePacked(ScriptVm.registers[7], 29812, i);
        for(int l2 = 0; l2 < findFound.length; l2++)
            MainCanvas.writePacked(findFound[l2], 30001, l2 + i * 27);

        for(int i3 = 0; i3 < boatState.length; i3++)
            MainCanvas.writePacked(boatState[i3], 31297, i3 + i * 100);

        MainCanvas.saveRecords();
    }

    /**
     * Restores save slot i, then rebuilds the world. Order matters: updateStats refills hp, so the
     * saved current hp and hull are read after it. The event scripts run before the saved event
     * switches and boat states are applied, so the saved values win.
     */
    public final void loadState(int i)
    {
        for(int j = 0; j < 4; j++)
            slotIds[j] = (short)MainCanvas.readPacked(50, j + 4 * i);

        for(int k = 0; k < 4; k++)
            slotCounts[k] = (short)MainCanvas.readPacked(434, k + 4 * i);

        ScriptVm.registers[5] = MainCanvas.readPacked(820, i);
        reserve = MainCanvas.readPacked(1012, i);
        for(int l = 0; l < 9; l++)
            entryFlags[l] = (byte)MainCanvas.readPacked(3169, l + i * 9);

        for(int i1 = 0; i1 < findFlags.length; i1++)
            findFlags[i1] = (byte)MainCanvas.readPacked(3601, i1 + i * 27);

        // The saved find timers are cut to a byte on loading.
        for(int j1 = 0; j1 < findTimers.length; j1++)
            findTimers[j1] = (byte)MainCanvas.readPacked(4897, j1 + i * 27);

        boatPixelX[0] = MainCanvas.readPacked(6196, i);
        boatPixelY[0] = MainCanvas.readPacked(6388, i);
        boatSpeedX[0] = MainCanvas.readPacked(6580, i);
        boatSpeedY[0] = MainCanvas.readPacked(6772, i);
        boatDir[0] = MainCanvas.readPacked(6964, i);
        boatSide[0] = MainCanvas.readPacked(7156, i);
        boatHpMax[0] = (short)MainCanvas.readPacked(7442, i);
        boatDmgMax[0] = (short)MainCanvas.readPacked(7634, i);
        mapX = MainCanvas.readPacked(7732, i);
        mapY = MainCanvas.readPacked(7924, i);
        screen.weather = MainCanvas.readPacked(8116, i);
        for(int k1 = 0; k1 < 27; k1++)
            screen.cityPanel.ratios[k1] = (short)MainCanvas.readPacked(8306, k1 + i * 27);

        for(int l1 = 0; l1 < 81; l1++)
            screen.cityPanel.shopState[l1] = MainCanvas.readPacked(10900, l1 + i * 81);

        for(int i2 = 0; i2 < 5; i2++)
            ScriptVm.registers[i2] = MainCanvas.readPacked(26452, i2 + 5 * i);

        for(int j2 = 0; j2 < 4; j2++)
            screen.flagValues[j2] = MainCanvas.readPacked(27412, j2 + (i << 2));

        if(MainCanvas.readPacked(28177, i) == 1)
            screen.inCity = true;
        else
            screen.inCity = false;
        screen.cityPanel.current = MainCanvas.readPacked(28273, i);
        capacity = (short)MainCanvas.readPacked(28322, i);
        boatTypes[0] = MainCanvas.readPacked(28418, i);
        bonusCapacity = MainCanvas.readPacked(28660, i);
        boostPower = MainCanvas.readPacked(28852, i);
        boltHp = MainCanvas.readPacked(29044, i);
        boostSize = MainCanvas.readPacked(29236, i);
        ScriptVm.registers[6] = MainCanvas.readPacked(29428, i);
        ScriptVm.registers[8] = MainCanvas.readPacked(29620, i);
        ScriptVm.registers[7] = MainCanvas.readPacked(29812, i);
        for(int k2 = 0; k2 < findFound.length; k2++)
            findFound[k2] = MainCanvas.readPacked(30001, k2 + i * 27);

        resetBoats();
        updateStats();
        boatHpCur[0] = (short)MainCanvas.readPacked(7346, i);
        boatDmgCur[0] = (short)MainCanvas.readPacked(7538, i);
        screen.cursor.scene = MainCanvas.readPacked(28225, i);
        screen.startScreen.musicIndex = MainCanvas.readPacked(28609, i);
        screen.startScreen.setNextState(16);
        screen.setMode(16);
        screen.cursor.moveTo(screen.cursor.scene, boatPixelX[0], boatPixelY[0]);
        promptCooldown = 50;
        if(screen.weather != 0)
            screen.setWeather(screen.weather);
        screen.eventScript.enter(3);
        screen.eventScript.run();
        // Hazards set up by script 3 are dropped here; only those from script 4 onward stay
        // active.
        hazardCount = 0;
        screen.eventScript.enter(4);
        screen.eventScript.run();
        for(int l2 = 0; l2 < 41; l2++)
            eventOff[l2] = (byte)MainCanvas.readPacked(1201, l2 + i * 41);

        for(int i3 = 0; i3 < boatState.length; i3++)
        {
            boatState[i3] = MainCanvas.readPacked(31297, i3 + i * 100);
            // Boats saved in state 3 restart at their route start with full stats.
            if(boatState[i3] == 3)
            {
                boatHpCur[i3] = boatHpMax[i3];
                boatDmgCur[i3] = boatDmgMax[i3];
                boatPathIndex[i3] = 0;
                boatPixelX[i3] = getPathX(boatMapId[i3], 0) << 4;
                boatPixelY[i3] = getPathY(boatMapId[i3], 0) << 4;
            }
        }

    }
}

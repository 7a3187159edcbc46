/*
 * Runs one side-scrolling fight level. It loads a stage's tile rows, path sections and spawn
 * objects from level data, then steps the hero and a fixed pool of 32 units each tick, resolves
 * hits, score, lives and drops, and draws tiles, HUD, magic slots and depth-sorted units. tick and
 * updateMagic drive the two update modes, renderWorld and renderMagic draw the matching frames,
 * and onKey, onKeyRepeat and pushCombo feed player input. A section ends through advancePath once
 * every counted unit is gone and all counted objects have spawned. Progress is reported to the
 * owning Game by writing its screenState.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleEngine
{
    /**
     * Owner of the engine; it supplies the backdrop, tile strip, sound effect and ringRadius, and
     * receives screenState codes that switch screens.
     */
    public Game game;
    
    /**
     * Fixed pool of 32 units where state 0 marks a free slot for findFreeUnit. Each index doubles
     * as the unit's bit in laneMask and in drawUnits' mask, so the pool cannot grow past the 32
     * bits of an int.
     */
    public Unit[] units;
    public Unit hero;
    public int selectedSlot;
    /**
     * Five 4-bit charge counters with slot 0 in the lowest nibble, so 0x11111 gives one charge per
     * slot. Activating a slot subtracts 1 << (slot * 4), and picking up a drop adds the same
     * amount.
     */
    public int slotCodes;
    /**
     * Counts from 1. loadLevel opens level data entry stage - 1, and nextLevel stops advancing at
     * 4.
     */
    public int stage;
    public int scoreValue;
    /**
     * Drawn as one 7 px icon row. addScore raises it to at most 9, and tick ends the game once it
     * drops below 0.
     */
    public int lives;
    /**
     * Cycles from 0 to 7 in drawSlots; renderMagic reads it to alternate its fill colours.
     */
    public int blinkPhase;
    
    public DirectGraphics directGraphics;
    public Image iconSheet;
    public Image flashImage;
    public Image slotFrame;
    public Image cursorImage;
    public Image hudSheet;
    public LevelData levelData;
    /**
     * Released at the start of every loadLevel, before the next stage is read.
     */
    public LevelData resources;
    
    /**
     * spawnedCount and pendingCount are the counted objects of the current section spawned so far
     * and in total. advancePath resets both, and the section ends only once spawnedCount reaches
     * pendingCount.
     */
    private int spawnedCount;
    private int pendingCount;
    private int backdropId;
    private int tileCount;
    /**
     * Two rows of tile codes with one byte per 32 px column. The low 5 bits pick the frame and bit
     * 5 mirrors it, as decoded in drawTiles.
     */
    private byte[] tileRowA;
    private byte[] tileRowB;
    /**
     * World x of the screen's left edge. The visible strip is 128 px wide.
     */
    private int cameraX;
    /**
     * World x where the current section ends. The hero is clamped to it, and units are held or
     * culled 20 px beyond it.
     */
    private int pathEnd;
    /**
     * Left bound of the playable strip. scrollCamera makes it follow the camera while pathStart
     * lies ahead, and otherwise sets it to pathStart.
     */
    private int viewLeft;
    /**
     * World x where the current section begins. While it is greater than viewLeft, the HUD flashes
     * and timed and proximity spawning pause.
     */
    private int pathStart;
    /**
     * Wave counter of the current section. spawnTimed raises it by one per call, and objects whose
     * trigger equals the new value spawn together.
     */
    private int waveTick;
    /**
     * True when a live counted unit belongs to an object whose trigger equals waveTick. While it
     * is true, spawnTimed waits instead of starting the next wave.
     */
    private boolean waveActive;
    /**
     * Index of the current section, starting at -1 so the first advancePath selects section 0.
     */
    private int pathIndex;
    private int pathCount;
    /**
     * Width of each section in world pixels. advancePath adds the width to pathEnd when the
     * section is entered.
     */
    private short[] pathOffsets;
    private int objectCount;
    /**
     * Parallel per-object arrays filled by loadLevel. The trigger is 0 to spawn on entering the
     * section, -3 to spawn when the hero comes near, a positive value for that wave tick, and -100
     * once a proximity object has spawned.
     */
    private byte[] objSection;
    private byte[] objTrigger;
    private byte[] objKind;
    private byte[] objHealth;
    private short[] objPosition;
    private byte[] objLane;
    private byte[] objAction;
    private byte[] objRange;
    /**
     * Bit i is set when units[i] was within 5 px of the hero's y at the last updateUnits. The step
     * methods read it, and so does the pick-up key.
     */
    private int laneMask;
    /**
     * Pool index of the unit shown in the HUD's enemy bar, or -1 for none. attackUnit sets it on
     * every hit, and drawHud clears it after 16 frames.
     */
    private int targetUnit;
    private int blinkTimer;
    private int flashTimer;
    /**
     * Static key history holding up to 15 digits, newest in the low nibble. Every engine instance
     * shares it.
     */
    private static long comboBits;
    /**
     * One colour per 100-health layer of the enemy bar. Entries 0 and 1 are the same red and
     * yellow as the hero's bar, so a target under 100 health looks like the hero's bar.
     */
    private int[] hpColors;
    /**
     * Slot colours indexed by slot. Index 5 is the grey used for a slot with no charge.
     */
    private int[] bgColors;
    /**
     * Set when a hit lands on a unit in state 1 to 4 this tick. tick then clears the hero's
     * attack, so a swing stops dealing damage after the tick it connects.
     */
    private boolean attacked;
    
    /**
     * Starts a new game at stage 1 with 2 lives, full health and zero score, then sets screenState
     * 17. The slot charges and cursor are set after loadLevel, which leaves them untouched.
     */
    public final void startLevel()
    {
        stage         =  1;
        lives         =  2;
        hero.health   = 100;
        scoreValue    =  0;
        loadLevel();
        slotCodes     = 0x11111;
        selectedSlot  =  0;
        game.screenState      = 17;
    }
    
    /**
     * Stage 4 is the last one, so from there screenState becomes 18 and nothing loads. Earlier
     * stages refill the hero's health and load the next stage, while lives, score and slot charges
     * carry over.
     */
    public final void nextLevel()
    {
        if (stage >= 4)
        {
            game.screenState = 18;
        }
        else
        {
            hero.health = 100;
            stage++;
            loadLevel();
            game.screenState = 17;
        }
    }
    
    /**
     * Nulls the old arrays before allocating new ones so their memory can be reclaimed first. The
     * stream holds an int backdrop id, a byte tile count and two rows of that length, a byte
     * section count, a short object count, one short width per section, and then 9 bytes per
     * object in the order read below.
     */
    private void loadLevel()
    {
        resources.release();
        tileRowA = null;
        tileRowB = null;
        pathOffsets = null;
        objSection = null;
        objTrigger = null;
        objKind = null;
        objHealth = null;
        objPosition = null;
        objLane = null;
        objAction = null;
        objRange = null;
        
        DataInputStream stream = levelData.open(stage - 1);
        try
        {
            backdropId = stream.readInt();
            
            // Counts are signed bytes, so at most 127 tile columns and 127 sections can be
            // described.
            tileCount = stream.readByte();
            tileRowA = new byte[tileCount];
            tileRowB = new byte[tileCount];
            stream.read(tileRowA);
            stream.read(tileRowB);
            
            pathCount = stream.readByte();
            objectCount = stream.readShort();
            pathOffsets = new short[pathCount];
            
            for (int iPath = 0; iPath < pathCount; iPath++)
            {
                pathOffsets[iPath] = stream.readShort();
            }
            
            objSection = new byte[objectCount];
            objTrigger = new byte[objectCount];
            objKind = new byte[objectCount];
            objHealth = new byte[objectCount];
            objPosition = new short[objectCount];
            objLane = new byte[objectCount];
            objAction = new byte[objectCount];
            objRange = new byte[objectCount];
            
            for (int iObj = 0; iObj < objectCount; iObj++)
            {
                objSection[iObj] = stream.readByte();
                objTrigger[iObj] = stream.readByte();
                objKind[iObj] = stream.readByte();
                objHealth[iObj] = stream.readByte();
                // A short position code rather than a plain x; spawnAhead and spawnTimed decode
                // the negative codes.
                objPosition[iObj] = stream.readShort();
                objLane[iObj] = stream.readByte();
                objAction[iObj] = stream.readByte();
                objRange[iObj] = stream.readByte();
            }
        }
        catch (Exception e)
        {
        }
        // Runs whether or not the reads finished, because every read error ends in the empty
        // catch.
        levelData.close();
        
        // Frees every pool slot. The hero sits outside the pool and is reset below.
        for (int iUnit = 0; iUnit < 32; iUnit++)
        {
            units[iUnit].state = 0;
        }
        
        // With pathEnd at 0 and pathIndex at -1, advancePath makes section 0 span 0 to
        // pathOffsets[0], counts its objects and spawns its trigger-0 ones.
        cameraX = 0;
        pathEnd = 0;
        viewLeft = 0;
        pathStart = 0;
        pathIndex = -1;
        advancePath();
        
        // Reset the hero
        hero.setKind(0);
        hero.x = 32;
        hero.y = 30;
        hero.setAction(0, 0);
        
        // laneMask is rebuilt by the first updateUnits, and targetUnit -1 hides the enemy bar.
        laneMask = 0;
        targetUnit = -1;
        blinkTimer = 0;
    }
    
    /**
     * Draws the backdrop, then the two tile rows for the 128 px view, one 32 px column at a time
     * starting from the column under cameraX.
     */
    private void drawTiles(Graphics graphics)
    {
        game.drawBackdrop(graphics, backdropId);
        
        int tileIndex;
        int tileX;
        // The first column starts at or left of screen x 0. Example: cameraX 40 gives tileIndex 1
        // and tileX -8, so columns are drawn at -8, 24, 56, 88 and 120.
        for (tileIndex = (tileX = cameraX) / 32,
             tileX = tileIndex * 32 - tileX; tileX < 128; tileX += 32, tileIndex++)
        {
            game.tiles.setFrame(tileRowA[tileIndex] & 31);
            // Low 5 bits pick the frame and bit 5 becomes 8192, DirectGraphics.FLIP_HORIZONTAL.
            // Row A is anchored bottom-left at y 68, and row B top-left with frames offset by 9.
            directGraphics.drawImage(game.tiles.image, tileX, 68, Graphics.BOTTOM | Graphics.LEFT, (tileRowA[tileIndex] & 32) << 8);
            
            game.tiles.setFrame(9 + (tileRowB[tileIndex] & 31));
            directGraphics.drawImage(game.tiles.image, tileX, 68, Graphics.TOP | Graphics.LEFT, (tileRowB[tileIndex] & 32) << 8);
        }
    }
    
    /**
     * Draws the hero's health bar, lives, score, the section flash and the health of the last unit
     * hit. Each call also advances flashTimer and blinkTimer, so blink speeds and the enemy bar's
     * lifetime depend on how often it is called.
     */
    private void drawHud(Graphics graphics)
    {
        graphics.setColor(0x888888);
        // The bar is a grey frame, a red empty bar, then a yellow fill 50 px wide at 100 health.
        // Example: health 60 fills 30 px.
        graphics.fillRect(16, 9, 52, 6);
        
        graphics.setColor(0xFF0000);
        graphics.fillRect(17, 10, 50, 4);
        
        graphics.setColor(0xFFFF00);
        graphics.fillRect(17, 10, hero.health * 50 / 100, 4);
        
        Game.drawRegion(graphics, hudSheet, 1, 1, 65, 0, 20, 13);
        // The lives icon comes from the same 6 by 7 px rows of iconSheet that the score digits
        // use, with row lives * 7.
        Game.drawRegion(graphics, iconSheet, 23, 1, 0, lives * 7, 6, 7);
        
        // The decimal score is parsed as hex so that each nibble holds one decimal digit
        int hexScore = Integer.parseInt(scoreValue + "", 16);
        // Every addScore call passes a multiple of 10, so the nibble dropped here is always a zero
        // digit. Example: 12340 parses to 0x12340 and shifts to 0x1234, and the loop draws 4, 3,
        // 2, 1, 0 at x 63, 57, 51, 45 and 39.
        hexScore >>= 4;
        
        // Draw 5 score digits
        int xPos = 63;
        for (int iDigit = 0; iDigit < 5; iDigit++)
        {
            int digit = hexScore >> (iDigit << 2) & 15;
            Game.drawRegion(graphics, iconSheet, xPos, 1, 0, digit * 7, 6, 7);
            xPos -= 6;
        }
        
        // Draw flash icon if entering later section
        if (pathStart > viewLeft)
        {
            // The flash shows for 8 calls and hides for 8 in a 16-call cycle.
            flashTimer++;
            flashTimer &= 15;
            if (flashTimer < 8)
            {
                graphics.drawImage(flashImage, 127, 22, Graphics.TOP | Graphics.RIGHT);
            }
        }
        
        // Draw targeted enemy HP + icon
        if (targetUnit >= 0)
        {
            // Nibble table indexed by the target's state. A zero nibble shows no enemy bar, and a
            // non-zero one picks the 13 px icon column on hudSheet.
            long ICON_TABLE = 0x43210L;
            int icon = (int)(ICON_TABLE >> (units[targetUnit].state * 4) & 15L);
            
            if (icon > 0)
            {
                // The frame width follows the target's starting health, capped at 50 px. Example:
                // maxHealth 40 gives a 20 px bar.
                int barWidth = units[targetUnit].maxHealth >= 100
                    ? 50
                    : units[targetUnit].maxHealth * 50 / 100;
                
                // Background
                graphics.setColor(0x888888);
                graphics.fillRect(16, 23, barWidth + 2, 6);
                Game.drawRegion(graphics, hudSheet, 1, 15, 13 * icon, 0, 13, 13);
                
                // HP bar
                if (units[targetUnit].health > 0)
                {
                    // Health is stacked in layers of 100, one colour per layer. layers counts
                    // them and topWidth is the width of the topmost partial layer.
                    // Example: health 250 gives layers = 3 and topWidth = 249 * 50 / 100 % 50 =
                    // 24, so an hpColors[2] bar sits under 24 px of hpColors[3]. hpColors has 6
                    // entries, so health must stay at or below 500.
                    int layers = (units[targetUnit].health + 100 - 1) / 100;
                    int topWidth = (units[targetUnit].health - 1) * 50 / 100 % 50;
                    graphics.setColor(hpColors[layers - 1]);
                    graphics.fillRect(17, 24, barWidth, 4);
                    graphics.setColor(hpColors[layers]);
                    graphics.fillRect(17, 24, topWidth, 4);
                }
                else
                {
                    graphics.setColor(0xFF0000);
                    graphics.fillRect(17, 24, barWidth, 4);
                    // A target at 0 health gets a red bar, with icon column 0 drawn over its icon
                    // on alternating pairs of calls, following bit 1 of blinkTimer.
                    if ((blinkTimer & 2) == 0)
                    {
                        Game.drawRegion(graphics, hudSheet, 1, 15, 0, 0, 13, 13);
                    }
                }
                
                // The bar lasts 16 calls after the latest hit, because attackUnit resets
                // blinkTimer to 0 on every hit.
                blinkTimer++;
                if (blinkTimer > 15)
                {
                    blinkTimer = 0;
                    targetUnit = -1;
                }
            }
        }
    }
    
    /**
     * Paints five 9 px slot squares 11 px apart from x 72, grey for a slot with a zero nibble,
     * then the frame image and the cursor over selectedSlot.
     */
    private void drawSlots(Graphics graphics)
    {
        for (int iSlot = 0; iSlot < 5; iSlot++)
        {
            if ((slotCodes >> (iSlot * 4) & 0xF) == 0) // Check if slot empty
            {
                graphics.setColor(bgColors[5]);
            }
            else
            {
                graphics.setColor(bgColors[iSlot]);
            }
            graphics.fillRect(72 + 11 * iSlot, 8, 9, 9);
        }
        
        graphics.drawImage(slotFrame, 72, 8, Graphics.TOP | Graphics.LEFT);
        
        // Cursor animation
        blinkPhase++;
        blinkPhase &= 7;
        // The manipulation argument steps through 0, 90, 180 and 270, the DirectGraphics rotation
        // values. Each rotation holds for two calls of the 8-step blinkPhase cycle.
        directGraphics.drawImage(cursorImage, 70 + 11 * selectedSlot, 6, Graphics.TOP | Graphics.LEFT, 90 * (blinkPhase >> 1));
    }
    
    /**
     * Draws a magic-effect frame: the backdrop without tiles, the area below y 20 filled white or
     * in the slot colour, two rings around the hero, then slots, HUD and units on top. The fill
     * and ring colours swap as blinkPhase passes 3, and drawSlots then advances blinkPhase.
     */
    public final void renderMagic(Graphics graphics)
    {
        game.drawBackdrop(graphics, backdropId);
        
        graphics.setColor(blinkPhase < 3 ? 0xFFFFFF : bgColors[selectedSlot]);
        graphics.fillRect(0, 20, 128, 108);
        graphics.setColor(blinkPhase >= 3 ? 0xFFFFFF : bgColors[selectedSlot]);
        
        // Expanding rings around the hero
        int circleX = hero.centerX - cameraX;
        // Screen y is hero.y + 18. Example: a hero at y 30 puts the ring centre at 48.
        int circleY = hero.y - 50 + 68;
        // Inner ring of radius r and outer ring of 2r. r runs from 0 to 20 and restarts, so at r
        // 10 the rings are 20 and 40 px across.
        graphics.drawArc(circleX - game.ringRadius,        circleY - game.ringRadius,        game.ringRadius << 1,       game.ringRadius << 1,       0, 360);
        graphics.drawArc(circleX - (game.ringRadius << 1), circleY - (game.ringRadius << 1), (game.ringRadius << 2), (game.ringRadius << 2), 0, 360);
        game.ringRadius++;
        if (game.ringRadius > 20)
        {
            game.ringRadius = 0;
        }
        
        drawSlots(graphics);
        drawHud(graphics);
        drawUnits(graphics);
    }
    
    /**
     * Draws a normal play frame. Later draws cover earlier ones, so units appear above the HUD and
     * slots.
     */
    public final void renderWorld(Graphics graphics)
    {
        drawTiles(graphics);
        drawSlots(graphics);
        drawHud(graphics);
        drawUnits(graphics);
    }
    
    /**
     * Draws active pool units from smallest y to largest, so units lower on screen cover those
     * above, and draws the hero in at its own y. Bit i of drawn is set once units[i] is drawn or
     * inactive, and -1 means all 32 bits are set.
     */
    private void drawUnits(Graphics graphics)
    {
        hero.drawn = false;
        
        int drawn = 0;
        int heroY = hero.y;
        
        // Mark inactive units as drawn
        for (int index = 0; index < 32; index++)
        {
            if (units[index].state <= 0)
            {
                drawn |= 1 << index;
            }
        }
        
        // Depth-sort and draw (painter's algorithm)
        while (drawn != -1)
        {
            int minY = 999999;
            int nextIndex = -1;
            
            // Find unit with smallest Y for depth sorting
            for (int index = 0; index < 32; index++)
            {
                // Using <= makes ties pick the highest index. The loop below then draws the rest
                // of that row.
                if ((1 << index & drawn) == 0 && units[index].y <= minY)
                {
                    minY = units[index].y;
                    nextIndex = index;
                }
            }
            
            if (nextIndex < 0)
            {
                break;
            }
            
            // Draw the hero before the first unit that stands lower on screen
            if (heroY < minY)
            {
                hero.draw(graphics, -cameraX, 68);
                // Marks the hero as drawn with a value no unit y reaches, so the test above never
                // fires again.
                heroY = 999999999;
            }
            
            units[nextIndex].draw(graphics, -cameraX, 68);
            drawn |= 1 << nextIndex;
            
            // Draw other units at the same Y position
            for (int index = 0; index < 32; index++)
            {
                if ((1 << index & drawn) == 0 && units[index].y == minY)
                {
                    units[index].draw(graphics, -cameraX, 68);
                    drawn |= 1 << index;
                }
            }
        }
        
        // Reached with the marker unset when no active unit stands below the hero, which includes
        // an empty pool.
        if (heroY != 999999999)
        {
            hero.draw(graphics, -cameraX, 68);
        }
    }
    
    /**
     * Handles single presses. Soft key -6 sets screenState 6, * and # move selectedSlot through
     * Game.cycleDown and Game.cycleUp over 5 slots, and 0 spends a charge. 1, 4 and 7 or 3, 6 and
     * 9 turn the hero only while its action is 0 or 20, and 5 picks up a drop.
     */
    public final void onKey(int keyCode)
    {
        switch (keyCode)
        {
        case -6: // Soft key
            game.screenState = 6;
            return;
            
        case Canvas.KEY_STAR: // cycle slots down
            selectedSlot = Game.cycleDown(selectedSlot, 5, true);
            break;
            
        case Canvas.KEY_POUND: // cycle slots up
            selectedSlot = Game.cycleUp(selectedSlot, 5, true);
            break;
            
        case Canvas.KEY_NUM0: // activate
            // Magic needs the hero at action 0 and a charge in the selected slot's nibble.
            // Example: slotCodes 0x11211 with slot 2 selected becomes 0x11111 before onSlotCommand
            // runs.
            if (hero.action == 0 && (slotCodes >> (selectedSlot * 4) & 0xF) != 0)
            {
                slotCodes -= 1 << (selectedSlot * 4);
                onSlotCommand(selectedSlot);
            }
            break;
            
        case Canvas.KEY_NUM7: // face left
        case Canvas.KEY_NUM4: // face left
        case Canvas.KEY_NUM1: // face left
            switch (hero.action)
            {
            case 20:
            case 0:
                hero.facing = 4;
                break;
            }
            break;
            
        case Canvas.KEY_NUM9: // face right
        case Canvas.KEY_NUM6: // face right
        case Canvas.KEY_NUM3: // face right
            switch (hero.action)
            {
            case 20:
            case 0:
                hero.facing = 6;
                break;
            }
            break;
            
        case Canvas.KEY_NUM5:
            // Only units marked in laneMask by the last updateUnits, in state 7 and within 10 px
            // on x qualify. The first match is taken, and its slot field gets one more charge.
            for (int index = 0; index < 32; index++)
            {
                if ((laneMask & 1 << index) != 0
                        && units[index].state == 7
                        && inRange(hero.x, units[index].x - 10, units[index].x + 10))
                {
                    // Collect item dropped by enemy
                    slotCodes += 1 << (units[index].slot * 4);
                    units[index].state = 0;
                    break;
                }
            }
            break;
            
        default:
            break;
        }
    }

    /**
     * Held keys act only from the third repeat on. A key for the action already running sets
     * queuedAction to keep it going; otherwise setAction starts the new action.
     */
    public final void onKeyRepeat(int keyCode, int repeatCount)
    {
        if (repeatCount <= 2)
        {
            return;
        }

        switch (keyCode)
        {
        case Canvas.KEY_NUM8: // block
            switch (hero.action)
            {
            case 0: // standing
            case 1: // walking
            case 2: // jumping
                hero.setAction(3, 0);
                return;
                
            case 3: // blocking
                hero.queuedAction = 3;
                return;
            }
            return;

        case Canvas.KEY_NUM6: // turn right
        case Canvas.KEY_NUM4: // turn left
            switch (hero.action)
            {
            case 0: // standing
            case 2: // jumping
            case 3: // blocking
                // keyCode - KEY_NUM0 gives 4 or 6, the same values used as left and right facings.
                hero.facing = (byte)(keyCode - Canvas.KEY_NUM0);
                hero.setAction(1, 0);
                return;
                
            case 1: // walking
                // Holding the same direction keeps the walk through queuedAction. The opposite
                // direction turns the hero and calls setAction for the walk again.
                if (hero.facing == keyCode - Canvas.KEY_NUM0)
                {
                    hero.queuedAction = 1;
                    return;
                }
                hero.facing = (byte)(keyCode - Canvas.KEY_NUM0);
                hero.setAction(1, 0);
                return;
            }
            return;

        case Canvas.KEY_NUM2: // jump
            switch (hero.action)
            {
            case 0: // standing
            case 1: // walking
            case 3: // blocking
                hero.setAction(2, 0);
                return;
                
            case 2: // jumping
                hero.queuedAction = 2;
                return;
            }
            break;
        }
    }

    /**
     * Update step while a magic effect plays. The hero and units in states 1 to 4 and 9 animate
     * and move, while waves, triggers, section advance and the camera stay paused. Effect units
     * spawn through spawnRandom, and applyMagic acts on any call where hero.action is 0.
     */
    public final void updateMagic()
    {
        attacked = false;
        hero.advanceFrame();
        hero.applyMotion();
        spawnRandom();
        
        for (int index = 0; index < 32; index++)
        {
            switch (units[index].state)
            {
            case 1:
            case 2:
            case 3:
            case 4:
            case 9:
                units[index].advanceFrame();
                // Units are still kept inside the 5 to 55 lane band during the effect.
                units[index].y = clamp(units[index].y, 5, 55);
                units[index].applyMotion();
                break;
            }
        }
        
        applyMagic();
    }
    
    /**
     * Applies the selected slot's effect and sets screenState 16. Each hit passes the hero as
     * attacker, and attackUnit clears the attacker's power only when the hero is the victim, so
     * every enemy takes the full power. Example: power 30 removes 30 health and adds 300 points
     * per enemy. Zeroing attackPower afterwards stops updateUnits from hitting again with it.
     */
    private void applyMagic()
    {
        // Only trigger on idle
        if (hero.action != 0) return;
        
        game.screenState = 16; 
        
        switch (selectedSlot)
        {
        case 0:
            hero.attackPower = 30;
            hero.attackType = 2;
            break;
            
        case 1:
            for (int index = 0; index < 32; index++)
            {
                switch (units[index].state)
                {
                case 1:
                    units[index].setAction(27, 0);
                    units[index].phase = 0;
                    break;
                    
                case 2:
                    units[index].setAction(41, 0);
                    units[index].phase = 0;
                    break;
                    
                case 3:
                    units[index].setAction(54, 0);
                    units[index].phase = 0;
                    break;
                    
                case 4:
                    units[index].setAction(68, 0);
                    units[index].phase = 0;
                    break;
                }
            }
            return;
            
        case 2:
            return;
            
        case 3:
            hero.attackPower = 40;
            hero.attackType = 2;
            break;
            
        case 4:
            hero.attackPower = 35;
            hero.attackType = 2;
            break;
        }
        
        // Hit every enemy with the hero's attack
        for (int index = 0; index < 32; index++)
        {
            switch (units[index].state)
            {
            case 1:
            case 2:
            case 3:
            case 4:
                attackUnit(units[index], hero);
                break;
            }
        }
        
        hero.attackPower = 0;
    }
    
    /**
     * One play-mode update. Spawning runs only once viewLeft has reached pathStart. The hero is
     * clamped to the playable strip and the 5 to 55 band before moving, and updateUnits may
     * advance the section before scrollCamera uses the new bounds.
     */
    public final void tick()
    {
        attacked = false;
        
        if (pathStart == viewLeft)
        {
            spawnTimed();
            spawnAhead();
        }
        
        checkTriggers();
        hero.advanceFrame();
        hero.x = clamp(hero.x, viewLeft, pathEnd);
        hero.y = clamp(hero.y, 5, 55);
        hero.applyMotion();
        updateUnits();
        scrollCamera();
        
        // Several units can still be hit within the tick the swing connects, because the hero's
        // power stays set until updateUnits has finished.
        if (attacked)
        {
            hero.attackType = 0;
            hero.attackPower = 0;
        }
        
        // Running out of lives ends the game with screen state 19 and the hero at 0 health.
        if (lives < 0)
        {
            lives = 0;
            hero.health = 0;
            game.screenState = 19;
        }
    }
    
    /**
     * Scans Unit's static trigger tables in order and applies only the first entry whose facing
     * (types 4 and 6), hero action and key pattern all match. A positive value starts that action
     * now, and zero or a negative value queues its negation. Clearing the history stops the same
     * keys from firing twice.
     */
    private void checkTriggers()
    {
        for (int index = 0; index < Unit.triggerCount; index++)
        {
            switch (Unit.triggerType[index])
            {
            case 4:
            case 6:
                // Direction-bound triggers need the hero to face that way
                if (hero.facing != Unit.triggerType[index]) break;
                // fall through
                
            default:
                if (hero.action != Unit.triggerAction[index]) break;
                if (!matchCombo(Unit.triggerMask[index])) break;
                
                // Handle combo
                if (Unit.triggerValue[index] > 0)
                {
                    hero.setAction(Unit.triggerValue[index], 0);
                }
                else
                {
                    hero.queuedAction = -Unit.triggerValue[index];
                }
                
                clearCombo();
                return;
            }
        }

    }
    
    /**
     * For each pool slot: a negative state is removed through killUnit, and other active units run
     * their AI while health is above 0, animate, get clamped or culled and move. The step methods
     * read laneMask from the previous tick, because the new mask is stored only after the loop.
     * For units in the lane, the hero's hit is tested before the unit's, so a unit struck this
     * tick cannot also strike the hero in it.
     */
    private void updateUnits()
    {
        int nearbyMask = 0;
        waveActive = false;
        boolean countedUnitsGone = true;
        
        for (int index = 0; index < 32; index++)
        {
            if (units[index].state != 0) // 0 == inactive
            {
                if (units[index].state < 0) // Dead
                {
                    // killUnit also scores units whose starting health was above 10.
                    killUnit(units[index]);
                }
                else
                {
                    if (units[index].objIndex >= 0)
                    {
                        // This checks if the trigger type of current object is active
                        waveActive |= objTrigger[units[index].objIndex] == waveTick;
                        // Extras with objIndex -32767 and units from negative-health objects do
                        // not keep the section open.
                        countedUnitsGone = false;
                    }
                    
                    if (units[index].health > 0)
                    {
                        switch (units[index].state)
                        {
                        case 1:
                            stepSword(units[index]);
                            break;
                            
                        case 2:
                            stepRanged(units[index]);
                            break;
                            
                        case 3:
                            stepCharge(units[index]);
                            break;
                            
                        case 4:
                            stepBrute(units[index]);
                            break;
                        }
                    }
                    
                    units[index].advanceFrame();
                    units[index].y = clamp(units[index].y, 5, 55);
                    
                    // Units with flag bit 8 are freed once they move more than 20 px outside the
                    // strip, while the others are held inside that margin.
                    if ((units[index].flags & 8) > 0)
                    {
                        if (!inRange(units[index].x, viewLeft - 20, pathEnd + 20))
                        {
                            killUnit(units[index]);
                        }
                    }
                    else
                    {
                        units[index].x = clamp(units[index].x, viewLeft - 20, pathEnd + 20);
                    }
                    
                    units[index].applyMotion();
                    
                    // Only units within 5 px of the hero's y can fight it. Example: a hero at y 30
                    // reaches units from 25 to 35.
                    if (units[index].y >= hero.y - 5
                            && units[index].y <= hero.y + 5)
                    {
                        nearbyMask |= 1 << index;
                        
                        // Flag bit 1 on a unit keeps the hero's attack off it, and the same bit on
                        // the hero keeps enemy attacks off the hero. A hurt box's top edge is
                        // hurtBottom - hurtH.
                        if ((units[index].flags & 1) == 0
                                && hero.attackPower > 0
                                && overlaps(hero.attackX, hero.attackY, hero.attackW, hero.attackH,
                                            units[index].hurtX, units[index].hurtBottom - units[index].hurtH, units[index].hurtW, units[index].hurtH))
                        {
                            attackUnit(units[index], hero);
                        }
                        else if ((hero.flags & 1) == 0
                                 && units[index].attackPower > 0
                                 && overlaps(units[index].attackX, units[index].attackY, units[index].attackW, units[index].attackH,
                                             hero.hurtX, hero.hurtBottom - hero.hurtH, hero.hurtW, hero.hurtH))
                        {
                            attackUnit(hero, units[index]);
                        }
                    }
                }
            }
        }
        
        laneMask = nearbyMask;
        
        // The section advances only when no live unit has a non-negative objIndex and spawnedCount
        // has reached pendingCount.
        if (countedUnitsGone && spawnedCount >= pendingCount)
        {
            advancePath();
        }
    }
    
    /**
     * AI for state 1 units. In idle action 22 with phase 0, it may turn around and then picks a
     * phase from one of the two tables; in another action, phase 0 waits. Phase 1 picks 25 or 26
     * by the hero's side on y and stops once in the lane or level with it, and phase 2 picks the
     * opposite of the two. Phase 3 closes in on x, phase 4 moves on x, and 5 and 6 play single
     * actions.
     */
    private void stepSword(Unit unit)
    {
        boolean nearby = (laneMask & 1 << unit.index) != 0;
        int roll = Game.nextRandom();
        int phaseRoll = roll & 0xf;
        int turnRoll = roll >> 24 & 0xf;
        
        switch (unit.phase)
        {
        case 0:
            if (unit.action == 22)
            {
                if (turnRoll == 0)
                {
                    // 10 - facing swaps 4 and 6. turnRoll uses 4 bits here, so the unit turns
                    // around 1 time in 16.
                    unit.facing = (byte)(10 - unit.facing);
                }
                if (nearby)
                {
                    // Each long holds 16 four-bit phases indexed by phaseRoll. One table is used
                    // when the unit shares the hero's lane and the other when it does not. A new
                    // phase is only chosen while the unit is in its idle action.
                    unit.phase = (byte)(2464932679758599520L >> (phaseRoll << 2) & 15L);

                    return;
                }
                unit.phase = (byte)(1229785283889866064L >> (phaseRoll << 2) & 15L);

                return;
            }
            break;
        case 1:
            if (nearby)
            {
                unit.facing = hero.x > unit.x
                    ? (byte)6 : (byte)4;
                unit.phase = 0;
                unit.setAction(22, 0);

                return;
            }
            
            if (hero.y == unit.y)
            {
                unit.phase = 0;
                unit.setAction(22, 0);

                return;
            }
            
            unit.setAction(hero.y < unit.y ? 25 : 26, 0);

            return;
        case 2:
            // Two bits of roll end this phase about 1 time in 4 per tick.
            if ((roll & 0x30) == 0)
            {
                unit.phase = 0;
                unit.setAction(22, 0);

                return;
            }
            
            unit.setAction(hero.y > unit.y ? 25 : 26, 0);

            return;
        case 3:
            unit.facing = hero.x > unit.x
                          ? (byte)6 : (byte)4;
            
            // The approach ends once the unit is within 25 px of the hero on x, returning it to
            // idle 22.
            if (Math.abs(hero.x - unit.x) > 25)
            {
                unit.setAction(23, 0);
            }
            else
            {
                unit.phase = 0;
                unit.setAction(22, 0);
            }
            break;
        case 4:
            if ((roll & 0x30) == 0)
            {
                unit.phase = 0;
                unit.setAction(22, 0);
            }
            else
            {
                // Picks 23 when the unit faces away from the hero and 24 when it faces the hero.
                // Example: a hero to the right and facing 4 gives 23.
                unit.setAction(unit.facing
                               == (hero.x > unit.x ? 4 : 6) ? 23 : 24, 0);
            }
            break; 
        case 5:
            unit.setAction(34, 0);
            unit.phase = 0;
            break;
        case 6:
            unit.setAction(35, 0);
            unit.phase = 0;
            break;
        default:
            unit.phase = 0;
            break;
        }
    }
    
    /**
     * AI for state 2 units, using the stepSword scheme with idle 36 and moves 37 to 40. The idle
     * choice also sets facing and picks its table by whether the hero is more than 32 px away on
     * x, rather than by laneMask. Phase 3 stops within 40 px, and phase 5 plays 48; phase 6 has no
     * case and is reset by default.
     */
    private void stepRanged(Unit unit)
    {
        boolean nearby = (laneMask & 1 << unit.index) != 0;
        int roll = Game.nextRandom();
        int phaseRoll = roll & 15;
        // turnRoll has 2 bits here, so 1 time in 4 the unit faces away from the hero.
        int turnRoll = roll >> 24 & 3;
        
        switch (unit.phase)
        {
        case 0:
            if (unit.action == 36)
            {
                if (turnRoll == 0)
                {
                    unit.facing = (byte)(hero.x > unit.x ? 4 : 6);
                }
                else
                {
                    unit.facing = (byte)(hero.x > unit.x ? 6 : 4);
                }
                
                if (Math.abs(hero.x - unit.x) > 32)
                {
                    unit.phase = (byte)(4688903840419025189L >> (phaseRoll << 2) & 15L);
                }
                else
                {
                    unit.phase = (byte)(4918512654123012437L >> (phaseRoll << 2) & 15L);
                }
            }
            break;
        case 1:
            if (nearby)
            {
                unit.facing = hero.x > unit.x
                              ? (byte)6 : (byte)4;
                unit.phase = 0;
                unit.setAction(36, 0);
            }
            else if (hero.y == unit.y)
            {
                unit.phase = 0;
                unit.setAction(36, 0);
            }
            else
            {
                unit.setAction(hero.y < unit.y ? 39 : 40, 0);
            }
            break;
        case 2:
            if ((roll & 0x30) == 0)
            {
                unit.phase = 0;
                unit.setAction(36, 0);
            }
            else
            {
                unit.setAction(hero.y > unit.y ? 39 : 40, 0);
            }
            break;
        case 3:
            unit.facing = hero.x > unit.x
                          ? (byte)6 : (byte)4;
            
            if (Math.abs(hero.x - unit.x) > 40)
            {
                unit.setAction(37, 0);
            }
            else
            {
                unit.phase = 0;
                unit.setAction(36, 0);
            }
            break;
        case 4:
            // Three bits of roll end this phase about 1 time in 8 per tick.
            if ((roll & 0x7000) == 0)
            {
                unit.phase = 0;
                unit.setAction(36, 0);
            }
            else
            {
                unit.setAction(unit.facing
                               == (hero.x > unit.x ? 4 : 6) ? 37 : 38, 0);
            }
            break;
        case 5:
            unit.setAction(48, 0);
            unit.phase = 0;
            break;
        default:
            unit.phase = 0;
            break;
        }
    }
    
    /**
     * AI for state 3 units, with idle 49, moves 50 to 53, the table chosen at 16 px and the
     * approach stopping at 32 px. When the chosen move is already the current action it goes to
     * queuedAction instead of another setAction call. As in stepRanged, turnRoll has 2 bits, so 1
     * time in 4 the unit faces away from the hero.
     */
    private void stepCharge(Unit unit)
    {
        boolean nearby = (laneMask & 1 << unit.index) != 0;
        int roll = Game.nextRandom();
        int phaseRoll = roll & 0xf;
        int turnRoll = roll >> 24 & 3;
        int moveAction;
        
        switch (unit.phase)
        {
        case 0:
            if (unit.action == 49)
            {
                if (turnRoll == 0)
                {
                    unit.facing = (byte)(hero.x > unit.x ? 4 : 6);
                }
                else
                {
                    unit.facing = (byte)(hero.x > unit.x ? 6 : 4);
                }
                
                if (Math.abs(hero.x - unit.x) > 16)
                {
                    unit.phase = (byte)(1229854492976244326L >> (phaseRoll << 2) & 15L);
                }
                else
                {
                    unit.phase = (byte)(1247853485724358246L >> (phaseRoll << 2) & 15L);
                }
            }
            break;
        case 1:
            if (nearby)
            {
                unit.facing = hero.x > unit.x ? (byte)6 : (byte)4;
                unit.phase = 0;
                unit.setAction(49, 0);
            }
            else
            {
                if (hero.y == unit.y)
                {
                    unit.phase = 0;
                    unit.setAction(49, 0);
                    return;
                }
                
                moveAction = hero.y < unit.y ? 52 : 53;
                if (moveAction == unit.action)
                {
                    unit.queuedAction = moveAction;
                }
                else
                {
                    unit.setAction(moveAction, 0);
                }
            }
            return;
        case 2:
            if ((roll & 0x30) == 0)
            {
                unit.phase = 0;
                unit.setAction(49, 0);
            }
            else
            {
                moveAction = hero.y > unit.y ? 52 : 53;
                if (moveAction == unit.action)
                {
                    unit.queuedAction = moveAction;
                }
                else
                {
                    unit.setAction(moveAction, 0);
                }
            }
            return;
        case 3:
            unit.facing = hero.x > unit.x ? (byte)6 : (byte)4;
            if (Math.abs(hero.x - unit.x) > 32)
            {
                moveAction = 50;
                if (moveAction == unit.action)
                {
                    unit.queuedAction = moveAction;
                }
                else
                {
                    unit.setAction(moveAction, 0);
                }
            }
            else
            {
                unit.phase = 0;
                unit.setAction(49, 0);
            }
            return;
        case 4:
            // As in stepRanged, three bits end this phase about 1 time in 8 per tick.
            if ((roll & 0x7000) == 0)
            {
                unit.phase = 0;
                unit.setAction(49, 0);
            }
            else
            {
                moveAction = unit.facing == (hero.x > unit.x ? 4 : 6) ? 50 : 51;
                if (moveAction == unit.action)
                {
                    unit.queuedAction = moveAction;
                }
                else
                {
                    unit.setAction(moveAction, 0);
                }
            }
            return;
        case 5:
            unit.setAction(61, 0);
            unit.phase = 0;
            return;
        case 6:
            unit.setAction(62, 0);
            unit.phase = 0;
            return;
        default:
            unit.phase = 0;
            return;
        }
    }
    
    /**
     * AI for state 4 units, following stepSword with idle 63, moves 64 to 67 and single actions 75
     * and 76. It uses the same two phase tables, the same 1-in-16 turn and the same 1-in-4 phase
     * ends.
     */
    private void stepBrute(Unit unit)
    {
        boolean nearby = (laneMask & 1 << unit.index) != 0;
        int roll = Game.nextRandom();
        int phaseRoll = roll & 15;
        int turnRoll = roll >> 24 & 15;
        
        switch (unit.phase)
        {
        case 0:
            if (unit.action == 63)
            {
                if (turnRoll == 0)
                {
                    unit.facing = (byte)(10 - unit.facing);
                }
                
                if (nearby)
                {
                    unit.phase = (byte)(2464932679758599520L >> (phaseRoll << 2) & 15L);
                }
                else
                {
                    unit.phase = (byte)(1229785283889866064L >> (phaseRoll << 2) & 15L);
                }
            }
            break;
        case 1:
            if (nearby)
            {
                unit.facing = hero.x > unit.x ? (byte)6 : (byte)4;
                unit.phase = 0;
                unit.setAction(63, 0);
            }
            else if (hero.y == unit.y)
            {
                unit.phase = 0;
                unit.setAction(63, 0);
            }
            else
            {
                unit.setAction(hero.y < unit.y ? 66 : 67, 0);
            }
            break;
        case 2:
            if ((roll & 0x30) == 0)
            {
                unit.phase = 0;
                unit.setAction(63, 0);
            }
            else
            {
                unit.setAction(hero.y > unit.y ? 66 : 67, 0);
            }
            break;
        case 3:
            unit.facing = hero.x > unit.x
                          ? (byte)6 : (byte)4;
            
            if (Math.abs(hero.x - unit.x) > 25)
            {
                unit.setAction(64, 0);
            }
            else
            {
                unit.phase = 0;
                unit.setAction(63, 0);
            }
            break;
        case 4:
            if ((roll & 0x30) == 0)
            {
                unit.phase = 0;
                unit.setAction(63, 0);
            }
            else
            {
                unit.setAction(unit.facing
                               == (hero.x > unit.x ? 4 : 6) ? 64 : 65, 0);
            }
            break;
        case 5:
            unit.setAction(75, 0);
            unit.phase = 0;
            break;
        case 6:
            unit.setAction(76, 0);
            unit.phase = 0;
            break;
        default:
            unit.phase = 0;
            break;
        }
    }
    
    /**
     * Frees the slot and scores 10 points per point of starting health, but only above 10.
     * Example: spawnUnit maxHp 1 gives 10 health and no points, and object health 5 gives 50
     * health and 500 points.
     */
    private void killUnit(Unit unit)
    {
        unit.state = 0;
        
        if (unit.maxHealth > 10)
        {
            addScore(unit.maxHealth * 10);
        }
    }

    // Applies the attacker's attack to the unit being hit
    private void attackUnit(Unit victim, Unit attacker)
    {
        // The victim becomes the HUD target and its 16-call display restarts even when the hit
        // type ends up 0.
        targetUnit = victim.index;
        blinkTimer = 0;
        byte hitType = attacker.attackType;
        int oldHealth = victim.health;
        victim.health -= attacker.attackPower;
        int dropType = -1;
        
        if (victim.health <= 0)
        {
            victim.health = 0;
            hitType = 2;
            // A killing blow forces the heavy reaction and rolls a drop, and only a roll of 0 or
            // more drops. Tougher victims widen the negative side. Example: 10 health left rolls
            // from -50 up to 4.
            dropType = Game.randomRange(-oldHealth * 5, 4);
        }
        
        // Type 0 attacks only take health: no reaction, score or drop follows.
        if (hitType == 0) return;
        
        // Each case adds 1 to an even base when attacker and victim share a facing (difference 0),
        // and nothing when they face opposite ways (4 against 6 gives 2, shifted to 1). Example: a
        // heavy hit on a state 1 unit with the same facing gives 32, and with opposite facing 31.
        switch (victim.state)
        {
        // Only the hero reaches state 0 here, because both callers skip free pool slots. It never
        // drops, and the hitting unit's attack and the combo history are cleared.
        case 0:
            victim.setAction((hitType == 2 ? 6 : 4) + 1 - (Math.abs(attacker.facing - victim.facing) >> 1), 0);
            dropType = -1;
            attacker.attackPower = 0;
            attacker.attackType = 0;
            clearCombo();
            break;
            
        case 1:
            victim.setAction((hitType == 2 ? 31 : 29) + 1 - (Math.abs(attacker.facing - victim.facing) >> 1), 0);
            victim.phase = 0;
            // Scores 10 points per power point. attacked makes tick end the hero's attack at the
            // close of this tick.
            addScore(attacker.attackPower * 10);
            attacked = true;
            game.sfx.play();
            break;
            
        case 2:
            victim.setAction((hitType == 2 ? 45 : 43) + 1 - (Math.abs(attacker.facing - victim.facing) >> 1), 0);
            victim.phase = 0;
            addScore(attacker.attackPower * 10);
            attacked = true;
            game.sfx.play();
            break;
            
        case 3:
            victim.setAction((hitType == 2 ? 58 : 56) + 1 - (Math.abs(attacker.facing - victim.facing) >> 1), 0);
            victim.phase = 0;
            addScore(attacker.attackPower * 10);
            attacked = true;
            game.sfx.play();
            break;
            
        case 4:
            victim.setAction((hitType == 2 ? 72 : 70) + 1 - (Math.abs(attacker.facing - victim.facing) >> 1), 0);
            victim.phase = 0;
            addScore(attacker.attackPower * 10);
            attacked = true;
            game.sfx.play();
            break;
            
        // A state 6 victim takes the attacker's facing, plays 80, and reads its drop type from
        // objRange of its object. Math.abs allows for the negative objIndex of uncounted objects.
        case 6:
            victim.facing = attacker.facing;
            victim.setAction(80, 0);
            dropType = objRange[Math.abs(victim.objIndex)];
            break;
            
        default:
            break;
        }
        
        if (dropType < 0) return;
        
        int slot;
        if ((slot = findFreeUnit()) >= 0)
        {
            // The drop is kind 7 with 1 health (maxHp -1 negated), action 82 + dropType and an
            // uncounted objIndex. A full pool silently skips it.
            spawnUnit(slot, 7, -1, victim.x, victim.y, 82 + dropType, 6, -32767);
        }
        
    }
    
    /**
     * Spawns proximity objects (trigger -3) of the current section once the hero's x comes within
     * objRange of their spawn x. Setting the trigger to -100 makes each one spawn once. Position
     * -4000 means 20 px past the section end, -2000 and -1000 mean 20 px off the screen's left and
     * right edges, 0 means 20 px left of the strip, and any other value is an offset from
     * viewLeft. Example: position 60, range 10 and viewLeft 256 spawn at 316 once the hero is
     * between 306 and 326.
     */
    private void spawnAhead()
    {
        int spawnX = 0;
        int slot = 0;
        
        for (int index = 0; index < objectCount; index++)
        {
            if (objSection[index] == pathIndex && objTrigger[index] == -3)
            {
                switch (objPosition[index])
                {
                case -4000:
                    spawnX = pathEnd + 20;
                    break;
                    
                case -2000:
                    spawnX = cameraX - 20;
                    break;
                    
                case -1000:
                    spawnX = cameraX + 128 + 20;
                    break;
                    
                case 0:
                    spawnX = viewLeft - 20;
                    break;
                    
                default:
                    spawnX = objPosition[index] + viewLeft;
                    break;
                }
                
                if (inRange(hero.x, spawnX - objRange[index], spawnX + objRange[index]))
                {
                    // A full pool stops the scan. The object keeps trigger -3 and is tried again
                    // on the next call.
                    if ((slot = findFreeUnit()) < 0) return;
                  
                    // Facing 4 when spawned right of the hero, so the unit faces toward it.
                    spawnUnit(slot, objKind[index], objHealth[index], spawnX, objLane[index], objAction[index], spawnX > hero.x ? 4 : 6, objHealth[index] >= 0 ? index : -index);
                    objTrigger[index] = -100;
                    
                    if (objHealth[index] >= 0)
                    {
                        spawnedCount++;
                    }
                }
            }
        }
    
    }
    
    /**
     * Starts the next wave when the previous one is gone. Each call that gets past both checks
     * raises waveTick by one, even when no object uses the new tick.
     */
    private void spawnTimed()
    {
        if (waveActive) return;
        
        // Timed waves stop once spawnedCount has caught up with pendingCount. Each wave tick spawns
        // every object of the current section whose trigger equals the new tick.
        if (spawnedCount >= pendingCount) return;
        
        waveTick++;
        int index;
        
        int slot = 0;
        int spawnX = 0;
        
        for (index = 0; index < objectCount; index++)
        {
            if (objSection[index] == pathIndex && objTrigger[index] == waveTick)
            {
                // A full pool ends this wave early. The next call looks for the following tick, so
                // the rest of this wave is not retried here.
                if ((slot = findFreeUnit()) < 0)
                {
                    return;
                }
                
                switch (objPosition[index])
                {
                case -4000:
                    spawnX = pathEnd + 20;
                    break;
                    
                case -2000:
                    spawnX = cameraX - 20;
                    break;
                    
                case -1000:
                    spawnX = cameraX + 128 + 20;
                    break;
                    
                case 0:
                    spawnX = viewLeft - 20;
                    break;
                    
                default:
                    spawnX = objPosition[index] + viewLeft;
                    break;
                }
                
                spawnUnit(slot, objKind[index], objHealth[index], spawnX, objLane[index], objAction[index], spawnX > hero.x ? 4 : 6, objHealth[index] >= 0 ? index : -index);
                
                if (objHealth[index] >= 0)
                {
                    spawnedCount++;
                }
            }
        }
    }
    
    /**
     * Moves to the next section, or sets screenState 21 once none is left. The new section begins
     * where the last ended, trigger-0 objects spawn at once at pathStart plus their position, and
     * pendingCount counts every object with non-negative health. Example: pathEnd 256 and a width
     * of 320 give a section from 256 to 576.
     */
    private void advancePath()
    {
        pathIndex++;
        if (pathIndex >= pathCount)
        {
            game.screenState = 21;
        }
        else
        {
            int slot;
            int facingX = 0;
            pathStart = pathEnd;
            pathEnd += pathOffsets[pathIndex];
            waveTick  = 0;
            waveActive = false;
            // pendingCount counts the counted objects in this section. Objects with trigger 0 are
            // spawned right away and add to both.
            pendingCount = 0;
            spawnedCount = 0;
            
            for (int index = 0; index < objectCount; index++)
            {
                if (objSection[index] == pathIndex)
                {
                    if (objTrigger[index] == 0)
                    {
                        // With the pool full the loop stops, so the section's remaining objects
                        // are neither spawned nor counted.
                        if ((slot = findFreeUnit()) < 0) return; 
                        
                        facingX = objPosition[index] + viewLeft;
                        spawnUnit(slot, objKind[index], objHealth[index], objPosition[index] + pathStart, objLane[index], objAction[index], facingX > hero.x ? 4 : 6, objHealth[index] >= 0 ? index : -index);
                        
                        if (objHealth[index] >= 0)
                        {
                            spawnedCount++;
                            pendingCount++;
                        }
                    }
                    else if (objHealth[index] >= 0)
                    {
                        pendingCount++;
                    }
                }
            }
        }
    }
    
    /**
     * While pathStart lies ahead, viewLeft follows the camera, so the camera can move right but
     * never back behind it. Once the camera passes pathStart, viewLeft locks there. The camera
     * keeps the hero between screen x 48 and 80, moves at most 8 px per tick, and stays within
     * viewLeft to pathEnd - 128. Example: an offset of 100 moves it 8, 85 moves it 5, and 40 moves
     * it back 8.
     */
    private void scrollCamera()
    {
        if (pathStart > viewLeft)
        {
            viewLeft = cameraX;
        }
        else
        {
            viewLeft = pathStart;
        }
        
        int offset;
        if ((offset = hero.x - cameraX) > 80)
        {
            cameraX += Math.min(offset - 80, 8);
            cameraX = clamp(cameraX, viewLeft, pathEnd - 128);
        }
        else if (offset < 48)
        {
            cameraX += Math.max(offset - 48, -8);
            cameraX = clamp(cameraX, viewLeft, pathEnd - 128);
        }
    }
    
    private void addScore(int points)
    {
        // One life is won per call when the score crosses a multiple of 20000, up to 9 lives.
        // Example: 19990 + 50 = 20040 wins one life. A gain that crosses several multiples still
        // wins only one.
        int oldScoreStep = scoreValue / 20000;
        scoreValue += points;
        int newScoreStep = scoreValue / 20000;
        
        if (newScoreStep > oldScoreStep && lives < 9)
        {
            lives++;
        }
    }
    
    /**
     * Adds a 1 to 9 key as the new low nibble, keeping the latest 15 digits. The mask drops the
     * oldest digit before the shift, so the top nibble stays clear and the value stays positive.
     * Any other key, 0 included, empties the history. Example: 2 then 6 gives 0x26.
     */
    public static void pushCombo(int keyCode)
    {
        if (keyCode > Canvas.KEY_NUM9)
        {
            clearCombo();
        }
        else if (keyCode < Canvas.KEY_NUM1)
        {
            clearCombo();
        }
        else
        {
            long digit = keyCode - Canvas.KEY_NUM0;
            comboBits &= 0xFFFFFFFFFFFFFFL;
            comboBits <<= 4;
            comboBits |= digit;
        }
    }
    
    public static void clearCombo()
    {
    
        comboBits = 0;

    }
    
    /**
     * True when the pattern's digits appear as a consecutive run anywhere in the history. Each
     * outer step drops the newest digit to try an earlier end point. The AND is a quick filter,
     * and the inner loop then compares nibble by nibble until the pattern is used up. Example:
     * history 0x2636 with pattern 0x26 fails twice and matches at 0x26. A zero pattern matches any
     * non-empty history.
     */
    private static boolean matchCombo(long pattern)
    {
    
        for (long history = comboBits; history > 0L; history >>= 4)
        {
        
            if ((history & pattern) == pattern)
            {
            
                long remaining = pattern;
                long tail = history;
                
                while (remaining > 0L && (tail & 15L) == (remaining & 15L))
                {
                
                    tail >>= 4;
                    remaining >>= 4;
                    
                }
                
                if (remaining == 0L)
                {
                
                    return true;
                    
                }
                
            }
            
        }
        
        return false;

    }
    
    /**
     * Returns the lowest free pool index, or -1 when all 32 are in use. Every caller skips its
     * spawn on -1.
     */
    private int findFreeUnit()
    {
    
        for (int index = 0; index < 32; index++)
        {
        
            if (units[index].state == 0)
            {
            
                return index;
        
            }
            
        }
        
        return -1;
        
    }
    
    /**
     * Reuses a pool slot, so each spawn sets these fields again. A positive maxHp is scaled by 10,
     * while zero or a negative value is negated into raw health (-1 gives 1, 0 gives 0). maxHealth
     * keeps the starting value for the HUD bar and killUnit's score.
     */
    private void spawnUnit(int slot, int unitClass, int maxHp, int x, int y, int action, int facing, int objIndex)
    {
    
        units[slot].setKind(unitClass);
        units[slot].health = maxHp > 0 ? maxHp * 10 : -maxHp;
        units[slot].maxHealth = units[slot].health;
        // objIndex is negative for objects with negative health, which never count toward the
        // section's quota. -32767 marks units that do not come from level data.
        units[slot].objIndex = (short)objIndex;
        units[slot].x = x;
        units[slot].y = y;
        // Facing 4 is left and 6 is right.
        units[slot].facing = (byte)facing;
        units[slot].setAction(action, 0);
        
    }
    
    /**
     * Reacts to event codes raised for a unit. Event 10 moves a level-object unit to a random spot
     * in the strip while its object belongs to the current section, and frees it otherwise. Event
     * 44 spawns a kind 8 unit with action 88 at the unit's position. Events 16 and 84 move the
     * unit to a random spot up to 20 px outside the strip.
     */
    public final void onUnitEvent(Unit unit, int event)
    {
    
        switch (event)
        {
        
            case 10:
                int index;
                // Extras carry objIndex -32767, and its absolute value can never be below a count
                // read as a short, so they are freed.
                if ((index = Math.abs(unit.objIndex)) < objectCount)
                {
                
                    if (objSection[index] != pathIndex)
                    {
                    
                        unit.state = 0;
                        return;
                        
                    }
                    
                    unit.x = Game.randomRange(viewLeft, pathEnd);
                    unit.y = Game.randomRange(5, 55);
                    return;
                    
                }
                else
                {
                
                    unit.state = 0;
                    return;
                    
                }
            case 44:
                int slot;
                if ((slot = findFreeUnit()) >= 0)
                {
                
                    spawnUnit(slot, 8, 1, unit.x, unit.y, 88, unit.facing, -32767);
                    
                }
                
                return;
            case 16:
            case 84:
                unit.x = Game.randomRange(viewLeft - 20, pathEnd + 20);
                unit.y = Game.randomRange(5, 55);
                return;
            default:
                return;
                
        }
        
    }
    
    public static boolean isAlive(Unit unit)
    {
    
        return false;
        
    }
    
    /**
     * Starts a magic effect for the slot just spent. Slots 0, 3 and 4 switch every unit in states
     * 1 to 4 to actions 28, 42, 55 or 69. Slot 1 first adds a kind 9 unit one y step below each
     * such unit, so drawUnits draws it after the unit, then does the same. Other slots go straight
     * to hero action 21 and screenState 22, after which applyMagic applies the effect.
     */
    private void onSlotCommand(int slot)
    {
    
        int freeSlot;
        switch (slot)
        {
        
            case 3:
            case 4:
            case 0:
                break;
            case 1:
                for (int index = 0; index < 32; index++)
                {
                
                    switch (units[index].state)
                    {
                    
                        case 2:
                        case 3:
                        case 4:
                        case 1:
                            
                            if ((freeSlot = findFreeUnit()) < 0)
                            {
                            
                                return;
                            
                            }
                            
                            spawnUnit(freeSlot, 9, 1, units[index].x, units[index].y + 1, 91, 6, -32767);
                            break;
                        default:
                            break;
                    
                    }
                    
                }
                break;
            default:
                hero.setAction(21, 0);
                game.screenState = 22;
                return;
        
        }
        
        for (int index = 0; index < 32; index++)
        {
        
            switch (units[index].state)
            {
                case 1:
                    units[index].setAction(28, 0);
                    units[index].phase = 0;
                    break;
                case 2:
                    units[index].setAction(42, 0);
                    units[index].phase = 0;
                    break;
                case 3:
                    units[index].setAction(55, 0);
                    units[index].phase = 0;
                    break;
                case 4:
                    units[index].setAction(69, 0);
                    units[index].phase = 0;
                    break;
                default:
                    break;
            }
            
        }
        
        hero.setAction(21, 0);
        game.screenState = 22;
        
    }

    /**
     * Spawns uncounted kind 9 units during the effect, using one random byte per call. Slot 0
     * spawns 48 times in 256 at the strip's left margin, slot 2 32 in 256 near the hero while
     * healing 5 up to maxHealth, slot 3 64 in 256 and slot 4 48 in 256 anywhere in the strip, and
     * slot 1 none. (nextRandom & 2) + 4 picks facing 4 or 6.
     */
    private void spawnRandom()
    {
        int slot;
        if ((slot = findFreeUnit()) < 0)
        {
            return;
        }
        
        int roll = Game.nextRandom() & 0xff;
        switch (selectedSlot)
        {
        case 0:
            if (roll < 48)
            {
                spawnUnit(slot, 9, 1, viewLeft - 20, Game.randomRange(5, 55), 90, 6, -32767);
            }
            break;
            
        case 1:
            return;
            
        case 2: // also heals the hero
            if (roll < 32)
            {
                spawnUnit(slot, 9, 1, Game.randomRange(-10, 10) + hero.x,
                          hero.y + 1, 92, (Game.nextRandom() & 2) + 4, -32767);
                
                hero.health += 5;
                if (hero.health > hero.maxHealth)
                {
                    hero.health = hero.maxHealth;
                }
            }
            break;
            
        case 3:
            if (roll < 64)
            {
                spawnUnit(slot, 9, 1, Game.randomRange(viewLeft - 20, pathEnd + 20), Game.randomRange(5, 55), 93, 6, -32767);
            }
            break;
            
        case 4:
            if (roll < 48)
            {
                spawnUnit(slot, 9, 1, Game.randomRange(viewLeft - 20, pathEnd + 20), Game.randomRange(5, 55), 94, (Game.nextRandom() & 2) + 4, -32767);
            }
            break;
            
        default:
            break;
            
        }
        
    }
    
    /**
     * Box test with inclusive edges, so boxes that only touch count as overlapping. Example: x1 0
     * with w1 10 against x2 10 is not rejected.
     */
    private static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2,
                                    int h2)
    {
    
        if (x1 + w1 < x2)
        {
        
            return false;
            
        }
        
        if (y1 + h1 < y2)
        {
        
            return false;
            
        }
        
        if (x2 + w2 < x1)
        {
        
            return false;
            
        }
        
        if (y2 + h2 < y1)
        {
        
            return false;
            
        }
        
        return true;
        
    }
    
    /**
     * Inclusive on both ends. Example: value 60 with bounds 5 and 55 gives 55, and 3 gives 5.
     */
    private static int clamp(int value, int min, int max)
    {
    
        if (value < min)
        {
        
            return min;
            
        }
        
        return value > max ? max : value;
        
    }
    
    /**
     * Inclusive on both ends, the same bounds clamp uses.
     */
    public static boolean inRange(int value, int min, int max)
    {
    
        if (value < min)
        {
        
            return false;
            
        }
        
        if (value > max)
        {
        
            return false;
            
        }
        
        return true;
        
    }
    
    /**
     * Creates the hero and the 32 pool units against this engine, and sets the colour tables that
     * drawHud and drawSlots index.
     */
    public BattleEngine(Game game) {
        hpColors = new int[]
        {
            0xff0000, 0xffff00, 0xaaff00, 0x00aaff, 0xaa00ff, 0xff00aa
        };
        
        bgColors = new int[] {
            0xffaa00, 0x00ff00, 0x00ddff, 0xff0000, 0xcc9955, 0x999999
        };
        
        this.game = game;
        hero = new Unit(this);
        hero.setKind(0);
        // The hero is outside the pool. Pool units use their array index as their bit in
        // laneMask and drawn, which is why the pool is 32, the width of an int.
        hero.index = -1;
        // Caps the heal in spawnRandom. The hero bar's 50 px scale also assumes 100.
        hero.maxHealth = 100;
        units = new Unit[32];
       
        for (int index = 0; index < 32; index++)
        {
        
            units[index] = new Unit(this);
            units[index].index = index;
            
        }
        
    }
    
}

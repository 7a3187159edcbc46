import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives the game by calling step, keyPressed and paint directly. The loop thread is never
 * started, so each step is exactly one tick.
 */
public class GameTest
{
    private Game game;
    private BattleEngine engine;
    
    @BeforeClass
    public static void startDevice()
    {
        // The emulator's device, without a window, gives the MIDP classes their images and fonts
        org.microemu.app.Headless.main(new String[0]);
    }
    
    @Before
    public void startGame()
    {
        game = new Game();
        engine = game.engine;
        press(Canvas.KEY_NUM5); // the title starts stage 1
    }
    
    private void press(int keyCode)
    {
        game.keyPressed(keyCode);
        // The key is pressed and released at once, so nothing stays held and no repeat reaches the
        // engine on later steps.
        game.keyReleased(keyCode);
    }
    
    private void steps(int count)
    {
        for (int i = 0; i < count; i++)
        {
            game.step();
        }
    }
    
    private int count(int state)
    {
        int found = 0;
        for (int i = 0; i < 32; i++)
        {
            found += engine.units[i].state == state ? 1 : 0;
        }
        return found;
    }
    
    /** Puts a pool unit of the given kind before the hero, in an action that its AI lets end. */
    private Unit enemy(int kind, int action, int dx)
    {
        // Pool unit 31 is borrowed so the stage's own units stay where they are.
        Unit unit = engine.units[31];
        unit.setKind(kind);
        unit.health = unit.maxHealth = 30;
        unit.objIndex = -32767;
        unit.x = engine.hero.x + dx;
        unit.y = engine.hero.y;
        // Standing right of the hero (dx > 0), the enemy faces left (4) toward it.
        unit.facing = (byte)(dx > 0 ? 4 : 6);
        unit.setAction(action, 0);
        return unit;
    }
    
    @Test
    public void startingGivesStageOne()
    {
        assertEquals(1, engine.stage);
        assertEquals(2, engine.lives);
        assertEquals(0x11111, engine.slotCodes);
        assertEquals(32, engine.hero.x);
        assertEquals(30, engine.hero.y);
        assertEquals(100, engine.hero.health);
        assertEquals(17, game.screenState);
        assertEquals(2, count(1)); // the two entry swords
        assertEquals(1, count(6)); // and the breakable object
        
        // The stage intro gives way to play after a while
        steps(26);
        assertEquals(16, game.screenState);
    }
    
    /** Walks right through the stage, beating each enemy as it appears, and paints every tick. */
    private int clearStage()
    {
        Image screen = Image.createImage(128, 128);
        // 6 stays held for the whole run, so it repeats every tick and the hero keeps walking
        // right.
        game.keyPressed(Canvas.KEY_NUM6);
        int beaten = 0;
        // The run is capped at 3000 ticks in case the stage never ends.
        for (int tick = 0; tick < 3000 && game.screenState == 16; tick++)
        {
            game.step();
            game.paint(screen.getGraphics());
            for (int i = 0; i < 32; i++)
            {
                Unit unit = engine.units[i];
                if (unit.state >= 1 && unit.state <= 4)
                {
                    // Negating the state finishes each fighter (kinds 1..4) the way advanceFrame
                    // does, without any fighting.
                    unit.state = -unit.state;
                    beaten++;
                }
            }
        }
        game.keyReleased(Canvas.KEY_NUM6);
        return beaten;
    }
    
    @Test
    public void clearingEachSectionEndsTheStage()
    {
        // A key skips the stage intro (17) and enters play (16).
        press(Canvas.KEY_NUM5);
        // Stage 1 has 2 entry swords, then 4 enemies in timed waves and 2 that wait ahead
        assertEquals(8, clearStage());
        assertEquals(21, game.screenState);
        
        // This waits past the 25 ticks the clear screen holds.
        steps(27);
        assertEquals(2, engine.stage);
        assertEquals(17, game.screenState);
        
        // A section of 2 entry swords and 2 timed waves of one sword spawns all four
        engine.levelData = new LevelData("/mixed/");
        engine.startLevel();
        press(Canvas.KEY_NUM5);
        assertEquals(4, clearStage());
    }
    
    @Test
    public void keysWalkChooseSlotsAndStartCombos()
    {
        press(Canvas.KEY_NUM5);
        int x = engine.hero.x;
        game.keyPressed(Canvas.KEY_NUM6);
        steps(6);
        game.keyReleased(Canvas.KEY_NUM6);
        assertTrue(engine.hero.x > x);
        steps(8);
        
        // # moves the slot selection up and * moves it down with wrap: from 1, two steps down give
        // 4.
        press(Canvas.KEY_POUND);
        assertEquals(1, engine.selectedSlot);
        press(Canvas.KEY_STAR);
        press(Canvas.KEY_STAR);
        assertEquals(4, engine.selectedSlot);
        
        // 6 then 5 facing right is the dash strike
        press(Canvas.KEY_NUM6);
        press(Canvas.KEY_NUM5);
        steps(1);
        assertEquals(11, engine.hero.action);
        steps(6);
        
        // 5 starts the jab, and 5 during it queues the punch
        press(Canvas.KEY_NUM5);
        steps(1);
        assertEquals(8, engine.hero.action);
        // A second 5 during the jab queues the punch (triggerValue -9), which starts when the
        // jab's 4 ticks end.
        press(Canvas.KEY_NUM5);
        steps(4);
        assertEquals(9, engine.hero.action);
        steps(10);
        
        // A facing-bound entry needs that facing: 4 5 facing right is a plain jab
        BattleEngine.pushCombo(Canvas.KEY_NUM4);
        press(Canvas.KEY_NUM5);
        steps(1);
        assertEquals(8, engine.hero.action);
    }
    
    @Test
    public void hitsTakeHealthAndKillsScore()
    {
        press(Canvas.KEY_NUM5);
        Unit sword = enemy(1, 27, 15);
        press(Canvas.KEY_NUM5);
        // The jab's power of 8 takes 30 down to 22. A hit scores 80 and a kill 300 more.
        steps(2);
        assertEquals(22, sword.health);
        assertEquals(80, engine.scoreValue);
        
        // A killing blow crossing 20000 points wins a life, and the body is removed and scored
        engine.scoreValue = 19990;
        sword = enemy(1, 27, 15);
        // At 5 health one jab kills.
        sword.health = 5;
        steps(4);
        press(Canvas.KEY_NUM5);
        steps(2);
        // Action 31 is the sword knocked down from the front.
        assertEquals(31, sword.action);
        assertEquals(3, engine.lives);
        steps(11);
        assertEquals(0, sword.state);
        assertEquals(19990 + 80 + 300, engine.scoreValue);
    }
    
    @Test
    public void brokenObjectDropsItsItem()
    {
        press(Canvas.KEY_NUM5);
        for (int i = 0; i < 32; i++)
        {
            if (engine.units[i].state == 1)
            {
                engine.units[i].state = 0;
            }
        }
        Unit crate = engine.units[2];
        assertEquals(6, crate.state);
        // 15 px left of the crate is inside the hero's 22 px reach.
        engine.hero.x = crate.x - 15;
        press(Canvas.KEY_NUM5);
        steps(3);
        // Action 80 is the object breaking.
        assertEquals(80, crate.action);
        
        // Stage 1's first object drops the item of slot 2, picked up with 5
        assertEquals(1, count(7));
        steps(1);
        engine.hero.x += 10;
        press(Canvas.KEY_NUM5);
        // Slot codes hold one hex digit per slot, with slot 0 lowest. The pickup turns slot 2 from
        // 1 into 2.
        assertEquals(0x11211, engine.slotCodes);
        assertEquals(0, count(7));
        
        // The 8 breaking ticks end at NEXT -1, which finishes the crate.
        steps(8);
        assertEquals(0, crate.state);
    }
    
    @Test
    public void magicSpendsAnItemAndStrikesEveryEnemy()
    {
        press(Canvas.KEY_NUM5);
        press(Canvas.KEY_NUM0);
        // Casting takes slot 0's digit to 0 and enters the magic screen (22) with the hero in the
        // cast (21).
        assertEquals(0x11110, engine.slotCodes);
        assertEquals(22, game.screenState);
        assertEquals(21, engine.hero.action);
        
        // The 16-tick cast ends and play resumes.
        steps(16);
        assertEquals(16, game.screenState);
        for (int i = 0; i < 2; i++)
        {
            assertEquals(0, engine.units[i].health);
        }
        
        // Slot 0 is empty now
        press(Canvas.KEY_NUM0);
        assertEquals(0x11110, engine.slotCodes);
        assertEquals(16, game.screenState);
    }
    
    @Test
    public void stunMagicStopsEnemies()
    {
        press(Canvas.KEY_NUM5);
        // # selects slot 1 before casting.
        press(Canvas.KEY_POUND);
        press(Canvas.KEY_NUM0);
        assertEquals(2, count(9)); // an effect on each sword
        assertEquals(28, engine.units[0].action);
        steps(16);
        assertEquals(27, engine.units[0].action);
        steps(1);
        assertEquals(0, count(9)); // the effects end with their action
    }
    
    @Test
    public void knockedDownSwordGetsUpElsewhere()
    {
        press(Canvas.KEY_NUM5);
        Unit sword = enemy(1, 31, 15);
        sword.objIndex = 0; // stage 1's first sword
        steps(15);
        int x = sword.x;
        int y = sword.y;
        steps(1);
        assertTrue(sword.x != x || sword.y != y);
        assertTrue(sword.x >= 0 && sword.x <= 256);
    }
    
    @Test
    public void knockDownAtNoHealthCostsALife()
    {
        press(Canvas.KEY_NUM5);
        // At 5 health the heavy slash (power 12, knock-down) leaves the hero at 0.
        engine.hero.health = 5;
        enemy(1, 35, 15);
        steps(6);
        // Action 6 is the hero knocked down from the front.
        assertEquals(6, engine.hero.action);
        // When the 10-tick knock-down ends at 0 health, a life is spent and health refills to 100.
        steps(10);
        assertEquals(1, engine.lives);
        assertEquals(100, engine.hero.health);
        
        // With no life left the game is over
        steps(5);
        engine.lives = 0;
        engine.hero.health = 5;
        enemy(1, 35, 15);
        steps(17);
        assertEquals(19, game.screenState);
        press(Canvas.KEY_NUM5);
        assertEquals(0, game.screenState);
    }
    
    @Test
    public void stagesFollowUntilTheEnding()
    {
        for (int stage = 2; stage <= 4; stage++)
        {
            engine.nextLevel();
            assertEquals(stage, engine.stage);
            assertEquals(17, game.screenState);
            press(Canvas.KEY_NUM5);
            assertTrue(clearStage() > 0);
            assertEquals(21, game.screenState);
        }
        engine.nextLevel();
        assertEquals(18, game.screenState);
        press(Canvas.KEY_NUM5);
        assertEquals(0, game.screenState);
    }
    
    @Test
    public void softKeyPauses()
    {
        press(Canvas.KEY_NUM5);
        press(-6);
        assertEquals(6, game.screenState);
        int x = engine.units[0].x;
        // While paused, ticks leave the units where they are.
        steps(20);
        assertEquals(x, engine.units[0].x);
        press(Canvas.KEY_NUM5);
        assertEquals(16, game.screenState);
    }
    
    @Test
    public void paintsWorldAndMagic()
    {
        press(Canvas.KEY_NUM5);
        steps(1);
        // With pool unit 31 active the stage's first sword is drawn too
        enemy(1, 27, -25);
        Image screen = Image.createImage(128, 128);
        game.paint(screen.getGraphics());
        assertTrue(engine.units[0].drawn);
        int[] pixels = new int[128 * 128];
        screen.getRGB(pixels, 0, 128, 0, 0, 128, 128);
        // Tiles, mirrored or not, fill the rows at both sides of y 68, and the hero stands on them
        assertEquals(0xFF806040, pixels[60 * 128 + 100]);
        assertEquals(0xFF806040, pixels[80 * 128 + 100]);
        assertEquals(0xFF3060FF, pixels[(engine.hero.y + 67) * 128 + engine.hero.x]);
        
        press(Canvas.KEY_NUM0);
        game.paint(screen.getGraphics());
        screen.getRGB(pixels, 0, 128, 0, 0, 128, 128);
        assertEquals(0xFF3060FF, pixels[(engine.hero.y + 67) * 128 + engine.hero.x]);
        assertEquals(0xFF202040, pixels[0]);
    }
    
    @Test
    public void thrownMissileHurtsTheHero()
    {
        press(Canvas.KEY_NUM5);
        enemy(2, 48, 40);
        int missiles = 0;
        // This loops until the first hit lands, for at most 30 ticks.
        for (int tick = 0; tick < 30 && engine.hero.health == 100; tick++)
        {
            game.step();
            missiles += count(8);
        }
        assertTrue(missiles > 0);
        // The missile's power of 10 takes 100 down to 90.
        assertEquals(90, engine.hero.health);
        // With its power spent by the hit, the missile finishes on the next tick.
        steps(1);
        assertEquals(0, count(8));
    }
}

/*
 * Runs the game: a thread calls step and then paints, aiming for one tick every 80 ms, while key
 * events change the screen state or pass keys to the BattleEngine. step, paint and the key
 * handlers are synchronized on the canvas, so a key never lands mid-tick or mid-paint. screenState
 * picks what each of them does: 0 title, 17 stage intro, 16 play, 22 magic, 6 pause, 21 stage
 * clear, 18 the end and 19 game over. The engine sets it as well. The constructor loads the shared
 * art and hands it to the engine.
 */
import com.nokia.mid.ui.DirectUtils;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Game extends Canvas implements Runnable
{
    // Screen states besides the engine's: 0 is the title
    public int screenState;
    public int ringRadius;
    
    public FrameStrip tiles;
    public FrameStrip[] sprites;
    public SoundEffect sfx;
    public BattleEngine engine;
    
    private LevelData resources;
    private int shownScreen;
    private int screenTicks;
    private int heldKey;
    private int heldTicks;
    private static Random random = new Random();
    
    public Game()
    {
        setFullScreenMode(true);
        
        // Art entries: 0 tiles, 1 + kind for each unit kind, 11..15 the HUD, 16 + id backdrops
        resources = new LevelData("/art/");
        // The tile strip holds 18 frames and each unit kind's strip holds 6, all cut out only when
        // first drawn.
        tiles = new FrameStrip(resources, 0, 18);
        sprites = new FrameStrip[10];
        for (int kind = 0; kind < 10; kind++)
        {
            sprites[kind] = new FrameStrip(resources, 1 + kind, 6);
        }
        sfx = new SoundEffect();
        
        engine = new BattleEngine(this);
        // Stages are read from their own folder, so stage entries and art entries are numbered
        // apart.
        engine.levelData = new LevelData("/stages/");
        engine.resources = resources;
        // The engine keeps these HUD images in its own fields, apart from the loader's cache.
        engine.iconSheet = resources.image(11);
        engine.hudSheet = resources.image(12);
        engine.slotFrame = resources.image(13);
        engine.cursorImage = resources.image(14);
        engine.flashImage = resources.image(15);
    }
    
    public final void run()
    {
        while (true)
        {
            long start = System.currentTimeMillis();
            step();
            repaint();
            // This waits until the paint has finished, so the time measured below covers both the
            // tick and the drawing.
            serviceRepaints();
            // The sleep is whatever is left of 80 ms: a 30 ms frame sleeps 50, and a frame that
            // overruns still sleeps 1 ms so the event thread can run.
            long rest = 80 - (System.currentTimeMillis() - start);
            try
            {
                Thread.sleep(rest > 0 ? rest : 1);
            }
            catch (InterruptedException e)
            {
            }
        }
    }
    
    /**
     * One tick of the loop.
     */
    public final synchronized void step()
    {
        // screenTicks restarts whenever the state changes, whoever changed it, so it is 1 on the
        // first tick of each new state.
        if (screenState != shownScreen)
        {
            shownScreen = screenState;
            screenTicks = 0;
        }
        screenTicks++;
        
        switch (screenState)
        {
        case 17:
            // The intro gives way to play on its 26th tick, unless a key skips it first.
            if (screenTicks > 25)
            {
                screenState = 16;
            }
            break;
            
        case 16:
            // A held key repeats from the tick after it was pressed, counting 1, 2, 3...
            if (heldKey != 0)
            {
                engine.onKeyRepeat(heldKey, ++heldTicks);
            }
            engine.tick();
            break;
            
        // In the magic state the engine's normal tick is not called.
        case 22:
            engine.updateMagic();
            break;
            
        case 21:
            // Stage clear moves on by itself after 25 ticks, or sooner on any key.
            if (screenTicks > 25)
            {
                engine.nextLevel();
            }
            break;
        }
    }
    
    protected final synchronized void keyPressed(int keyCode)
    {
        // Every press in any state becomes the held key and restarts its repeat count. Only the
        // release of that same key clears it, so a second key takes the repeat over.
        heldKey = keyCode;
        heldTicks = 0;
        
        switch (screenState)
        {
        case 0:
            engine.startLevel();
            break;
            
        case 17:
        case 6:
            screenState = 16;
            break;
            
        case 16:
            // The static pushCombo records each play key before onKey handles it.
            BattleEngine.pushCombo(keyCode);
            engine.onKey(keyCode);
            break;
            
        case 21:
            engine.nextLevel();
            break;
            
        case 18:
        case 19:
            screenState = 0;
            break;
        }
    }
    
    protected final synchronized void keyReleased(int keyCode)
    {
        if (keyCode == heldKey)
        {
            heldKey = 0;
        }
    }
    
    protected final synchronized void paint(Graphics graphics)
    {
        // The wrapper is fetched on every paint because it draws through this call's Graphics.
        // Unit.draw uses it to mirror sprites.
        engine.directGraphics = DirectUtils.getDirectGraphics(graphics);
        graphics.setColor(0);
        // The whole screen is cleared to black first, so each state draws onto an empty frame.
        graphics.fillRect(0, 0, getWidth(), getHeight());
        
        switch (screenState)
        {
        case 0:
            drawText(graphics, "BATTLE", 40);
            drawText(graphics, "PRESS A KEY", 70);
            break;
            
        case 17:
            // The intro shows the world under the stage label.
            engine.renderWorld(graphics);
            drawText(graphics, "STAGE " + engine.stage, 50);
            break;
            
        case 16:
            engine.renderWorld(graphics);
            break;
            
        case 22:
            engine.renderMagic(graphics);
            break;
            
        case 6:
            drawText(graphics, "PAUSE", 50);
            break;
            
        case 21:
            drawText(graphics, "STAGE CLEAR", 50);
            break;
            
        case 18:
            drawText(graphics, "THE END", 40);
            drawText(graphics, "SCORE " + engine.scoreValue, 70);
            break;
            
        case 19:
            drawText(graphics, "GAME OVER", 40);
            drawText(graphics, "SCORE " + engine.scoreValue, 70);
            break;
        }
    }
    
    private static void drawText(Graphics graphics, String text, int y)
    {
        graphics.setColor(0xFFFFFF);
        // The text is centred on x 64, which is mid-screen only on a 128-pixel-wide display,
        // because getWidth is not consulted.
        graphics.drawString(text, 64, y, Graphics.TOP | Graphics.HCENTER);
    }
    
    public final void drawBackdrop(Graphics graphics, int backdropId)
    {
        graphics.drawImage(resources.image(16 + backdropId), 0, 0, Graphics.TOP | Graphics.LEFT);
    }
    
    public static void drawRegion(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int w, int h)
    {
        graphics.drawRegion(image, srcX, srcY, w, h, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }
    
    public static int cycleDown(int value, int count, boolean wrap)
    {
        if (--value < 0)
        {
            // Steps down within 0..count-1. For example, value 0 with count 5 gives 4 if wrap is
            // set and 0 if it is not.
            value = wrap ? count - 1 : 0;
        }
        return value;
    }
    
    public static int cycleUp(int value, int count, boolean wrap)
    {
        if (++value >= count)
        {
            // For example, value 4 with count 5 gives 0 if wrap is set and stays 4 if it is not.
            value = wrap ? 0 : count - 1;
        }
        return value;
    }
    
    public static int nextRandom()
    {
        return random.nextInt();
    }
    
    /**
     * Both ends are included.
     */
    public static int randomRange(int min, int max)
    {
        // max must not be below min, or the bound passed to nextInt is not positive and the call
        // throws. For example, randomRange(2, 4) draws nextInt(3), a value from 0 to 2, and
        // returns 2 to 4.
        return min + random.nextInt(max - min + 1);
    }
}

/*
 * The first startApp builds the Game canvas, shows it and runs its loop on its own thread; later
 * startApp calls change nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class BattleMIDlet extends MIDlet
{
    private Game game;
    
    protected void startApp()
    {
        if (game == null)
        {
            game = new Game();
            Display.getDisplay(this).setCurrent(game);
            new Thread(game).start();
        }
    }
    
    protected void pauseApp()
    {
    }
    
    protected void destroyApp(boolean unconditional)
    {
    }
}

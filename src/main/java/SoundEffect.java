import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

/**
 * The hit sound: a short tone.
 */
public final class SoundEffect
{
    public final void play()
    {
        try
        {
            // This plays tone 76 for 60 ms at volume 80. A device that cannot play it stays
            // silent.
            Manager.playTone(76, 60, 80);
        }
        catch (MediaException e)
        {
        }
    }
}

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Reads the numbered entries of one resource folder: entry n is the file named by the prefix and
 * n, read as data by open, or as an image by image, ".png" added. Images are kept until release.
 */
public final class LevelData
{
    private String prefix;
    private DataInputStream stream;
    private Image[] images;
    
    public LevelData(String prefix)
    {
        this.prefix = prefix;
        // Entries run from 0 to 31. A higher entry makes image throw
        // ArrayIndexOutOfBoundsException.
        images = new Image[32];
    }
    
    public final DataInputStream open(int entry)
    {
        // Only the latest stream is kept, so each open is paired with one close before the next
        // open. close needs an open first.
        stream = new DataInputStream(getClass().getResourceAsStream(prefix + entry));
        return stream;
    }
    
    public final void close()
    {
        try
        {
            stream.close();
        }
        catch (IOException e)
        {
        }
        stream = null;
    }
    
    public final Image image(int entry)
    {
        if (images[entry] == null)
        {
            try
            {
                images[entry] = Image.createImage(prefix + entry + ".png");
            }
            catch (IOException e)
            {
                // A missing image ends the game with an unchecked exception that names the path.
                throw new RuntimeException(prefix + entry + ".png");
            }
        }
        return images[entry];
    }
    
    public final void release()
    {
        // A new array makes every image reload on its next use. FrameStrip notices the new Image
        // and cuts its frames again.
        images = new Image[32];
    }
}

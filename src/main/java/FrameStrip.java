import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Equal frames stacked top to bottom in one image of the art. setFrame puts the chosen frame in
 * image.
 */
public final class FrameStrip
{
    public Image image;
    
    private LevelData source;
    private int entry;
    private int frameCount;
    private Image strip;
    private Image[] frames;
    
    public FrameStrip(LevelData source, int entry, int frameCount)
    {
        this.source = source;
        this.entry = entry;
        this.frameCount = frameCount;
    }
    
    public final void setFrame(int frame)
    {
        // The art is loaded again after each release, and the frames are cut again from it.
        Image loaded = source.image(entry);
        // A different Image from source means the art was released and reloaded, so frames cut
        // from the old strip are dropped.
        if (loaded != strip)
        {
            strip = loaded;
            frames = new Image[frameCount];
        }
        
        if (frames[frame] == null)
        {
            // Frames split the height evenly: a 108 px strip of 18 frames gives 6 px per frame,
            // and frame 2 starts at y 12.
            int height = strip.getHeight() / frameCount;
            frames[frame] = Image.createImage(strip, 0, frame * height, strip.getWidth(), height, Sprite.TRANS_NONE);
        }
        image = frames[frame];
    }
}

import javax.microedition.lcdui.Image;

/**
 * Lightweight wrapper around a single {@link Image}.
 */
public final class ImageHolder
{
    /** The wrapped image. */
    Image image;

    /**
     * @param image the image to wrap
     */
    public ImageHolder(Image image)
    {
        this.image = image;
    }

    /**
     * Leaves image null until it is assigned.
     */
    public ImageHolder()
    {
    }
}

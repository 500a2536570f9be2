/*
 * Wraps an LCDUI Image; createFromRgb builds one from pixel data via Image.createRGBImage, while
 * the public constructor leaves image null.
 */
import javax.microedition.lcdui.Image;

public final class RgbImage {

    public static RgbImage createFromRgb(int[] rgb, int width, int height, boolean processAlpha) {
        return new RgbImage(Image.createRGBImage(rgb, width, height, processAlpha));
    }
    Image image;

    private RgbImage(Image image) {
        this.image = image;
    }

    public RgbImage() {}
}

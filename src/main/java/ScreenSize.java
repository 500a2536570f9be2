/**
 * Screen dimension values used by {@link Config}.
 */
final class ScreenSize
{
    /** Screen width in pixels. */
    public static int screenWidth = 240;

    /** Screen height in pixels. */
    public static int screenHeight = 320;
}

/**
 * Holds a shared, mutable screen width, starting at 128 pixels.
 */
final class DisplaySizes {
    public static int width = 128;
}

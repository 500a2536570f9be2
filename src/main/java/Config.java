/**
 * Shared constant computed once when the interface is initialised.
 * Initialisation reads the screen dimensions from {@link ScreenSize}.
 */
interface Config
{
    int scale = initScale();

    /**
     * The width, height and both arrays are never read, so the result is always the parsed digit.
     */
    static int initScale()
    {
        // Reading these fields initialises ScreenSize before scale is computed.
        int width = ScreenSize.screenWidth;
        int height = ScreenSize.screenHeight;
        int[] firstValues = {80, 150};
        int[] secondValues = {105, 170, 215};
        // Parses the text after the slash, yielding 2
        return Integer.parseInt("/2".substring("/2".indexOf(47) + 1, 2));
    }
}

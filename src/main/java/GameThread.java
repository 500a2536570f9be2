/**
 * Thin wrapper thread that delegates to {@link GameCanvas#runLoop()}.
 */
final class GameThread extends Thread
{
    /**
     * Delegates to {@link GameCanvas#runLoop()} to execute the game loop in
     * this dedicated thread.
     */
    public final void run()
    {
        // The loop runs through a static call, so this thread holds no engine state of its own.
        GameCanvas.runLoop();
    }
}

/**
 * Thin wrapper thread that delegates to {@link Game#runLoop()}.
 */
final class GameThread extends Thread
{
    /**
     * Delegates to {@link Game#runLoop()} to execute the game loop in
     * this dedicated thread.
     */
    public final void run()
    {
        // The loop runs through a static call, so this thread holds no engine state of its own.
        Game.runLoop();
    }
}

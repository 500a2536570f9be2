/**
 * Simple timing profiler.
 *
 * When the game display is active, records when each instrumented operation
 * starts and ends, stores the elapsed time, and increments the call count
 * for each index. When GameCanvas.display is null, all operations are no-ops.
 */
final class Profiler
{
    /** Elapsed milliseconds of the last run per profiling category. */
    static long[] elapsedTimes;

    /** Wall-clock start time per category, recorded at entry. */
    static long[] startTimes;

    /** Number of times each category was entered. */
    static int[] callCounts;

    /**
     * Marks the beginning of a profiled region. Only records if the
     * game display is active.
     *
     * @param index profiling category constant
     */
    static void recordStart(int index)
    {
        // When display is null nothing is recorded, so the arrays may stay unallocated.
        if (GameCanvas.display != null)
        {
            startTimes[index] = System.currentTimeMillis();
            // The count grows on every start even if recordEnd never runs for that call.
            ++callCounts[index];
        }
    }

    /**
     * Marks the end of a profiled region. Computes elapsed time.
     *
     * @param index profiling category constant
     */
    static void recordEnd(int index)
    {
        if (GameCanvas.display != null)
        {
            // Only the latest duration is kept; a start at 1000 and an end at 1016 store 16,
            // replacing any earlier value.
            elapsedTimes[index] = System.currentTimeMillis() - startTimes[index];
        }
    }
}

/*
 * Helpers shared by the download and activity tests. One clears the download singletons through
 * reflection. The other pumps the main looper while download threads work.
 */
package fenlenia.download;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

public class TestSupport
{
    /**
     * DownloadManager and DownloadHelper keep static instances that outlive a test inside
     * Robolectric's sandbox; a test that needs fresh ones resets them here.
     */
    public static void resetSingletons() throws Exception
    {
        for (Class<?> type : new Class<?>[] { DownloadManager.class, DownloadHelper.class })
        {
            Field instance = type.getDeclaredField("_instance");
            instance.setAccessible(true);
            // A static field takes null as its target object. setAccessible lets the field be
            // written even if it is not public.
            instance.set(null, null);
        }
    }

    /** Runs what the main looper holds until the condition holds, for 30 seconds at most. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException
    {
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline)
        {
            // Idling runs the callbacks that download threads have posted so far. The short sleep
            // then gives those threads time before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(10);
        }
        fail("timed out");
    }
}

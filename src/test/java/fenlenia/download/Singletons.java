package fenlenia.download;

import java.lang.reflect.Field;

/**
 * DownloadManager and DownloadHelper keep static instances that outlive a test inside
 * Robolectric's sandbox; a test that needs fresh ones resets them here.
 */
public class Singletons
{
    public static void reset() throws Exception
    {
        for (Class<?> type : new Class<?>[] { DownloadManager.class, DownloadHelper.class })
        {
            Field instance = type.getDeclaredField("_instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }
}

/*
 * Checks that merely constructing an OwnerException, without throwing it, writes an error-level
 * log entry with a fixed message.
 */
package fenlenia.exception;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class OwnerExceptionTest
{
    @Test
    public void makingOneLogsItsError()
    {
        // Clearing first makes the new entry the first one read back.
        ShadowLog.clear();

        new OwnerException();

        ShadowLog.LogItem item = ShadowLog.getLogs().get(0);
        assertEquals(Log.ERROR, item.type);
        assertEquals("Wrong owner exception.", item.msg);
    }
}

/*
 * Checks under Robolectric that an AsyncTask runs its work on its own thread and reports progress,
 * result and cancellation on the main looper. A task cancelled inside its work gets neither
 * progress nor post, only onCancelled. Each test starts the task and joins it, then idles the main
 * looper so that the callbacks queued there run. Only then does it compare the recorded calls.
 */
package fenlenia.conturrent;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AsyncTaskTest
{
    /**
     * Synchronized because the task's own thread and the main thread both append to it.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    @Test
    public void executeRunsTheWorkOnItsThreadAndTheCallbacksOnTheHandlers() throws Exception
    {
        AsyncTask<String, Integer, String> task = new AsyncTask<String, Integer, String>()
        {
            @Override
            protected void onPreExecute(String param)
            {
                calls.add("pre " + param + " " + onMain());
            }

            @Override
            protected String doInBackground(String param)
            {
                // The task is itself the worker thread, since it has Thread's join, so this is
                // true only when doInBackground runs on that thread.
                calls.add("background " + (Thread.currentThread() == this));
                publishProgress(50);
                return param + "!";
            }

            @Override
            protected void onProgressUpdate(Integer progress)
            {
                calls.add("progress " + progress + " " + onMain());
            }

            @Override
            protected void onPostExecute(String result)
            {
                calls.add("post " + result + " " + onMain());
            }
        };

        task.execute("go");
        // join waits up to ten seconds for the work to end. Callbacks posted to the main looper
        // run only at the idle below, which is why every entry is checked after it.
        task.join(10000);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("pre go true", "background true", "progress 50 true", "post go! true"), calls);
    }

    @Test
    public void aTaskCancelledDuringItsWorkGetsOnCancelledInsteadOfOnPostExecute() throws Exception
    {
        AsyncTask<Void, Integer, String> task = new AsyncTask<Void, Integer, String>()
        {
            @Override
            protected String doInBackground(Void param)
            {
                // Cancelling before publishProgress makes the expected list drop the progress
                // update, and onCancelled replaces onPostExecute.
                cancel();
                publishProgress(50);
                return "done";
            }

            @Override
            protected void onProgressUpdate(Integer progress)
            {
                calls.add("progress");
            }

            @Override
            protected void onPostExecute(String result)
            {
                calls.add("post");
            }

            @Override
            protected void onCancelled()
            {
                calls.add("cancelled " + onMain());
            }
        };

        task.execute(null);
        task.join(10000);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("cancelled true"), calls);
    }

    /**
     * True when the calling thread's looper is the main one. Each callback records this so the
     * asserts can tell where it ran.
     */
    private static boolean onMain()
    {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}

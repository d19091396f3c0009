package fenlenia.conturrent;

import android.os.Handler;

/**
 * A Thread implmementation with async task management to provide the task status or progression.
 * Every method available in this class is executed either on the task thread or in the UI thread <code>Handler</code>.
 * The <code>Result</code> and the <code>Progress</code> type of the task or the information type provided by the
 * <code>publishProgress</code> method (for exemple a % from 0 to 100 or any kind of value like a speed of data service
 * in Kb/s), this is the caller responsability to check the type anywhere needed.
 * The <code>Param</code> represent input parameters from the <code>execute</code> method.
 * 
 */
public abstract class AsyncTask<Param, Progress, Result> extends Thread
{
	/**
	 * Set by execute before start(), so doInBackground always sees the value passed to execute.
	 */
	private Param _param;
	private Handler _handler;
	private boolean _cancelled = false;
	
	public AsyncTask()
	{
		super();
		init();
	}
	
	public AsyncTask(Runnable target)
	{
		super(target);
		init();
	}

	public AsyncTask(ThreadGroup group, Runnable target)
	{
		super(group, target);
		init();
	}

	public AsyncTask(String name)
	{
		super(name);
		init();
	}

	public AsyncTask(ThreadGroup group, String name)
	{
		super(group, name);
		init();
	}

	public AsyncTask(Runnable target, String name)
	{
		super(target, name);
		init();
	}

	public AsyncTask(ThreadGroup group, Runnable target, String name)
	{
		super(group, target, name);
		init();
	}

	public AsyncTask(ThreadGroup group, Runnable target, String name, long stackSize)
	{
		super(group, target, name, stackSize);
		init();
	}

	/**
	 * Every constructor calls this, so the Handler is always bound to the Looper of the thread
	 * that builds the task. The task must be built on the UI thread for callbacks to run there. A
	 * thread without a Looper makes new Handler() throw.
	 */
	private void init()
	{
		_handler = new Handler();
	}
	
	/**
	 * Starts task execution using the <code>onPreExecute</code> method to initialize and/or notify UI before actual task
	 * is executed
	 * 
	 * @param param
	 *            your parameters which are available in <code>doInBackground</code> execution
	 */
	public synchronized void execute(final Param param) 
	{
		_param = param;
		// Runs on the caller's thread and finishes before start(), so it always completes before
		// doInBackground begins.
		onPreExecute(_param);
		// A Thread starts only once. A second execute runs onPreExecute again and then throws
		// IllegalThreadStateException.
		start();
	}
	
	/**
	 * Actual execution thanks to <code>run()</code> method of the thread
	 */
	public void run()
	{
		// Cancellation never stops this call. doInBackground must poll isCancelled itself and
		// return early.
		final Result result = doInBackground(_param); 
		
		// A task cancelled during doInBackground gets onCancelled and never onPostExecute. Its
		// result is discarded.
		if (isCancelled())
		{
			publishCancellation();
		}
		else
		{
			_handler.post(new Runnable() 
			{
				public void run() 
				{
					// Ensure that the task has not been cancelled between the call of doInBackground
					// which may take some time and returning here.
					if (isCancelled())
					{
						publishCancellation();
					}
					else
					{
						onPostExecute(result);
					}
				}
			});
		}
	}
	
	/**
	 * To be always implemented in sub classes. Do all the hard-work and updates here using {@link publishProgress)
	 * method
	 * 
	 * @param param
	 *            the input parameter assigned in execute method call
	 * @return everything that the task job must provide to onPostExecute function. Note that onPostExecute is called on
	 *         the UI thread, and without the "vegetative" state that the thread running doInBackground may reach when
	 *         it enters an expensive long operation (even when cancelled).
	 */
	abstract protected Result doInBackground(Param param);
	
	/**
	 * To be called in <code>doInBackground</code> to update progress on the UI thread
	 * 
	 * @param progress
	 *            whatever the progress object is (any object that indicates how far the progress is)
	 */
	protected void publishProgress(final Progress progress)
	{
		// Progress is dropped once cancelled. The flag is checked again on the UI thread because
		// cancel may land between post and delivery.
		if (isCancelled())
		{
			return;
		}
		
		_handler.post(new Runnable() 
		{
			public void run() 
			{
				if (!isCancelled())
				{
					onProgressUpdate(progress);
				}
			}
		});
	}
	
	/**
	 * onCancelled is always posted, so it runs on the Handler's thread, never on the task thread.
	 */
	private void publishCancellation()
	{
		_handler.post(new Runnable() 
		{
			public void run() 
			{		
				onCancelled();
			}
		});
	}

	/**
	 * Called before <code>doInBackground</code> actual job is executed. This method provides the assigned
	 * parameter as argument to <code>execute</code> method.
	 * 
	 * @param param
	 *            the same parameter you provide to <code>execute</code>
	 */
	protected void onPreExecute(Param param)
	{
	}
	
	/**
	 * Called in UI thread with the progression indication
	 * 
	 * @param progress
	 *            provided by <code>publishProgress</code> which is called in <code>doInBackground</code>
	 */
	protected void onProgressUpdate(Progress progress)
	{
	}
	
	/**
	 * Called in UI thread after actual job execution is finished. This method provides the result of the job as argument.
	 * 
	 * @param result
	 *            what the task provide right at the end, which is the translation of the done work
	 */
	protected void onPostExecute(Result result)
	{
	}
	
	/**
	 * Called if task was cancelled using <code>cancel()</code> method. Cancellation ofter occurs while the task is in a
	 * "vegeting" state, which means the thread ends late and should not do anything which requires valid state of refer
	 * to your resources object held by your handler. To be used mostly to open here whatever resource you need to
	 * finalize the task
	 */
	protected void onCancelled()
	{		
	}
	
	/**
	 * If you set a status during <code>doInBackground</code> job execution another way to handle cancellations
	 * 
	 * @return <code>true</code> if cancelled has been invoked for this thread
	 */
	synchronized public boolean isCancelled()
	{
		// Synchronized so a flag set by cancel on another thread is seen here.
		return _cancelled;
	}

	/**
	 * Update the task status to be cancelled. You may use <code>isCancelled</code> to see if this status has been
	 * reached (as checking only onCancelled will be post in the UI thread and actual status may be different. An
	 * important aspect in multithreading)
	 */
	synchronized public void cancel()
	{
		// Only sets the flag. The thread is not interrupted.
		_cancelled = true;
	}
}

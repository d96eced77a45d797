/**
 * Watchdog of a registration fetch: after the time-out it closes a fetch that has not finished
 * and reports code 100 for it, unless it was cancelled or replaced meanwhile.
 */
public class PLATFORM_PROP implements Runnable
{
	/**
	 * In milliseconds. It is static and public so a test can shorten it before a fetch starts.
	 */
	public static long		timeout	= 20000L;

	private retryAllowed	task;

	public PLATFORM_PROP(retryAllowed task)
	{
		this.task = task;
		new Thread(this).start();
	}

	public void run()
	{
		try
		{
			Thread.sleep(timeout);
		}
		catch (InterruptedException e)
		{
		}

		// A task that has finished, or was replaced or cancelled, is left alone.
		if (!task.isFinished() && MainMenuController.activeConnectTask == task)
		{
			task.startThread(true);
			task.finish(100, "Timeout");
		}
	}
}

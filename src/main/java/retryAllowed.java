/**
 * A registration fetch that runs on its own thread and reports once through
 * MainMenuController.handleReply.
 */
public interface retryAllowed
{
	public void startFetch(String url, MainMenuController listener);

	/**
	 * true closes the connection of a running fetch, which then reports nothing.
	 */
	public void startThread(boolean shutdownMode);

	public boolean isFinished();

	/**
	 * Reports the result once. The watchdog calls this with 100 and "Timeout".
	 */
	public void finish(int result, String resultData);
}

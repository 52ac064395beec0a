/*
 * Runs doWork on its own thread once started and passes any Throwable it throws to onFailure on
 * that same thread.
 */
package cn.milalia.uploader.biz;

/** Thread that runs a task and reports any failure to onFailure */
public abstract class BackgroundTask extends Thread {

	public BackgroundTask(String name) {
		super(name);
	}

	protected abstract void doWork() throws Throwable;

	protected abstract void onFailure(Throwable t);

	@Override
	public final void run() {
		try {
			doWork();
		} catch (Throwable t) {
			onFailure(t);
		}
	}
}

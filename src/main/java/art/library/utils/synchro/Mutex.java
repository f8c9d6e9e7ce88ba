package art.library.utils.synchro;

/**
 * Read/write lock on a monitor: many readers or one writer. It is not reentrant and is not owned
 * by a thread, so any thread may release it; releasing it when it is not held does nothing. This
 * lets it also work as a wake-up signal: a worker waits in lockWrite and other threads call
 * releaseWrite.
 */
public class Mutex 
{
	// ***************************************************************************************************
	// *** ATTRIBUTES ***********************************************************************************
	// ***************************************************************************************************

	private int readers = 0;
	private boolean writer = false;
	
	
	// ***************************************************************************************************
	// *** METHODS **************************************************************************************
	// ***************************************************************************************************

	/**
	 * Waits while a writer holds it; returns without the lock if the thread is interrupted.
	 */
	public synchronized void lockRead() 
	{
		while (writer) 
		{
			try 
			{
				wait();
			} 
			catch (InterruptedException exception) 
			{
				Thread.currentThread().interrupt();
				return;
			}
		}
		readers++;
	}
	
	
	public synchronized void releaseRead() 
	{
		if (readers > 0) readers--;
		notifyAll();
	}
	
	
	/**
	 * Waits while it is held; returns without the lock if the thread is interrupted.
	 */
	public synchronized void lockWrite() 
	{
		while (writer || readers > 0) 
		{
			try 
			{
				wait();
			} 
			catch (InterruptedException exception) 
			{
				Thread.currentThread().interrupt();
				return;
			}
		}
		writer = true;
	}
	
	
	/**
	 * As lockWrite, but throws when the lock is not taken within timeout ms or the thread is
	 * interrupted.
	 */
	public synchronized void lockWrite(long timeout) throws Exception 
	{
		long end = System.currentTimeMillis() + timeout;
		while (writer || readers > 0) 
		{
			long remaining = end - System.currentTimeMillis();
			if (remaining <= 0) throw new Exception("Lock timeout");
			wait(remaining);
		}
		writer = true;
	}
	
	
	public synchronized void releaseWrite() 
	{
		writer = false;
		notifyAll();
	}
}

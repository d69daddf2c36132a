package com.belnenex.mirror.bean;

/**
 * Thread that calls doWork in a loop until stopped. The mTaskReady flag serves both as the start
 * handshake and as the run flag.
 */
public abstract class MediaThread extends Thread
{
	/**
	 * Flag for thread
	 */
	public volatile boolean mTaskReady;	
	
	/**
	 * Construct a MediaThread object, not ready when creating
	 */
	public MediaThread()
	{
		mTaskReady = false;
	}
	
	/**
	 * Let the thread to sleep interval(ms)
	 * @param interval, in millisecond  
	 */
	public void msleep(int interval)
	{
		try {
			Thread.sleep(interval);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Start a loop-work thread
	 */
	public void startWork()
	{
		// Blocks the caller, polling every 25 ms, until run has set mTaskReady.
		start();
		while(!mTaskReady)
		{
			msleep(25);
		}
	}
	
	/**
	 * Entrance of work thread
	 */
	public void run()
	{
		long ticks_start = System.currentTimeMillis();
		
		mTaskReady = true;
		try 
		{
	    	// interrupted() also clears the interrupt status of the running thread.
	    	while(!interrupted() && mTaskReady) 
	    	{
	    		doWork();
	    	}
    	} 
		catch (Exception ig) 
		{
    	}
    	long ticks_end = System.currentTimeMillis();
    	// A run shorter than 100 ms keeps mTaskReady true a little longer. This lets startWork's
    	// 25 ms poll see it before it is cleared.
    	if( (ticks_end-ticks_start) <= 100 )
    	{
    		msleep(100);
    	}
    	
    	mTaskReady = false;
	}
	
	/**
	 * Do the looped work here, Note: should be non-block method
	 */
	protected abstract void doWork();
	
	/**
	 * Just Stop the looped work thread
	 */
	public void stopWork()
	{
		// Does nothing once the flag is already false. Otherwise it waits at most 2 seconds for
		// the thread to end.
		if(mTaskReady)
		{
			mTaskReady = false;
			
			interrupt();
			
			try {
				join(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Interrupt the looped work thread immediately
	 */
	public void stopWorkImmediately()
	{
		if(mTaskReady)
		{
			mTaskReady = false;
			interrupt();
		}
	}

	/**
	 * Check if the looped work is ready, just working(not interrupted)
	 */
	public boolean isReady()
	{
		// interrupted() tests and clears the calling thread's status, so the check only applies to
		// the worker thread when called from it.
		return mTaskReady && (!interrupted());
	}
}

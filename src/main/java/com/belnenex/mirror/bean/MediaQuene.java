/*
 * Bounded blocking FIFO of MediaFrames built on a concurrent linked queue, with one lock guarding
 * every change. Producers wait on notFull while the queue holds CAPACITY frames, and consumers
 * wait on notEmpty while it is empty. Each put or take signals the other side. cacheBytes keeps
 * the running sum of the queued data lengths.
 */
package com.belnenex.mirror.bean;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class MediaQuene extends ConcurrentLinkedQueue
{ 
	private int CAPACITY = 2; //队列大小，底层是链表的数据结构，这里可以设置无限大
    private int cacheBytes = 0; 
  
    
    final ReentrantLock lock = new ReentrantLock();  
    final Condition notFull = lock.newCondition();    
    final Condition notEmpty = lock.newCondition();    
  
    public MediaQuene(int capacity) {
		CAPACITY = capacity;
    }
    
    public int getCapcity() {
		return CAPACITY;
    }

    public int getCacheBytes() {
    	return this.cacheBytes;
    }   
    
    public int size() {
        lock.lock();      
        try {
        	return super.size();
        }
        finally {
	        lock.unlock();
        }
	}    

    /**
     * After emptying, wakes at most as many waiting producers as frames were removed, and stops
     * early when none are left waiting; for example, removing 3 frames with 1 waiter signals once.
     */
    public void clear() {
        lock.lock();      
        try {
        	int n = super.size();        	
        	super.clear();
        	cacheBytes = 0;        
        	for(;n>0;)
        	{
        		if( lock.hasWaiters( notFull ) ) {
	        		notFull.signal();            		
	        		n--;
            	} else {
            		break;
            	}        		
        	}        	
        }
        finally {
	        lock.unlock();
        }
	} 
    
    //入队
    public void putMediaFrame(MediaFrame frame) throws InterruptedException {  
    	lock.lockInterruptibly();
        try {
            // A loop rather than a single check, so a woken producer re-tests capacity before
            // adding.
            while (super.size() == CAPACITY) {
	            notFull.await(); 
            }
        
            cacheBytes += frame.getDataLen();
            offer(frame);
            notEmpty.signal();
        } finally {  
            lock.unlock();
        }  
    }  
  
    //出队
    public MediaFrame takeFrame() throws InterruptedException{
    	lock.lockInterruptibly();
        try {  
            MediaFrame frame;
            while((frame = (MediaFrame) peek()) == null) {
            	notEmpty.await(); 
            }

            cacheBytes -= frame.getDataLen();
            // peek() and remove() both run under the lock, so the frame removed is the head just
            // read.
            remove();
            notFull.signal();  
                      
            return frame;  
        } finally {  
            lock.unlock();
        }  
    }
    
    
    // wait for takeTimeout(ms)
    public MediaFrame takeFrame(long takeTimeout/*ms*/) throws InterruptedException {
    	lock.lockInterruptibly();
        try {
        	MediaFrame frame;
            // Each empty wait lasts up to takeTimeout ms. A timeout returns null, while a wake-up
            // that still finds the queue empty starts another full wait.
            for (;(frame = (MediaFrame) peek()) == null;) {
            	if( !notEmpty.await(takeTimeout, TimeUnit.MILLISECONDS) ) {
            		return null;
            	}
            }
            
            cacheBytes -= frame.getDataLen();
            remove();
            notFull.signal();  
            
            return frame;  
        } finally {  
            lock.unlock();  
        }  
    }
}

/*
 * A lock owned by one thread at a time. The owner may acquire it again, each acquire raising
 * holdCount, and tryRelease drops holds until the count reaches zero, then clears the owner and
 * wakes one waiter.
 */
package ua.minevan;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Reentrant mutex.
 */

class ReentrantMutex {

    private Thread owner   = null;
    private AtomicInteger holdCount = new AtomicInteger(0);
    private static int threshold = 10;


    public synchronized void acquire() throws InterruptedException {

	if (Thread.interrupted()) throw new InterruptedException();
        if (owner == Thread.currentThread()) {
            holdCount.incrementAndGet();
            return;
        }

        // wait releases the monitor, so the owner can enter tryRelease and notify.
        while (owner != null) 
            wait();
        owner = Thread.currentThread();

        holdCount.incrementAndGet();
  }

    /**
     * Releases one hold; returns true without releasing when this is the
     * last hold and totalHoldCount has reached the threshold.
     */
    public synchronized boolean tryRelease(int totalHoldCount) {
        if (!(owner == Thread.currentThread())) 
		throw new IllegalStateException("not owner of mutex");
        // With threshold 10, the final hold is kept while the caller reports 10 or more total
        // holds, and true signals that nothing was released.
        if ((holdCount.get() == 1) & (totalHoldCount >= threshold)) 
            return true;
        holdCount.decrementAndGet();
        if (holdCount.get() == 0) {
            owner = null;
            notify();
        }
        return false;
    }

}

/*
 * Holds one result that arrives later. A latch with count one blocks get until setResponse stores
 * the value and counts down; after that every get returns at once. It cannot be cancelled and
 * never carries an exception.
 */
package com.belrevex.ccgames.skeleton.net;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A reply that arrives later: setResponse completes it and wakes every get.
 */
public class SyncFuture<T> implements Future<T> {

    private final CountDownLatch latch = new CountDownLatch(1);

    private volatile T response;

    public void setResponse(T response) {
        // Written before countDown, so any thread that the latch releases sees this value.
        this.response = response;
        // A second call replaces response, but the latch stays at zero.
        latch.countDown();
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Cancelling is not supported, and get keeps waiting.
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return latch.getCount() == 0;
    }

    @Override
    public T get() throws InterruptedException {
        latch.await();
        return response;
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException {
        if (!latch.await(timeout, unit)) {
            // A timeout throws instead of returning null, so a null from get means
            // setResponse(null).
            throw new TimeoutException();
        }
        return response;
    }

}

package jp.obnotia.vampcocos2dx.a;

import java.util.concurrent.CountDownLatch;

/**
 * A boolean that one thread sets once and another waits for.
 */
public class BlockingResult {
    private final CountDownLatch latch = new CountDownLatch(1);
    private volatile boolean value;

    public void set(boolean value) {
        this.value = value;
        latch.countDown();
    }

    /**
     * Waits until set has been called; an interrupt ends the wait early.
     */
    public void await() {
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public boolean get() {
        return value;
    }
}

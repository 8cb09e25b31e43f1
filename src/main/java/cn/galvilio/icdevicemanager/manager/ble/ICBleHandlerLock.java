package cn.galvilio.icdevicemanager.manager.ble;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Lets one GATT operation of a device be in flight at a time: lock() before the request, unlock()
 * when its callback arrives or the request fails.
 */
public class ICBleHandlerLock {
    private static final long TIMEOUT_MS = 3000;
    private final Semaphore semaphore = new Semaphore(1);

    /** Waits for the operation in flight to end; after TIMEOUT_MS it goes ahead anyway. */
    public void lock() {
        try {
            semaphore.tryAcquire(TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public synchronized void unlock() {
        if (semaphore.availablePermits() == 0) {
            semaphore.release();
        }
    }
}

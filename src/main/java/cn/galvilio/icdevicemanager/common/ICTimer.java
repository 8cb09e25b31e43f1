package cn.galvilio.icdevicemanager.common;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs a task once after a delay unless stopped first.
 */
public class ICTimer {
    private final Timer timer = new Timer(true);

    public ICTimer(long delayMs, Runnable task) {
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                task.run();
            }
        }, delayMs);
    }

    public void stop() {
        timer.cancel();
    }
}

package cn.galvilio.icdevicemanager.common;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Runs tasks in order on one shared work thread.
 */
public class ICThreadManager {
    private static ICThreadManager instance;

    public final HandlerThread workHandlerThread;
    private final Handler workHandler;

    public interface ICThreadTask {
        void onRun();
    }

    private ICThreadManager() {
        workHandlerThread = new HandlerThread("ICWorkThread");
        workHandlerThread.start();
        workHandler = new Handler(workHandlerThread.getLooper());
    }

    public static synchronized ICThreadManager shared() {
        if (instance == null) {
            instance = new ICThreadManager();
        }
        return instance;
    }

    public void runOnWorkThread(ICThreadTask task) {
        workHandler.post(task::onRun);
    }
}

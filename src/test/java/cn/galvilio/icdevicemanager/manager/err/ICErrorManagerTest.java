/*
 * Checks that ICErrorManager.shared() gives one instance and installs it as the default
 * uncaught-exception handler. An exception thrown on another thread must be logged at assert level
 * under ICDMGR and then handed to the handler set before.
 */
package cn.galvilio.icdevicemanager.manager.err;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ICErrorManagerTest {

    @Test
    public void oneInstanceLogsEveryUncaughtExceptionAsFatalAndPassesItOn() throws InterruptedException {
        List<Throwable> passedOn = new ArrayList<>();
        // Set before shared() so it is the earlier handler the manager is expected to pass
        // exceptions on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> passedOn.add(ex));
        ICErrorManager manager = ICErrorManager.shared();
        assertSame(manager, ICErrorManager.shared());
        assertSame(manager, Thread.getDefaultUncaughtExceptionHandler());

        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        thread.start();
        // Joining waits until the exception has been handled, so the logs can be read.
        thread.join();

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ICDMGR");
        assertEquals(Log.ASSERT, logs.get(0).type);
        assertEquals("Fatal Error: java.lang.IllegalStateException: boom", logs.get(0).msg);
        assertEquals("boom", passedOn.get(0).getMessage());
    }
}

package cn.galvilio.icdevicemanager.manager.err;

import cn.galvilio.icdevicemanager.common.ICLoggerHandler;

public class ICErrorManager implements ICUncaughtExceptionHandler {
    private static ICErrorManager instance;
    /**
     * A boxed Integer used as the monitor for creating the singleton.
     */
    private static final Integer lock = 1;
    /** The default handler before this one, which is handed every exception after it is logged. */
    private Thread.UncaughtExceptionHandler previousHandler;

    /**
     * These factories ignore their arguments and return a plain Exception with no message.
     */
    public static Exception createError(ICErrorCode code) {
        return new Exception();
    }

    public static Exception createSystemError(int code, String desc) {
        return new Exception();
    }

    public static Exception createCustomError(int code, String desc) {
        return new Exception();
    }

    public static String getErrorStringByCode(ICErrorCode code) {
        return "";
    }

    /**
     * Creating the instance also installs it as the process-wide default uncaught exception
     * handler, in front of any earlier one.
     */
    public static ICErrorManager shared() {
        synchronized (lock) {
            if (instance == null) {
                instance = new ICErrorManager();
                instance.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
                Thread.setDefaultUncaughtExceptionHandler(instance);
            }
        }
        return instance;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        ICLoggerHandler.logFatal("ICDMGR", "Fatal Error: " + ex.toString());
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, ex);
        }
    }
}

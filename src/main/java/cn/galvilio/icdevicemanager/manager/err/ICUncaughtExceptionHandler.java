package cn.galvilio.icdevicemanager.manager.err;

/**
 * A handler that ICErrorManager installs as the default for uncaught exceptions.
 */
public interface ICUncaughtExceptionHandler extends Thread.UncaughtExceptionHandler {
}

package kd.bos.ext.fi.fcm;

/**
 * A close-period check item's plug-in, named by class on the check item and run by
 * {@link ClosePeriodCheckExecutor}.
 */
public interface IClosePeriodCheckPlugin {

    CheckResult execute(CheckContext context) throws Throwable;
}

package app.datalog;

import app.monitor.LogConfig;

import util.StringUtil;

/**
 * Names of the data log start and stop conditions. A saved condition is the user's expression
 * followed by its suffix, so that a start fires only while not logging and a stop only while
 * logging (AppEvent.dataLogTime is the seconds logged so far, 0 when not logging).
 */
public class LoggingConstants {
	public static String startConfigName = "dataLogStart";
	public static String stopConfigName = "dataLogStop";
	public static String startSuffix = " && AppEvent." + TaskScheduler.DATA_LOG_TIME + " == 0";
	public static String stopSuffix = " && AppEvent." + TaskScheduler.DATA_LOG_TIME + " > 0";
	public static String startStatus = "Start Logging";
	public static String stopStatus = "Stop Logging";

	/**
	 * The user's stop expression of a stop condition; when none was saved, logging for the given
	 * number of seconds.
	 */
	public static String getStopExpression(LogConfig stopConfig, int defaultSeconds) {
		String exp = StringUtil.replaceAll(stopConfig.getCondition(), stopSuffix, "").trim();
		return exp.isEmpty() ? "AppEvent." + TaskScheduler.DATA_LOG_TIME + " > " + defaultSeconds : exp;
	}
}

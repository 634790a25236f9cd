package zalmeno.statistics.util;

/**
 * Timed operations measured by StatisticsInfoUtils.
 */
public enum StatisticKeyEnum {
	SIGN_TIME
}

package zalmeno.statistics.util;

import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import org.slf4j.Logger;

/**
 * Timing statistics: end marks the end of a timed operation in the log. It never throws, since it
 * is called from finally blocks.
 */
public class StatisticsInfoUtils {

	private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	public static void end(StatisticKeyEnum key) {
		logger.debug("Statistic {} end at {} ms", key, System.currentTimeMillis());
	}
}

package zalmeno.validator.steps;

import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.util.LinkedList;

import org.slf4j.Logger;

/**
 * Source of the validation steps, provided as objects of the ValidationStep type
 * 
 */
public interface ValidationStepStore {

	/**
	 * Logger.
	 */
	public static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	/**
	 * this is the main method of the java interface: just get the validation steps as a
	 * list
	 * 
	 * @return the validation steps
	 */
	public LinkedList<ValidationStep> getSteps();
}

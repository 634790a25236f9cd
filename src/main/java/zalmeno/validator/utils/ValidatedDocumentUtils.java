package zalmeno.validator.utils;

import zalmeno.validator.bean.ValidatedBean;

import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

/**
 * Helpers on validation results.
 */
public class ValidatedDocumentUtils {

	/**
	 * @return true when the result is not null and carries a message with the given code
	 */
	public static boolean hasMessage(ValidatedBean bean, ValidatorMessageEnum code) {
		return bean != null && bean.hasMessage(code);
	}
}

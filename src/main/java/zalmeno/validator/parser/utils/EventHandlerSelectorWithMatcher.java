package zalmeno.validator.parser.utils;

import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;

/**
 * A selector that picks the detached content among its candidates: it returns the candidate the
 * matcher accepts, or null.
 */
public interface EventHandlerSelectorWithMatcher extends EventHandlerSelector {

	/**
	 * @param matcher compares a candidate with the signature or timestamp
	 * @param name the name of the signature or timestamp input
	 */
	public InputHandler selectHandler(FileSignatureMatcher matcher, String name);
}

package zalmeno.validator.parser.utils;

import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;

/**
 * Supplied by the caller of the validation: gives the detached content that a signature or
 * timestamp refers to.
 */
public interface EventHandlerSelector {

	public InputHandler selectHandler();
}

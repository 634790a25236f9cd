package zalmeno.validator.parser.utils;

import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;

import java.util.List;

/**
 * A selector that gives every detached content at once, for signatures that refer to several
 * documents.
 */
public interface EventHandlerMultiSelector extends EventHandlerSelector {

	public List<InputHandler> selectAllHandler();
}

package zalmeno.validator.parser.utils;

import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;

/**
 * Handed to an EventHandlerSelectorWithMatcher to tell which candidate a signature or timestamp
 * refers to.
 */
public interface FileSignatureMatcher {

	/**
	 * @return true when the candidate's digest is the one signed or timestamped
	 */
	public boolean match(InputHandler candidate);

	/**
	 * @return the signature or timestamp input
	 */
	public InputHandler getCurrentHandler();

	/**
	 * @return the digest the signature or timestamp covers
	 */
	public byte[] getCurrentHash();
}

/*
 * Wraps an InputHandler as a TransientDocument. Its id is the SHA-1 digest of the input, followed
 * by "_" and the input name when there is one, and its short name is that name.
 */
package zalmeno.validator.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.vol.utils.Constants;
import it.sellatec.vol.utils.Utils;

public class ParsedTransientDocument extends TransientDocument {

	/**
	 * Left out of JSON, and false until a caller flags the input.
	 */
	@JsonIgnore
	private boolean invalidFormat = false;
	
	public ParsedTransientDocument(InputHandler inputHandler) {
		super();
		this.inputHandler = inputHandler; 
		String id = null;
		try {
			id = Utils.calculateDigest(inputHandler.getInputAsNewStream(), Constants.SHA1);
			if(inputHandler.getName() != null)
				id += "_" + inputHandler.getName();
		} catch (Throwable e) {
			// the id stays as computed so far
		}
		this.setId(id);
		if(inputHandler.getName() != null)
			this.setShortName(inputHandler.getName());
	}

	@JsonIgnore
	public InputHandler getInputHandler(){
		return inputHandler;
	}
	
	@JsonIgnore
	public boolean isInvalidFormat() {
		return invalidFormat;
	}

	@JsonIgnore
	public void setInvalidFormat(boolean invalidFormat) {
		this.invalidFormat = invalidFormat;
	}
	
	
}

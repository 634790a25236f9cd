package zalmeno.validator.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;

/**
 * A node of the validation result that carries messages. The list is final and never null;
 * setMessages appends to it.
 */
public abstract class ValidatedBean {

	private final LinkedList<ValidatorMessage> messages = new LinkedList<ValidatorMessage>();

	public LinkedList<ValidatorMessage> getMessages() {
		return messages;
	}

	/**
	 * Appends each message not already contained, so handing over a growing list again adds only
	 * the new ones.
	 */
	public void setMessages(LinkedList<ValidatorMessage> messages) {
		for (ValidatorMessage message : messages) {
			this.addMessage(message);
		}
	}

	@JsonIgnore
	public void addMessage(ValidatorMessage message) {
		if (!this.messages.contains(message)) {
			this.messages.add(message);
		}
	}

	public boolean hasMessage(ValidatorMessageEnum code) {
		for (ValidatorMessage message : messages) {
			if (message.getMessageEnum() == code) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return true if one of the own messages is a WARNING
	 */
	public boolean hasBeanWarnings() {
		return hasLevel(MessageLevel.WARNING);
	}

	protected boolean hasLevel(MessageLevel level) {
		for (ValidatorMessage message : messages) {
			if (message.getLevel() == level) {
				return true;
			}
		}
		return false;
	}
}

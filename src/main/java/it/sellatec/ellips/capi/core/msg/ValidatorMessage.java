package it.sellatec.ellips.capi.core.msg;

import java.util.Locale;

import zalmeno.validator.constants.ValidationProfile;

/**
 * One result line of a validation step: level, profile, message and its text, resolved when the
 * message is built (with the default Italian text when no MessageFactory is given). A message
 * built without a profile applies to all profiles.
 */
public class ValidatorMessage {

    private final MessageLevel level;
    private final ValidationProfile profile;
    private final ValidatorMessageEnum messageEnum;
    private final String message;

    public ValidatorMessage(MessageFactory messageFactory, MessageLevel level, ValidatorMessageEnum messageEnum, Object... args) {
        this(messageFactory, level, messageEnum, ValidationProfile.ALL_PROFILES, args);
    }

    public ValidatorMessage(MessageFactory messageFactory, MessageLevel level, ValidatorMessageEnum messageEnum, ValidationProfile profile, Object... args) {
        this.level = level;
        this.profile = profile;
        this.messageEnum = messageEnum;
        this.message = messageFactory != null ? messageFactory.getMessage(messageEnum, args)
                : MessageFactory.format(messageEnum.getDefaultMessage(), Locale.ITALIAN, args);
    }

    public MessageLevel getLevel() {
        return level;
    }

    public ValidationProfile getProfile() {
        return profile;
    }

    public ValidatorMessageEnum getMessageEnum() {
        return messageEnum;
    }

    public String getCode() {
        return messageEnum.getCode();
    }

    public String getMessage() {
        return message;
    }
}

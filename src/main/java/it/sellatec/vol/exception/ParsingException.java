package it.sellatec.vol.exception;

/**
 * The parse of an input in a recognised format failed.
 */
public class ParsingException extends VolException {

    private static final long serialVersionUID = 1L;

    public ParsingException(String message, Throwable cause) {
        super(message, cause);
    }
}

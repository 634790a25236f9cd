package it.sellatec.vol.exception;

/**
 * Checked failure of the library's support code, e.g. a message file that cannot be read.
 */
public class VolException extends Exception {

    private static final long serialVersionUID = 1L;

    public VolException(String message) {
        super(message);
    }

    public VolException(String message, Throwable cause) {
        super(message, cause);
    }
}

/*
 * Local replacement for the outside library class it.arubapec.ca.utils.ConfigParameter: only the
 * member this project calls.
 */
package it.arubapec.ca.utils;

public class ConfigParameter {

    /** The OS user, read when this class is first used (after any change of "user.name"). */
    public static final String USER_NAME = System.getProperty("user.name");
}

/*
 * Local replacement for the outside library class it.arubapec.ca.utils.Arrays: only the member
 * this project calls, handed on to the JDK.
 */
package it.arubapec.ca.utils;

public class Arrays {

    /**
     * A copy of src[from..to); positions past the end of src are zero.
     */
    public static byte[] copyOfRange(byte[] src, int from, int to) {
        return java.util.Arrays.copyOfRange(src, from, to);
    }
}

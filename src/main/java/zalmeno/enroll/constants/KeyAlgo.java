package zalmeno.enroll.constants;

/**
 * Algorithm of a key pair to generate.
 */
public enum KeyAlgo {
}

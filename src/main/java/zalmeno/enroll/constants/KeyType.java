package zalmeno.enroll.constants;

/**
 * Kind of key of a certificate request.
 */
public enum KeyType {
}

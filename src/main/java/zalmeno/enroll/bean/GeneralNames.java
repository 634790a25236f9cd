package zalmeno.enroll.bean;

/**
 * A subject alternative name of a certificate request.
 */
public class GeneralNames {
}

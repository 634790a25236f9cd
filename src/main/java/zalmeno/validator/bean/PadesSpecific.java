package zalmeno.validator.bean;

/**
 * PAdES-specific data of a signature, filled by a PDF signature parser.
 */
public class PadesSpecific {
}

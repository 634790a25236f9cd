package zalmeno.validator.x509status;

import zalmeno.validator.ValidatorConfig;

import org.slf4j.Logger;

/**
 * Certificate revocation status service of a Validator. The first commit asks it for no status
 * yet, so it holds nothing.
 */
public class X509StatusService {

    private X509StatusService() {
    }

    public static X509StatusService getInstance(ValidatorConfig config, Logger logger) {
        return new X509StatusService();
    }
}

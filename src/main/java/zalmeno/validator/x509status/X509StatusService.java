package zalmeno.validator.x509status;

import zalmeno.validator.ValidatorConfig;

import org.slf4j.Logger;

/**
 * Certificate revocation status service of a Validator, made once for each Validator.
 */
public class X509StatusService {

    private X509StatusService() {
    }

    public static X509StatusService getInstance(ValidatorConfig config, Logger logger) {
        return new X509StatusService();
    }
}

package zalmeno.validator.parser.tsa;

import zalmeno.validator.parser.SignatureParserBuilder;
import zalmeno.validator.parser.annotations.ParserBuilderOrder;
import zalmeno.validator.parser.utils.DerParserUtils;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.slf4j.Logger;

/**
 * Order 2 places this builder ahead of unannotated builders, which count as order 100.
 */
@ParserBuilderOrder(order = 2)
public class TSRParserBuilder extends SignatureParserBuilder {

    private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    @Override
    public TSRParser build(InputHandler input) {
        try {
            // A CapiException is logged and treated as "not a timestamp". Returning null lets
            // findParser try the next builder.
            // A PEM or Base64 response keeps its decoding filter for the parser.
            String oid = DerParserUtils.retrieveDerID(input, false);
            if (oid != null && oid.equals(PKCSObjectIdentifiers.id_ct_TSTInfo.getId()))
                return new TSRParser(this);
        } catch (CapiException ex) {
            logger.error(ex.getMessage(),ex);
        }
        if (input != null)
            input.resetFilter();
        return null;
    }
}

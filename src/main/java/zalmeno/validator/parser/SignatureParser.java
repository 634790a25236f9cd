/*
 * Defines the common shape of a signature parser. Each instance keeps the builder that produced it
 * and an invalidFormat flag, which SignatureParserBuilder.findParser and ParserUtils.parseDoc read
 * before deciding whether to call parse. Subclasses supply the five-argument parse.
 */
package zalmeno.validator.parser;

import zalmeno.validator.bean.ParsedTransientDocument;
import zalmeno.validator.parser.utils.EventHandlerSelector;

import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.vol.exception.ParsingException;

import java.io.File;
import java.util.TimeZone;

public abstract class SignatureParser {

    protected SignatureParserBuilder builder;
    /**
     * When true, findParser goes on to later builders, and ParserUtils.parseDoc skips parse and
     * marks the document invalid instead.
     */
    protected boolean invalidFormat = false;

    public SignatureParser(SignatureParserBuilder builder) {
        this.builder = builder;
    }

    /**
     * Passes a null base directory, so implementations receive null for baseDir when callers use
     * this form.
     */
    public ParsedTransientDocument parse(InputHandler handler, EventHandlerSelector selector, NetworkConfig networkParms, TimeZone tz) throws ParsingException {
        return parse(handler, selector, networkParms, tz, null);
    }
    
    public abstract ParsedTransientDocument parse(InputHandler handler, EventHandlerSelector selector, NetworkConfig networkParms, TimeZone tz, File baseDir) throws ParsingException;

    public boolean isInvalidFormat() {
        return invalidFormat;
    }

    public void setInvalidFormat(boolean invalidFormat) {
        this.invalidFormat = invalidFormat;
    }
}

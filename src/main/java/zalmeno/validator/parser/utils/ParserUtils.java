/*
 * Parses any supported document. The shorter parseDoc overloads fill in the default time zone and
 * a null base directory; the full one asks SignatureParserBuilder.findParser for a parser and runs
 * it. A document is always returned. When no parser applies or parsing fails, the result is an
 * unsigned ParsedTransientDocument whose invalidFormat flag records whether a parser recognised
 * the input but could not handle it.
 */
package zalmeno.validator.parser.utils;

import zalmeno.validator.bean.ParsedTransientDocument;
import zalmeno.validator.bean.TransientDocument;
import zalmeno.validator.parser.SignatureParser;
import zalmeno.validator.parser.SignatureParserBuilder;

import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.exception.ParsingException;
import it.sellatec.vol.utils.Constants;

import java.io.File;
import java.util.TimeZone;

import org.slf4j.Logger;

public class ParserUtils {

    private static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    public static TransientDocument parseDoc(InputHandler file, EventHandlerSelector selector, NetworkConfig networkParms) {

        return parseDoc(file, selector, networkParms, Constants.DEFAULT_TIMEZONE);
    }

    public static TransientDocument parseDoc(InputHandler file, EventHandlerSelector selector, NetworkConfig networkParms, TimeZone tz) {
        return parseDoc(file,selector,networkParms,tz,null);
    }

    public static TransientDocument parseDoc(InputHandler file, EventHandlerSelector selector, NetworkConfig networkParms, TimeZone tz, File baseDir) {

        ParsedTransientDocument doc = null;
        SignatureParser parser = SignatureParserBuilder.findParser(file);
        boolean invalidFormat = false;
        if (parser != null) {
            // A parser already flagged invalid is not run at all.
            if (parser.isInvalidFormat()) {
                invalidFormat = true;
            } else {
                try {
                    doc = parser.parse(file, selector, networkParms, tz, baseDir);
                } catch (ParsingException e) {
                    // Only ParsingException is caught here; other exceptions from parse reach the
                    // caller.
                    invalidFormat = true;
                    logger.error("some errors parsing the file:" + e.getMessage());
                }
            }
        }

        // With no parser found, invalidFormat stays false, so the input is reported as a plain
        // unsigned document.
        if (doc == null) {
            doc = new ParsedTransientDocument(file);
            doc.setSigned(false);
            doc.setInvalidFormat(invalidFormat);
        }

        return doc;
    }
}

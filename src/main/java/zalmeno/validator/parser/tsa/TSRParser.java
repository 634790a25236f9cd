/*
 * Parses a time-stamp response. It builds a TimeStampToken from the input, finds the document the
 * token covers through the selector, parses that document recursively through
 * ParserUtils.parseDoc, and then attaches the token's details as signer info. The covered
 * document, if found, becomes a referenced document of the result. Failing to locate or parse the
 * covered document does not stop parsing; only a failure while reading the token details raises
 * ParsingException.
 */
package zalmeno.validator.parser.tsa;

import zalmeno.dts.TimeStampToken;
import zalmeno.validator.bean.ParsedTransientDocument;
import zalmeno.validator.bean.TransientDocument;
import zalmeno.validator.parser.SignatureParser;
import zalmeno.validator.parser.SignatureParserBuilder;
import zalmeno.validator.parser.utils.EventHandlerSelector;
import zalmeno.validator.parser.utils.EventHandlerSelectorWithMatcher;
import zalmeno.validator.parser.utils.FileSignatureMatcher;
import zalmeno.validator.parser.utils.ParserUtils;
import zalmeno.validator.parser.utils.TSTUtils;

import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.exception.ParsingException;
import it.sellatec.vol.utils.Constants;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.slf4j.Logger;

public class TSRParser extends SignatureParser {

    private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    /**
     * Per-instance formatter. Its time zone starts at the default, and parse replaces it whenever
     * a tz is passed; the change then persists for later calls on the same instance.
     */
    private DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");

    public TSRParser(SignatureParserBuilder builder) {
        super(builder);
        dateFormat.setTimeZone(Constants.DEFAULT_TIMEZONE);
    }

    @Override
    public ParsedTransientDocument parse(final InputHandler input, EventHandlerSelector selector, NetworkConfig networkParms, TimeZone tz, File baseDir) throws ParsingException {

        ParsedTransientDocument parsedDoc = new ParsedTransientDocument(input);
        InputHandler handler = null;
        try {
            // With a matcher-aware selector, each candidate is tested against the token; otherwise
            // the selector picks the handler on its own.
            if (selector instanceof EventHandlerSelectorWithMatcher) {

                // The whole input is read into memory to build the token, and its hashed message
                // is offered to the selector through getCurrentHash.
                final TimeStampToken timeStampToken = new TimeStampToken(Util.getBytesFromInputStream(input.getInputAsNewStream()));
                final byte[] hash = timeStampToken.getHashedMessage();

                handler = (( EventHandlerSelectorWithMatcher ) selector).selectHandler(new FileSignatureMatcher() {

                    @Override
                    public final boolean match(InputHandler candidate) {
                        // Any error while comparing a candidate is logged and counted as a
                        // non-match, so one unreadable candidate does not abort the selection.
                        try {
                            return timeStampToken.compare(candidate.getInputAsNewStream());
                        } catch (Throwable th) {
                            logger.error(th.getMessage(), th);
                            return false;
                        }
                    }

                    @Override
                    public final InputHandler getCurrentHandler() {
                        return input;
                    }

                    @Override
                    public final byte[] getCurrentHash() {
                        return hash;
                    }
                }, input.getName());
            } else {
                handler = selector.selectHandler();
            }

        } catch (Exception e) {
            // Errors while reading the token or selecting are only logged. The handler then stays
            // null and is still passed on below.
            logger.error(e.getMessage(), e);
        }

        if (tz != null) {
            dateFormat.setTimeZone(tz);
        }

        String processedDocumentId = null;
        // parse the document
        try {
              // verify the original content
              TransientDocument doc = ParserUtils.parseDoc(handler, selector, networkParms, this.dateFormat.getTimeZone(), baseDir);
              // Reached only when parseDoc returns. The result is then marked signed, and the
              // covered document's id goes to tstToVol; if parseDoc throws, processedDocumentId
              // stays null.
              parsedDoc.setSigned(true);
              parsedDoc.addRefDoc(doc);
              processedDocumentId = doc.getId();
        } catch (Exception e) {
            // document not found: return the document
        }

        // The token bytes are read again from a fresh stream and passed along with the selected
        // handler and the covered document's id, which may be null.
        try {
            //retrieve all the TST infos
            parsedDoc.addSignerInfo(TSTUtils.tstToVol(parsedDoc, Util.getBytesFromInputStream(input.getInputAsNewStream()), handler, processedDocumentId, this.dateFormat));
        } catch (Exception e) {
            // ParserUtils.parseDoc turns this exception into an unsigned document marked
            // invalidFormat.
            throw new ParsingException("Unable to parse file", e);
        }

        return parsedDoc;
    }
}

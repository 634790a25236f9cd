/*
 * Decides whether an input looks like an M7M envelope by parsing it first as a MIME part and then
 * as a multipart body.
 */
package zalmeno.validator.parser.utils;

import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;

import java.io.InputStream;

import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePartDataSource;

public class M7MParserUtils {
    public static boolean isM7M(InputHandler handler) {
        if (handler == null)
            return false;

        try {
            InputStream in = handler.getInputAsNewStream();
            MimeBodyPart part = new MimeBodyPart(in);
            // A part carrying To, From and Received headers is taken for a mail message and
            // rejected.
            if (part.getHeader("To") != null && part.getHeader("From") != null
                    && part.getHeader("Received") != null) {
                return false;
            }

            MimePartDataSource dataSource = new MimePartDataSource(part);
            MimeMultipart bodyparts = new MimeMultipart(dataSource);
            // A multipart without its closing boundary is rejected.
            if (!bodyparts.isComplete())
                return false;

            // The loop records the last index of time-stamp parts and of other parts. Every part
            // sets one of them, so the check after the loop fails only when there are no parts at
            // all.
            int lastContentPart = -1, lastTimestampPart = -1;
            for (int i = 0; i < bodyparts.getCount(); i++) {
                if (bodyparts.getBodyPart(i).getContentType()
                        .startsWith("time-stamp response"))
                    lastTimestampPart = i;
                else if (bodyparts.getBodyPart(i).getContentType()
                        .startsWith("application/timestamp"))
                    lastTimestampPart = i;
                else
                    lastContentPart = i;
            }

            if (lastContentPart == -1 && lastTimestampPart == -1)
                return false;
        } catch (Throwable e) {
            // Any parse error yields false, including a part with no content type.
            return false;
        }

        return true;
    }
}

/*
 * Detects a PDF or FDF file from the first five bytes of its raw stream.
 */
package zalmeno.validator.parser.utils;

import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;

import java.io.IOException;
import java.io.InputStream;

public class PadesParserUtils {
    public static boolean isPDF(InputHandler pdfFile) {
        if (pdfFile == null)
            return false;

        boolean isPDF = false;

        try {
            // Filters added by earlier detection, such as the Base64 filter from
            // DerParserUtils.prepareHandler, are removed so the raw header is read.
            pdfFile.resetFilter();
            InputStream stream = pdfFile.getInputAsNewStream();
            byte[] buffer = new byte[5];
            // A short read leaves zero bytes in the rest of the buffer, so fewer than five bytes
            // never match.
            if(stream.read(buffer, 0, buffer.length) != -1) {
                String header = new String(buffer);
                if (header.startsWith("%FDF-") || header.startsWith("%PDF-")) {
                    isPDF = true;
                }
            }
        } catch (IOException e) {
            return isPDF;
        }

        return isPDF;
    }
}

/*
 * Turns a raw signature into SignerInfoData by offering it to each SignerInfoDataParser found
 * through ServiceLoader.
 */
package zalmeno.validator.parser.utils;

import zalmeno.validator.bean.SignerInfoData;
import zalmeno.validator.parser.SignerInfoDataParser;

import java.util.Iterator;
import java.util.ServiceLoader;

public class SignerInfoUtils {


    /**
     * Created on first use and then reused; the ServiceLoader caches the providers it has already
     * instantiated.
     */
    private static ServiceLoader<SignerInfoDataParser> parsers = null;

    public static final SignerInfoData parse(byte[] signature) {

        if (parsers == null) {
            parsers = ServiceLoader.load(SignerInfoDataParser.class, SignerInfoDataParser.class.getClassLoader());
        }
        Iterator<SignerInfoDataParser> it = parsers.iterator();
        SignerInfoData sid = null;
        // The first non-null result wins; the method returns null when every parser declines.
        while (it.hasNext() && sid == null) {
            sid = it.next().parse(signature);
        }
        return sid;
    }
}

package it.sellatec.ellips.capi.core;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.bouncycastle.util.encoders.Base64;

/**
 * General helpers. Dates handled here without a zone of their own are in UTC, the zone in which
 * CRL.getRevocationDate writes them.
 */
public class Util {

	/**
	 * Reads the stream to its end and closes it.
	 */
	public static byte[] getBytesFromInputStream(InputStream in) throws IOException {
		try (InputStream is = in) {
			return is.readAllBytes();
		}
	}

	/**
	 * Closes the object, if any, ignoring any error.
	 */
	public static void closeQuietly(AutoCloseable closeable) {
		if (closeable == null)
			return;
		try {
			closeable.close();
		} catch (Exception e) {
			// ignored
		}
	}

	public static Date parseDate(String value, String pattern) throws CapiException {
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return sdf.parse(value);
		} catch (ParseException e) {
			throw new CapiException("Invalid date " + value + " for pattern " + pattern, 1001, e);
		}
	}

	public static String bigIntToHexStr(BigInteger value) {
		return value == null ? null : value.toString(16);
	}

	public static byte[] base64Encode(byte[] data) {
		return Base64.encode(data);
	}

	/**
	 * Decodes Base64 text; whitespace and line breaks are skipped.
	 */
	public byte[] base64DecodeStr(String str) {
		return Base64.decode(str);
	}

	public static boolean isNullOrEmpty(String str) {
		return str == null || str.isEmpty();
	}
}

package zalmeno.validator.parser;

import zalmeno.validator.bean.SignerInfoData;

/**
 * Service that reads the signer data of one raw signature (see SignerInfoUtils). A parser
 * returns null for input it does not handle and never throws.
 */
public interface SignerInfoDataParser {

	public SignerInfoData parse(byte[] signature);
}

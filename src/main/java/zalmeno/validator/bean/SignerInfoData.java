package zalmeno.validator.bean;

import org.bouncycastle.asn1.cms.SignerInfo;

/**
 * Data read from a raw signature by a SignerInfoDataParser. The CMS SignerInfo is null for
 * signatures that are not CMS.
 */
public class SignerInfoData {
	private final SignerInfo signerInfo;

	public SignerInfoData(SignerInfo signerInfo) {
		this.signerInfo = signerInfo;
	}

	public SignerInfo getSignerInfo() {
		return signerInfo;
	}
}

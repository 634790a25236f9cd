package zalmeno.validator.xades.bean;

import zalmeno.validator.bean.SignerInfoData;

/**
 * Signer data of an XML signature, which has no CMS SignerInfo.
 */
public class XadesSignerInfoData extends SignerInfoData {
	private final String canonicalizationMethod;

	/**
	 * @param canonicalizationMethod the Algorithm of the signature's ds:SignedInfo/ds:CanonicalizationMethod
	 */
	public XadesSignerInfoData(String canonicalizationMethod) {
		super(null);
		this.canonicalizationMethod = canonicalizationMethod;
	}

	public String getCanonicalizationMethod() {
		return canonicalizationMethod;
	}
}

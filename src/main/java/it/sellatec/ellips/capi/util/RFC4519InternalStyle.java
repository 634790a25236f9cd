package it.sellatec.ellips.capi.util;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500NameStyle;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.RFC4519Style;

/**
 * RFC 4519 names plus the attribute names that signers also write in distinguished names, such as
 * the e-mail address (E, EMAILADDRESS) and the organization identifier.
 */
public class RFC4519InternalStyle extends RFC4519Style {

	public static final X500NameStyle INSTANCE = new RFC4519InternalStyle();

	protected RFC4519InternalStyle() {
		super();
		addName(PKCSObjectIdentifiers.pkcs_9_at_emailAddress, "E", "emailaddress");
		addName(BCStyle.ORGANIZATION_IDENTIFIER, "organizationIdentifier");
	}

	@SuppressWarnings("unchecked")
	private void addName(ASN1ObjectIdentifier oid, String... names) {
		defaultSymbols.put(oid, names[0]);
		for (String name : names) {
			defaultLookUp.put(name.toLowerCase(), oid);
		}
	}
}

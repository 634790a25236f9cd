package zalmeno.tsl;

/**
 * Service type of a certificate database item. QC, QTST, TSS_QC, IdV and unspecified are the
 * ETSI trusted-list service types; CaIssuer and SignerCertificate mark certificates that are not
 * in a list (a CA and an end entity); Fea, User, Graphometric and NotarGraphometric are local
 * categories.
 */
public enum TSLServiceTypeIdentifiers
{
	CaIssuer,
	SignerCertificate,
	QC,
	QTST,
	TSS_QC,
	IdV,
	unspecified,
	Fea,
	User,
	Graphometric,
	NotarGraphometric;

	/**
	 * The constant of a trusted-list ServiceTypeIdentifier URI, or null for a type that has none.
	 */
	public static TSLServiceTypeIdentifiers fromUri(String uri)
	{
		if (uri == null)
			return null;
		switch (uri)
		{
			case "http://uri.etsi.org/TrstSvc/Svctype/CA/QC":
				return QC;
			case "http://uri.etsi.org/TrstSvc/Svctype/TSA/QTST":
				return QTST;
			case "http://uri.etsi.org/TrstSvc/Svctype/TSA/TSS-QC":
				return TSS_QC;
			case "http://uri.etsi.org/TrstSvc/Svctype/IdV":
				return IdV;
			case "http://uri.etsi.org/TrstSvc/Svctype/unspecified":
				return unspecified;
			default:
				return null;
		}
	}
}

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
	NotarGraphometric
}

package zalmeno.validator.bean;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * A CRL embedded in a document, with the serials of the certificates it was checked for. The
 * serial list is never null.
 */
public class RefCRL {
	private Date nextUpdate;
	private final List<VerifiedSerial> verifiedSerial = new LinkedList<VerifiedSerial>();

	public Date getNextUpdate() {
		return nextUpdate;
	}

	public void setNextUpdate(Date nextUpdate) {
		this.nextUpdate = nextUpdate;
	}

	public List<VerifiedSerial> getVerifiedSerial() {
		return verifiedSerial;
	}
}

/*
 * Filled by CRLUtils.addRefCrl, which sets the serial for each certificate the CRL covers and sets
 * revoked, date and reason only when the CRL lists that serial.
 */
package zalmeno.validator.bean;

import java.util.Date;

/**
 * The status a CRL gives one certificate. The serial is lower-case hexadecimal without leading
 * zeros.
 */
public class VerifiedSerial {
	private String serial;
	private boolean revoked;
	private Date revocationDate;
	/**
	 * The reason stays 0 and the date null when the serial is not revoked, so read them only after
	 * isRevoked is true.
	 */
	private int reasonCode;

	public String getSerial() {
		return serial;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	public boolean isRevoked() {
		return revoked;
	}

	public void setRevoked(boolean revoked) {
		this.revoked = revoked;
	}

	public Date getRevocationDate() {
		return revocationDate;
	}

	public void setRevocationDate(Date revocationDate) {
		this.revocationDate = revocationDate;
	}

	public int getReasonCode() {
		return reasonCode;
	}

	public void setReasonCode(int reasonCode) {
		this.reasonCode = reasonCode;
	}
}

package zalmeno.validator.bean;

/**
 * A document a signature refers to, by id, and whether the signed digest matches it. Two
 * references are equal when both values are.
 */
public class ReferenceDoc {
	private final String id;
	private final boolean messageDigestMatch;

	public ReferenceDoc(String id, boolean messageDigestMatch) {
		this.id = id;
		this.messageDigestMatch = messageDigestMatch;
	}

	public String getId() {
		return id;
	}

	public boolean isMessageDigestMatch() {
		return messageDigestMatch;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ReferenceDoc)) {
			return false;
		}
		ReferenceDoc other = (ReferenceDoc) obj;
		return messageDigestMatch == other.messageDigestMatch && (id == null ? other.id == null : id.equals(other.id));
	}

	@Override
	public int hashCode() {
		return (id == null ? 0 : id.hashCode()) * 31 + (messageDigestMatch ? 1 : 0);
	}
}

/*
 * Carries one boolean flag, relatedToDoc, which stays false until set through its setter.
 */
package zalmeno.validator.bean;

public class TstSpecific {
	private boolean relatedToDoc = false;

	public boolean isRelatedToDoc() {
		return relatedToDoc;
	}

	public void setRelatedToDoc(boolean relatedToDoc) {
		this.relatedToDoc = relatedToDoc;
	}
}

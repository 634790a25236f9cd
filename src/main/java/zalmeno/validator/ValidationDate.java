package zalmeno.validator;

import java.util.Date;

/**
 * A validation date and where it comes from.
 */
public class ValidationDate {
	private final Date date;
	private final DateSource dateSource;

	public ValidationDate(Date date, DateSource dateSource) {
		this.date = date;
		this.dateSource = dateSource;
	}

	public Date getDate() {
		return date;
	}

	public DateSource getDateSource() {
		return dateSource;
	}
}

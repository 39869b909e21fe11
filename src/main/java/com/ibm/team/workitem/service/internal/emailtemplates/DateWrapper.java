package com.ibm.team.workitem.service.internal.emailtemplates;

import com.ibm.icu.text.DateFormat;
import com.ibm.team.workitem.common.internal.util.LocalizationContext;

import java.sql.Timestamp;

/**
 * Wrapper class for date information
 */
public class DateWrapper extends AbstractAttributeWrapper {

	/**
	 * The underlying date represented by this wrapper.
	 */
	protected final Timestamp fDate;

	/**
	 * The attribute to use with no date present,
	 * may be null if date is not null.
	 */
	protected final IAttributeWrapper fNoDate;

	/**
	 * Initialize a new date wrapper.
	 * @param encodingContext
	 */
	public DateWrapper(ITemplateEncodingContext encodingContext, Timestamp date) {
		super(encodingContext);
		// The timestamp is copied so later changes to the caller's object do not alter this
		// wrapper; a null date throws here.
		fDate = new Timestamp(date.getTime());
		// no replacement value specified
		fNoDate = null;
	}

	/**
	 * Initialize a new date wrapper
	 * @param date if null, nullValue will be used instead
	 * @param nullValue will be used if date is null
	 */
	public DateWrapper(ITemplateEncodingContext encodingContext, Timestamp date, String nullValue) {
		super(encodingContext);
		if (date == null) {
			fDate = null;
			// With no date every format accessor returns this replacement wrapper.
			fNoDate = new StringAttributeWrapper(fContext, nullValue);
		} else {
			fDate = new Timestamp(date.getTime());
			fNoDate = null;
		}
	}

	private IAttributeWrapper fFullDate;

	/**
	 * @return the full date in the underlying locale context, e.g. <code>Monday, September 1, 2008</code>.
	 */
	public IAttributeWrapper getFullDate() {
		if (fFullDate == null) {
			// A value of -1 for the time style asks for the date only; the time accessors pass -1
			// for the date style instead.
			fFullDate = getDateWrapper(LocalizationContext.createDateTimeFormat(fContext.getCurrentLocalizationContext(), DateFormat.FULL, -1));
		}
		return fFullDate;
	}

	private IAttributeWrapper fMediumDate;

	/**
	 * @return the date in the underlying locale context, e.g. <code>Sep 1, 2008</code>.
	 */
	public IAttributeWrapper getMediumDate() {
		if (fMediumDate == null) {
			fMediumDate = getDateWrapper(LocalizationContext.createDateTimeFormat(fContext.getCurrentLocalizationContext(), DateFormat.MEDIUM, -1));
		}
		return fMediumDate;
	}

	private IAttributeWrapper fFullTime;

	/**
	 * @return the time of day in the underlying locale context, e.g. <code>1:00:00 PM GMT+00:00</code>.
	 */
	public IAttributeWrapper getFullTime() {
		if (fFullTime == null) {
			fFullTime = getDateWrapper(LocalizationContext.createDateTimeFormat(fContext.getCurrentLocalizationContext(), -1, DateFormat.FULL));
		}
		return fFullTime;
	}

	private IAttributeWrapper fMediumTime;

	/**
	 * @return the time of day in the underlying locale context, e.g. <code>1:00:00 PM</code>.
	 */
	public IAttributeWrapper getMediumTime() {
		if (fMediumTime == null) {
			fMediumTime = getDateWrapper(LocalizationContext.createDateTimeFormat(fContext.getCurrentLocalizationContext(), -1, DateFormat.MEDIUM));
		}
		return fMediumTime;
	}

	private IAttributeWrapper getDateWrapper(DateFormat dateFormat) {
		if(fDate == null) {
			// Under the one-argument constructor fNoDate is null, but fDate is then never null
			// either.
			return fNoDate;
		} else {
			return new StringAttributeWrapper(fContext, dateFormat.format(fDate));
		}
	}

	public String getRaw() {
		// The full date is the default rendering.
		return getFullDate().getRaw();
	}

}

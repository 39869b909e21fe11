// Stand-in for the host platform's LocalizationContext: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.util;

import com.ibm.icu.text.DateFormat;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.workitem.common.IAuditableCommon;
import java.util.Locale;
import java.text.NumberFormat;
import org.eclipse.core.runtime.IProgressMonitor;
import com.ibm.icu.text.Collator;

public abstract class LocalizationContext {

	/** The text of the key in the bundle, loaded by the given class's loader, in this context's locale. */
	public String getString(Class<?> caller, String bundleName, String key) {
		return com.ibm.team.repository.service.ClientMessages.getString(caller, bundleName, key);
	}

	/** The locale of this context. */
	private Locale fLocale = Locale.getDefault();

	/** The context of the JVM's locale. */
	public static LocalizationContext getDefault() {
		return createCustomContext(Locale.getDefault());
	}

	/** The context of the project area; the stand-in process keeps no locale per project area, so the JVM's locale. */
	public static LocalizationContext createProjectAreaContext(IAuditableCommon arg0, IProjectAreaHandle arg1, Object arg2) throws com.ibm.team.repository.common.TeamRepositoryException {
		return createCustomContext(Locale.getDefault());
	}

	/** The context of the first of the client's locales. */
	public static LocalizationContext createCustomContext(java.util.Enumeration<Locale> locales) {
		return createCustomContext(locales.hasMoreElements() ? locales.nextElement() : Locale.getDefault());
	}

	public static LocalizationContext createCustomContext(Locale arg0) {
		LocalizationContext context = new LocalizationContext() {
		};
		context.fLocale = arg0;
		return context;
	}

	/** A decimal number format of the context's locale (the JVM's for none) that keeps every fraction digit. */
	public static NumberFormat createDecimalFormat(LocalizationContext arg0) {
		NumberFormat format = NumberFormat.getNumberInstance(arg0 == null ? Locale.getDefault() : arg0.fLocale);
		format.setMaximumFractionDigits(Integer.MAX_VALUE);
		return format;
	}

	/** A date, time or date-time format; a style of -1 leaves that part out. */
	public static DateFormat createDateTimeFormat(LocalizationContext context, int dateStyle, int timeStyle) {
		if (timeStyle < 0)
			return DateFormat.getDateInstance(dateStyle);
		if (dateStyle < 0)
			return DateFormat.getTimeInstance(timeStyle);
		return DateFormat.getDateTimeInstance(dateStyle, timeStyle);
	}

	/** The collator of the context's locale, for sorting text. */
	public Collator getCollator() {
		return Collator.getInstance(fLocale);
	}

	/** The context of the signed-in user; the stand-in keeps no locale per user, so the JVM's locale. */
	public static LocalizationContext createUserContext(IAuditableCommon arg0, IProgressMonitor arg1) {
		return getDefault();
	}
}

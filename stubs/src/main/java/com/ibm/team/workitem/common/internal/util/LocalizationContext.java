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

	public static LocalizationContext getDefault() {
		return null;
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
		return new LocalizationContext() {
		};
	}

	public static NumberFormat createDecimalFormat(LocalizationContext arg0) {
		return null;
	}

	/** A date, time or date-time format; a style of -1 leaves that part out. */
	public static DateFormat createDateTimeFormat(LocalizationContext context, int dateStyle, int timeStyle) {
		if (timeStyle < 0)
			return DateFormat.getDateInstance(dateStyle);
		if (dateStyle < 0)
			return DateFormat.getTimeInstance(timeStyle);
		return DateFormat.getDateTimeInstance(dateStyle, timeStyle);
	}

	public Collator getCollator() {
		return null;
	}

	public static LocalizationContext createUserContext(IAuditableCommon arg0, IProgressMonitor arg1) {
		return null;
	}
}

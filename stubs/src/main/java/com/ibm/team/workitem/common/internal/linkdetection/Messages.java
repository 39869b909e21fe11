// Stand-in for the host platform's link detection messages: the text of a key in this package's messages bundle, in the context's locale.
package com.ibm.team.workitem.common.internal.linkdetection;

import com.ibm.team.workitem.common.internal.util.LocalizationContext;

public abstract class Messages {

	public static String getString(LocalizationContext context, String key) {
		return context.getString(Messages.class, "com.ibm.team.workitem.common.internal.linkdetection.messages", key); //$NON-NLS-1$
	}
}

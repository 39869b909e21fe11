/*
 * Base for template values whose formatted text comes from the context's current escaping context,
 * which receives this wrapper; toString returns that text.
 */
package com.ibm.team.workitem.service.internal.emailtemplates;

public abstract class AbstractAttributeWrapper implements IAttributeWrapper {

	protected final ITemplateEncodingContext fContext;

	public AbstractAttributeWrapper(ITemplateEncodingContext context) {
		fContext = context;
	}

	public String getFormatted() {
		return fContext.getCurrentEscapingContext().getFormatted(this);
	}

	public String toString() {
		return getFormatted();
	}

}

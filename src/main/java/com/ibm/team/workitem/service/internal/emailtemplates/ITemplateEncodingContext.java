package com.ibm.team.workitem.service.internal.emailtemplates;

import com.ibm.team.workitem.common.internal.util.LocalizationContext;

/**
 * Provides the localization and escaping settings that attribute wrappers use
 * to produce their formatted string representation.
 */
public interface ITemplateEncodingContext {

	/**
	 * @return The current localization settings to use for date and time formatting.
	 */
	public abstract LocalizationContext getCurrentLocalizationContext();

	/**
	 * @return The current escaping context to use for the final string encoding, may be HTML or plain-text.
	 */
	public IEscapingContext getCurrentEscapingContext();

}

package com.ibm.team.workitem.service.internal.emailtemplates;

/**
 * Raw is the unescaped value; formatted applies the current escaping context.
 */
public interface IAttributeWrapper {

	/**
	 * @return The unformatted, raw, encoded string representation of this object.
	 * This is usually the personal data or work item data.
	 */
	public abstract String getRaw();

	/**
	 * @return The formatted representation of this attribute wrapper in the context passed to the <code>ITemplateEngine</code> during evaluation.
	 * This may e.g. color or escape special characters.
	 */
	public abstract String getFormatted();

}

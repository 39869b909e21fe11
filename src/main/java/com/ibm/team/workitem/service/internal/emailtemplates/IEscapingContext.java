package com.ibm.team.workitem.service.internal.emailtemplates;

/**
 * The encoding we need to escape to before returning the string can be
 * passed on to composite or list objects to escape the string value while
 * building the string to return as getFormatted().
 *
 */
public interface IEscapingContext {

	/**
	 * This mainly escapes any HTML-special characters. If the string is marked as HTML
	 * (HTMLAttributeWrapper), it is not escaped but HTML is passed through.
	 * <br>
	 *
	 * <b>Example:</b>
	 *
	 * <code>a < b && print(&quot;4 > 3&quot;)</code>
	 *
	 * becomes
	 *
	 * <code>a &lt; b &amp;&amp; print(&quot;4 &gt; 3&quot;)</code>
	 *
	 * in HTML context.
	 *
	 * @param attributeWrapper what to format
	 * @return the formatted string
	 */
	public abstract String getFormatted(IAttributeWrapper attributeWrapper);

}

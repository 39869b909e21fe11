/*
 * Holds one category name as plain text for email templates; CategoryPathWrapper creates one for
 * each level of a category path.
 */
package com.ibm.team.workitem.service.internal.emailtemplates;

public class CategoryWrapper extends StringAttributeWrapper {
	public CategoryWrapper(ITemplateEncodingContext encodingContext, String plainText) {
		super(encodingContext, plainText);
	}

}

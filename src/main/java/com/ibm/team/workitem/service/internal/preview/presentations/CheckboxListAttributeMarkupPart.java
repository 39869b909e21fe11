/*
 * Adds no members of its own, so all behaviour is inherited from ListAttributeMarkupPart.
 */
package com.ibm.team.workitem.service.internal.preview.presentations;

public class CheckboxListAttributeMarkupPart extends ListAttributeMarkupPart {

	

	
}

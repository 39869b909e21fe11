// Stand-in for the host platform's IConfiguration: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.attributeValueProviders;

public interface IConfiguration {

	/** Whether the provider's script is stored as a process attachment. */
	boolean isProcessAttachment();

	/** The class name of the provider's script, or null. */
	String getScriptClass();

	String getElementName();

	java.util.List<String> getAttributeNames();

	String getString(String name);

	java.util.List<IConfiguration> getChildren();
}

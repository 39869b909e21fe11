// Stand-in for the host platform's Recipient: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.emailtemplates;

public abstract class Recipient {
	public String getId() { return null; }
	public String getName() { return null; }
	public String getEmailAddress() { return null; }
}

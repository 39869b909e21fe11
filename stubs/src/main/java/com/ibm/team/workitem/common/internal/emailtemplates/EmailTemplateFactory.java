// Stand-in for the host platform's EmailTemplateFactory: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.emailtemplates;

public abstract class EmailTemplateFactory {
}

// Stand-in for the host platform's XMLTemplateParser: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.template.xml;

public abstract class XMLTemplateParser {
}

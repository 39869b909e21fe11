// Stand-in for the host platform's TemplateStorageException: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.template;

public abstract class TemplateStorageException {
}

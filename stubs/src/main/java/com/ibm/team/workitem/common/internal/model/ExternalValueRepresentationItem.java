// Stand-in for the host platform's ExternalValueRepresentationItem: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.model;

public abstract class ExternalValueRepresentationItem {
}

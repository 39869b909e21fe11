// Stand-in for the host platform's PresentationBindingRegistries: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.query.presentations;

public abstract class PresentationBindingRegistries {
}

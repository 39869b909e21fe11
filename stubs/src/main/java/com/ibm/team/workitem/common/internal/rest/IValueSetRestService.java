// Stand-in for the host platform's IValueSetRestService: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.rest;

public interface IValueSetRestService {
}

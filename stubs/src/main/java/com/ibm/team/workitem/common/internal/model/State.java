// Stand-in for the host platform's State: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.model;

public class State {
}

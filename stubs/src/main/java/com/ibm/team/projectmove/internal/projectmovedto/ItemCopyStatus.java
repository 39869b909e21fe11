// Stand-in for the host platform's ItemCopyStatus: declared from the calls that the work item service makes.
package com.ibm.team.projectmove.internal.projectmovedto;

public abstract class ItemCopyStatus {
}

// Stand-in for the host platform's ISelectionElement: declared from the calls that the work item service makes.
package com.ibm.team.repository.common.query.ast;

public interface ISelectionElement {
}

// Stand-in for the host platform's ItemImpl: declared from the calls that the work item service makes.
package com.ibm.team.repository.common.model.impl;

public abstract class ItemImpl {
}

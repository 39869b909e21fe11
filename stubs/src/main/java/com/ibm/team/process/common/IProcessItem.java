// Stand-in for the host platform's IProcessItem: declared from the calls that the work item service makes.
package com.ibm.team.process.common;

public interface IProcessItem extends com.ibm.team.repository.common.IAuditable {
}

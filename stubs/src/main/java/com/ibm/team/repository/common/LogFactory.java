// Stand-in for the host platform's LogFactory: declared from the calls that the work item service makes.
package com.ibm.team.repository.common;

public abstract class LogFactory {
}

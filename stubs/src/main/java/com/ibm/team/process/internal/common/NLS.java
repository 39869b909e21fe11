// Stand-in for the host platform's NLS: declared from the calls that the work item service makes.
package com.ibm.team.process.internal.common;

public abstract class NLS {
}

// Stand-in for the host platform's HashComputingInputStream: declared from the calls that the work item service makes.
package com.ibm.team.repository.common.utils;

public abstract class HashComputingInputStream {
}

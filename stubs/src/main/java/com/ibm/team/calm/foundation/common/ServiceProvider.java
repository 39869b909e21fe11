// Stand-in for the host platform's ServiceProvider: declared from the calls that the work item service makes.
package com.ibm.team.calm.foundation.common;

public abstract class ServiceProvider {
}

// Stand-in for the host platform's ILocalServicesURLProvider: declared from the calls that the work item service makes.
package com.ibm.team.calm.foundation.server.internal;

public interface ILocalServicesURLProvider {
}

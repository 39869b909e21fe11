// Stand-in for the host platform's OSLCResource: declared from the calls that the work item service makes.
package com.ibm.team.calm.foundation.common.internal;

public interface OSLCResource {
}

// Stand-in for the host platform's SecurityHelper: declared from the calls that the work item service makes.
package com.ibm.team.repository.service.permission;

public abstract class SecurityHelper {
}

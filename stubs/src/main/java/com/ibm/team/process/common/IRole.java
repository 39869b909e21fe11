// Stand-in for the host platform's process component: a role a contributor plays in a process area.
package com.ibm.team.process.common;

public interface IRole {
}

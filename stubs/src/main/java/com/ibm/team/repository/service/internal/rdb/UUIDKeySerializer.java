// Stand-in for the host platform's UUIDKeySerializer: declared from the calls that the work item service makes.
package com.ibm.team.repository.service.internal.rdb;

public class UUIDKeySerializer {
}

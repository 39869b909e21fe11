// Stand-in for the host platform's UUIDValueSerializer: declared from the calls that the work item service makes.
package com.ibm.team.repository.service.internal.util;

public class UUIDValueSerializer {
}

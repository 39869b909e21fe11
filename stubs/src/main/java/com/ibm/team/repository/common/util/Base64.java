// Stand-in for the host platform's Base64: declared from the calls that the work item service makes.
package com.ibm.team.repository.common.util;

public abstract class Base64 {
}

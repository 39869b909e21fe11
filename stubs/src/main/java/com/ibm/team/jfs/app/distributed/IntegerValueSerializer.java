// Stand-in for the host platform's IntegerValueSerializer: declared from the calls that the work item service makes.
package com.ibm.team.jfs.app.distributed;

public class IntegerValueSerializer {
}

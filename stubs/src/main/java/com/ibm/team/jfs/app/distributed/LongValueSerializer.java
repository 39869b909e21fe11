// Stand-in for the host platform's LongValueSerializer: declared from the calls that the work item service makes.
package com.ibm.team.jfs.app.distributed;

public abstract class LongValueSerializer {
}

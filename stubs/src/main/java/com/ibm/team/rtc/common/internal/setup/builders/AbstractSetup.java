// Stand-in for the host platform's AbstractSetup: declared from the calls that the work item service makes.
package com.ibm.team.rtc.common.internal.setup.builders;

public abstract class AbstractSetup {
}

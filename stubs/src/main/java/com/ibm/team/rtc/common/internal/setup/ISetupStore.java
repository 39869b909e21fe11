// Stand-in for the host platform's ISetupStore: declared from the calls that the work item service makes.
package com.ibm.team.rtc.common.internal.setup;

public interface ISetupStore {
}

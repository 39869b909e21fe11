// Stand-in for the host platform's IPostSaveHook: declared from the calls that the work item service makes.
package com.ibm.team.rtc.common.internal.setup.builders;

public interface IPostSaveHook<T> {
}

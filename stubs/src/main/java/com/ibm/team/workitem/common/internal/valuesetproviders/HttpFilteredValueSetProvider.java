// Stand-in for the host platform's HttpFilteredValueSetProvider: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.valuesetproviders;

public abstract class HttpFilteredValueSetProvider {
}

// Stand-in for the host platform's IValueSetProvider: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.attributeValueProviders;

public interface IValueSetProvider<T> {
}

/*
 * A list of template values that also formats as one value; slicing and reversal return list
 * wrappers.
 */
package com.ibm.team.workitem.service.internal.emailtemplates;

import java.util.List;

public interface IListWrapper<T> extends IAttributeWrapper, List<T> {

	public abstract IListWrapper<T> dropFirst(int i);

	public abstract IListWrapper<T> takeFirst(int i);

	public abstract IListWrapper<T> reverse();
}

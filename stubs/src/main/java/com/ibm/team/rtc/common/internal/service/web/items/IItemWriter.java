// Stand-in for the host platform's IItemWriter: saves web items of its item types.
package com.ibm.team.rtc.common.internal.service.web.items;

import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IStatus;

import com.ibm.team.repository.common.TeamRepositoryException;

public interface IItemWriter<T> {

	Collection<String> getApplicableItemTypeIds();

	IStatus writeItems(List<T> items) throws TeamRepositoryException;
}

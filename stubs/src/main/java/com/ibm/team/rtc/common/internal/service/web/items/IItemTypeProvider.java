// Stand-in for the host platform's IItemTypeProvider: a service that contributes resolvers and writers of web items.
package com.ibm.team.rtc.common.internal.service.web.items;

import java.util.Collection;

import com.ibm.team.repository.common.TeamRepositoryException;

public interface IItemTypeProvider {

	Collection<IItemResolver<?>> getItemResolvers() throws TeamRepositoryException;

	Collection<IItemWriter<?>> getItemWriters() throws TeamRepositoryException;
}

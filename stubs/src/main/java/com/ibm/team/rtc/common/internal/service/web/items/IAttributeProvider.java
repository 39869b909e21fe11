// Stand-in for the host platform's IAttributeProvider: a service that contributes attribute (de)serializers to web items.
package com.ibm.team.rtc.common.internal.service.web.items;

import java.util.Collection;

import com.ibm.team.repository.common.TeamRepositoryException;

public interface IAttributeProvider<T> {

	Collection<IAttributeSerializer<T>> getSerializers() throws TeamRepositoryException;

	Collection<IAttributeDeserializer<T>> getDeserializers() throws TeamRepositoryException;
}

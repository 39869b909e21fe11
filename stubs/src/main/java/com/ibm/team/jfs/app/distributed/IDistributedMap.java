// Stand-in for the host platform's distributed data support: a map shared between server nodes, and the converters that store its keys and values.
package com.ibm.team.jfs.app.distributed;

import com.ibm.team.repository.common.UUID;

public interface IDistributedMap {

	/** Converts a value to its stored form S and back. */
	public interface Serializer<T, S> {

		S serialize(T value) throws DistributedOperationException;

		T deserialize(S serialized) throws DistributedOperationException;
	}

	void put(UUID arg0, UUID arg1);

	void destroy();
}

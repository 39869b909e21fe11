// Stand-in for the host platform's UUIDKeySerializer: stores a UUID map key as its text form.
package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.jfs.app.distributed.DistributedOperationException;
import com.ibm.team.jfs.app.distributed.IDistributedMap;
import com.ibm.team.repository.common.UUID;

public class UUIDKeySerializer implements IDistributedMap.Serializer<UUID, String> {

	public String serialize(UUID value) throws DistributedOperationException {
		return value == null ? null : value.getUuidValue();
	}

	public UUID deserialize(String serialized) throws DistributedOperationException {
		return serialized == null ? null : UUID.valueOf(serialized);
	}
}

// Stand-in for the host platform's UUIDValueSerializer: stores a UUID value as the UTF-8 bytes of its text form.
package com.ibm.team.repository.service.internal.util;

import java.nio.charset.StandardCharsets;

import com.ibm.team.jfs.app.distributed.DistributedOperationException;
import com.ibm.team.jfs.app.distributed.IDistributedMap;
import com.ibm.team.repository.common.UUID;

public class UUIDValueSerializer implements IDistributedMap.Serializer<UUID, byte[]> {

	public byte[] serialize(UUID value) throws DistributedOperationException {
		return value == null ? null : value.getUuidValue().getBytes(StandardCharsets.UTF_8);
	}

	public UUID deserialize(byte[] serialized) throws DistributedOperationException {
		return serialized == null ? null : UUID.valueOf(new String(serialized, StandardCharsets.UTF_8));
	}
}

// Stand-in for the host platform's LongValueSerializer: stores a Long as its decimal text in UTF-8 bytes.
package com.ibm.team.jfs.app.distributed;

import java.nio.charset.StandardCharsets;

public class LongValueSerializer implements IDistributedMap.Serializer<Long, byte[]> {

	public byte[] serialize(Long value) throws DistributedOperationException {
		return value == null ? null : value.toString().getBytes(StandardCharsets.UTF_8);
	}

	public Long deserialize(byte[] serialized) throws DistributedOperationException {
		return serialized == null ? null : Long.valueOf(new String(serialized, StandardCharsets.UTF_8));
	}
}

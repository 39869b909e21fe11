// Stand-in for the host platform's IntegerValueSerializer: stores an Integer as its decimal text in UTF-8 bytes.
package com.ibm.team.jfs.app.distributed;

import java.nio.charset.StandardCharsets;

public class IntegerValueSerializer implements IDistributedMap.Serializer<Integer, byte[]> {

	public byte[] serialize(Integer value) throws DistributedOperationException {
		return value == null ? null : value.toString().getBytes(StandardCharsets.UTF_8);
	}

	public Integer deserialize(byte[] serialized) throws DistributedOperationException {
		return serialized == null ? null : Integer.valueOf(new String(serialized, StandardCharsets.UTF_8));
	}
}

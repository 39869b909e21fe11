// Stand-in for the host platform's distributed data support: stores a serializable value as Java serialization bytes, read back through a given class loader.
package com.ibm.team.jfs.app.distributed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

public class SerializeableSerializer<T> implements IDistributedMap.Serializer<T, byte[]> {

	private final ClassLoader fClassLoader;

	public SerializeableSerializer(ClassLoader classLoader) {
		fClassLoader = classLoader;
	}

	public byte[] serialize(T value) throws DistributedOperationException {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(value);
			out.close();
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new DistributedOperationException(e);
		}
	}

	@SuppressWarnings("unchecked")
	public T deserialize(byte[] serialized) throws DistributedOperationException {
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(serialized)) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					return Class.forName(desc.getName(), false, fClassLoader);
				}
			};
			return (T) in.readObject();
		} catch (IOException e) {
			throw new DistributedOperationException(e);
		} catch (ClassNotFoundException e) {
			throw new DistributedOperationException(e);
		}
	}
}

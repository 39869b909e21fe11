package com.ibm.team.workitem.service.internal.query;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * Registry for the serializers.
 *
 * Loads the registered serializer descriptors and groups them by item type.
 */
public class ExportSerializerRegistry extends ExtensionRegistryReader<ExportSerializerDescriptor<Object>> {

	private static final String			EXTENSION_POINT_ID  = "exportSerializers"; //$NON-NLS-1$
	/**
	 * Volatile so a thread that skips the lock never sees the instance before start() has
	 * finished.
	 */
	private static volatile ExportSerializerRegistry fgInstance;

	/**
	 * Keyed by getKey(item type). The map's own monitor guards the lookup, and each list's monitor
	 * guards its contents.
	 */
	private Map<String, List<ExportSerializerDescriptor<Object>>> fDescriptors;

	public static ExportSerializerRegistry getInstance() {
	  if (fgInstance == null) {
	    synchronized (EXTENSION_POINT_ID) {
	      if (fgInstance == null) {
	        // The instance is started before it is published, so getInstance() never returns a
	        // registry with no descriptors loaded.
	        ExportSerializerRegistry instance = new ExportSerializerRegistry();
	        instance.start();
	        fgInstance = instance;
	      }
	    }
	  }
	  return fgInstance;
  }

	private ExportSerializerRegistry() {
		super("com.ibm.team.workitem.service", EXTENSION_POINT_ID); //$NON-NLS-1$
	}

	/**
	 * Returns the serializer descriptor for the specified item type and serializer id,
	 * or null if not found for that item type.
	 */
	public ExportSerializerDescriptor<Object> getDescriptorById(IItemType type, String id) {
		final List<ExportSerializerDescriptor<Object>> descriptors = getDescriptors(type);
		if (descriptors != null) {
			synchronized (descriptors) {
				for (final ExportSerializerDescriptor<Object> desc : descriptors) {
					// The first match in registration order wins. id must not be null.
					if (id.equals(desc.getIdentifier()))
						return desc;
				}
			}
		}
	    return null;
    }

	/**
	 * Returns the serializer descriptor for the specified item type and output format,
	 * or null if not found for that item type.
	 */
	public ExportSerializerDescriptor<Object> getDescriptorByExtension(IItemType type, String extension) {
		final List<ExportSerializerDescriptor<Object>> descriptors = getDescriptors(type);
		if (descriptors != null) {
			synchronized (descriptors) {
				for (final ExportSerializerDescriptor<Object> desc : descriptors) {
					if (extension.equals(desc.getExtension()))
						return desc;
				}
			}
		}
	    return null;
    }

	/**
	 * Returns the serializer descriptor of the specified item type with the given
	 * content type, or null if not found for that item type.
	 */
	public ExportSerializerDescriptor<Object> getDescriptorByContentType(IItemType type, String contentType) {
		final List<ExportSerializerDescriptor<Object>> descriptors = getDescriptors(type);
		if (descriptors != null) {
			synchronized (descriptors) {
				for (final ExportSerializerDescriptor<Object> desc : descriptors) {
					if (contentType.equals(desc.getContentType()))
						return desc;
				}
			}
		}
		return null;
    }

	/**
	 * Returns the serializer descriptors registered for the given item type.
	 */
	private List<ExportSerializerDescriptor<Object>> getDescriptors(IItemType type) {
		synchronized (fDescriptors) {
			// Only the lookup holds the map lock. Callers lock the returned list themselves while
			// they walk it.
			return fDescriptors.get(getKey(type));
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected ExportSerializerDescriptor handleExtensionAdded(IConfigurationElement configElement) throws TeamServiceRegistryException {

		ExportSerializerDescriptor descriptor = new ExportSerializerDescriptor(configElement);
		// Started before it is listed, so lookups only ever find started descriptors.
		descriptor.start();

		String key = getKey(descriptor.getItemType());
		List<ExportSerializerDescriptor<Object>> descriptors;

		// Get-or-create runs under the map lock so two descriptors of the same item type end up in
		// one shared list.
		synchronized (fDescriptors) {
			descriptors = fDescriptors.get(key);
			if (descriptors == null) {
				descriptors = new ArrayList<ExportSerializerDescriptor<Object>>();
				fDescriptors.put(key, descriptors);
			}
		}

		synchronized (descriptors) {
			descriptors.add(descriptor);
		}
		return descriptor;
	}

	@Override
	protected void handleExtensionRemoved(IConfigurationElement configElement, ExportSerializerDescriptor descriptor) throws Exception {

		List<ExportSerializerDescriptor<Object>> descriptors = getDescriptors(descriptor.getItemType());
		if (descriptors != null) {
			synchronized (descriptors) {
				// An emptied list stays in the map, and lookups on it just return null.
				descriptors.remove(descriptor);
			}
		}
		// Stopped only after removal, so a lookup cannot hand out a stopped descriptor.
		descriptor.stop();
	}

	@Override
    protected void initialize() {
		super.initialize();
		// Both handleExtensionAdded and getDescriptors synchronize on this map, so it must exist
		// before either runs.
		fDescriptors = new HashMap<String, List<ExportSerializerDescriptor<Object>>>();
	}

	private String getKey(IItemType itemType) {
		// Namespace URI and name are joined with no separator, e.g. "ns" and "Task" give "nsTask".
		// A null namespace gives the prefix "null".
		return new StringBuilder(String.valueOf(itemType.getNamespaceURI())).append(itemType.getName()).toString();
	}
}

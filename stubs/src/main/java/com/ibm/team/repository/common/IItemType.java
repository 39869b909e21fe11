// Stand-in for the host platform's repository: a kind of item, named by name and namespace URI, found through its registry.
package com.ibm.team.repository.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.ibm.team.repository.common.query.ast.IDynamicItemQueryModel;

public interface IItemType extends IType {

	String getName();

	String getNamespaceURI();

	/** The fields and references that queries may use: the properties of the getters of the type's item interface. */
	IDynamicItemQueryModel getQueryModel();

	/** A handle to the item of this type with the given ids (stateId may be null); it implements the handle interface named with {@link ItemHandles#register}. */
	default IItemHandle createItemHandle(UUID itemId, UUID stateId) {
		return ItemHandles.create(this, itemId, stateId);
	}

	/** Handles made by item types: proxies of the handle interface registered for the type (and of the model's ItemHandle), equal by item id. */
	public static class ItemHandles {
		private static final Map<IItemType, Class<?>> fgHandleTypes = new java.util.concurrent.ConcurrentHashMap<IItemType, Class<?>>();

		/** Names the handle interface of an item type; answers the type, so that ITEM_TYPE constants can register. */
		public static IItemType register(IItemType type, Class<? extends IItemHandle> handleInterface) {
			fgHandleTypes.put(type, handleInterface);
			return type;
		}

		/** The item type whose handle interface this is, or null. */
		public static IItemType itemType(Class<?> handleInterface) {
			for (Map.Entry<IItemType, Class<?>> entry : fgHandleTypes.entrySet())
				if (entry.getValue() == handleInterface)
					return entry.getKey();
			return null;
		}

		/** The item interface of the type: its handle interface's name without "Handle" (ICategory for ICategoryHandle), or null. */
		public static Class<?> itemInterface(IItemType type) {
			Class<?> handle = fgHandleTypes.get(type);
			try {
				return handle == null ? null : Class.forName(handle.getName().replaceFirst("Handle$", ""), false, handle.getClassLoader()); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (ClassNotFoundException e) {
				return null;
			}
		}

		static IItemHandle create(final IItemType type, final UUID itemId, final UUID stateId) {
			Class<?> handleType = fgHandleTypes.containsKey(type) ? fgHandleTypes.get(type) : IAuditableHandle.class;
			return (IItemHandle) java.lang.reflect.Proxy.newProxyInstance(IItemType.class.getClassLoader(), new Class<?>[] { handleType, com.ibm.team.repository.common.model.ItemHandle.class }, (proxy, method, args) -> {
				switch (method.getName()) {
				case "getItemId": return itemId; //$NON-NLS-1$
				case "getStateId": return stateId; //$NON-NLS-1$
				case "getItemType": return type; //$NON-NLS-1$
				case "hasStateId": return stateId != null; //$NON-NLS-1$
				case "hasFullState": return false; //$NON-NLS-1$ a handle holds no state
				case "sameItemId": return args[0] instanceof IItemHandle && itemId.equals(((IItemHandle) args[0]).getItemId()); //$NON-NLS-1$
				case "equals": return args[0] instanceof IItemHandle && itemId.equals(((IItemHandle) args[0]).getItemId()) && type.equals(((IItemHandle) args[0]).getItemType()); //$NON-NLS-1$
				case "hashCode": return itemId.hashCode(); //$NON-NLS-1$
				case "toString": return type.getName() + '[' + itemId.getUuidValue() + ']'; //$NON-NLS-1$
				// Any other abstract method answers null here, which throws NullPointerException
				// where its return type is primitive; the platform's handles implement these
				// methods.
				default: return method.isDefault() ? java.lang.reflect.InvocationHandler.invokeDefault(proxy, method, args) : null;
				}
			});
		}
	}

	public interface IRegistry {

		IRegistry INSTANCE = new Registry();

		/** The item type with this name and namespace; one object per pair. */
		IItemType getItemType(String name, String namespaceURI);

		/** Every item type known so far. */
		default java.util.Collection<IItemType> getAllItemTypes() {
			return java.util.Collections.emptyList();
		}
	}

	static class Registry implements IRegistry {
		private final Map<String, IItemType> fTypes = new HashMap<String, IItemType>();

		public synchronized IItemType getItemType(final String name, final String namespaceURI) {
			String key = namespaceURI + '#' + name;
			IItemType type = fTypes.get(key);
			if (type == null) {
				final List<String> fields = new ArrayList<String>();
				final List<String> references = new ArrayList<String>();
				type = new com.ibm.team.repository.common.model.ItemType() {
					public String getName() {
						return name;
					}
					public String getNamespaceURI() {
						return namespaceURI;
					}
					public IDynamicItemQueryModel getQueryModel() {
						// the root of the item type's query model (a QueryNode that the stand-in query service evaluates), with the item interface's fields and references
						return (IDynamicItemQueryModel) com.ibm.team.repository.common.query.ast.QueryNode.root(name, ItemHandles.itemInterface(this), new Class<?>[] { IDynamicItemQueryModel.class, com.ibm.team.repository.common.query.ast.IItemQueryModel.class });
					}
				};
				fTypes.put(key, type);
			}
			return type;
		}

		@Override
		public synchronized java.util.Collection<IItemType> getAllItemTypes() {
			return new ArrayList<IItemType>(fTypes.values());
		}
	}

	/** A new item of this type, of the item interface that declared the type through ItemProxy.type. */
	default IItem createItem() {
		Class<?> itemClass = ItemProxy.interfaceOf(this);
		if (!itemClass.isInterface()) { // an item class of the host (such as QueryDescriptor): a new instance of it
			try {
				return (IItem) itemClass.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		return (IItem) ItemProxy.create(itemClass, this);
	}
}

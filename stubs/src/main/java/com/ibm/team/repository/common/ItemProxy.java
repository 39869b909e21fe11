// Stand-in for the host platform's item implementations: an item of any item interface as a dynamic proxy over a property map (getX/isX read, setX write, a new item id), with the string extensions of an extensible item.
package com.ibm.team.repository.common;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ItemProxy implements InvocationHandler {

	private final Map<String, Object> fProperties = new LinkedHashMap<String, Object>();
	private final Map<String, String> fStringExtensions = new HashMap<String, String>();
	private final IItemType fItemType;
	private final UUID fItemId;

	private ItemProxy(IItemType itemType) {
		this(itemType, UUID.generate());
	}

	private ItemProxy(IItemType itemType, UUID itemId) {
		fItemType = itemType;
		fItemId = itemId;
	}

	/** Whether the item was made here. */
	public static boolean isItemProxy(Object item) {
		return item != null && Proxy.isProxyClass(item.getClass()) && Proxy.getInvocationHandler(item) instanceof ItemProxy;
	}

	/** A copy of an item made here: same item type, item id, properties and string extensions (e.g. a stored state). */
	public static Object copy(Object item) {
		ItemProxy original = (ItemProxy) Proxy.getInvocationHandler(item);
		ItemProxy copy = new ItemProxy(original.fItemType, original.fItemId);
		copy.fProperties.putAll(original.fProperties);
		copy.fStringExtensions.putAll(original.fStringExtensions);
		return Proxy.newProxyInstance(ItemProxy.class.getClassLoader(), item.getClass().getInterfaces(), copy);
	}

	private static final Map<IItemType, Class<?>> INTERFACES = new HashMap<IItemType, Class<?>>();

	/** The item type of the given name, whose new items (IItemType.createItem) are of the given interface. */
	public static synchronized IItemType type(Class<?> itemInterface, String name, String namespaceURI) {
		IItemType type = IItemType.IRegistry.INSTANCE.getItemType(name, namespaceURI);
		INTERFACES.put(type, itemInterface);
		return type;
	}

	public static synchronized Class<?> interfaceOf(IItemType type) {
		Class<?> c = INTERFACES.get(type);
		return c == null ? IItem.class : c;
	}

	/** A new item of the interface; an auditable one is also of the model's Auditable, as the host's auditable items are. */
	public static <T> T create(Class<T> type, IItemType itemType) {
		boolean auditable = IAuditable.class.isAssignableFrom(type) && !com.ibm.team.repository.common.model.Auditable.class.isAssignableFrom(type);
		return type.cast(Proxy.newProxyInstance(ItemProxy.class.getClassLoader(), auditable ? new Class<?>[] { type, org.eclipse.emf.ecore.EObject.class, com.ibm.team.repository.common.model.Auditable.class }
				: new Class<?>[] { type, org.eclipse.emf.ecore.EObject.class }, new ItemProxy(itemType)));
	}

	/** The properties set on an item made here, by name. */
	public static Map<String, Object> properties(Object item) {
		return ((ItemProxy) Proxy.getInvocationHandler(item)).fProperties;
	}

	public Object invoke(Object proxy, Method method, Object[] args) {
		String name = method.getName();
		int n = args == null ? 0 : args.length;
		if (name.equals("equals") && n == 1) //$NON-NLS-1$
			return proxy == args[0];
		if (name.equals("hashCode") && n == 0) //$NON-NLS-1$
			return fItemId.hashCode();
		if (name.equals("toString") && n == 0) //$NON-NLS-1$
			return fItemType.getName() + fProperties;
		if (name.equals("getItemId") && n == 0 && fProperties.get("itemId") != null) //$NON-NLS-1$ //$NON-NLS-2$
			return fProperties.get("itemId"); // an item id set with setItemId //$NON-NLS-1$
		if (name.equals("getWorkingCopy") && n == 0) //$NON-NLS-1$
			return copy(proxy);
		if (name.equals("getWorkingCopyPredecessor") && n == 0) // the state that this copy was made from (none for a new item) //$NON-NLS-1$
			return fProperties.get("stateId"); //$NON-NLS-1$
		// This is always true here, even for copies of stored states; in the platform, fetched
		// items are immutable and only getWorkingCopy gives one that may be changed.
		if ((name.equals("isWorkingCopy") || name.equals("isComplete")) && n == 0) // each item made here is a full state that may be changed //$NON-NLS-1$ //$NON-NLS-2$
			return Boolean.TRUE;
		if (name.equals("isNewItem") && n == 0) // not stored yet: no state id //$NON-NLS-1$
			return Boolean.valueOf(fProperties.get("stateId") == null); //$NON-NLS-1$
		if (name.equals("getItemHandle") && n == 0) //$NON-NLS-1$
			return fItemType.createItemHandle(((IItemHandle) proxy).getItemId(), (UUID) fProperties.get("stateId")); //$NON-NLS-1$
		if (name.equals("getBooleanExtension") && n == 1) //$NON-NLS-1$
			return Boolean.valueOf(Boolean.TRUE.equals(fProperties.get("booleanExtension:" + args[0]))); //$NON-NLS-1$
		if (name.equals("setBooleanExtension") && n == 2) { //$NON-NLS-1$
			fProperties.put("booleanExtension:" + args[0], args[1]); //$NON-NLS-1$
			return null;
		}
		if (name.equals("getLargeStringExtension") && n == 1) //$NON-NLS-1$
			return fProperties.get("largeStringExtension:" + args[0]); //$NON-NLS-1$
		if (name.equals("setLargeStringExtension") && n == 2) { //$NON-NLS-1$
			fProperties.put("largeStringExtension:" + args[0], args[1]); //$NON-NLS-1$
			return null;
		}
		if (name.equals("modified") && n == 0) //$NON-NLS-1$
			return fProperties.get("modified"); //$NON-NLS-1$
		if (name.equals("getItemId") && n == 0) //$NON-NLS-1$
			return fItemId;
		if (name.equals("eClass") && n == 0) // an EObject, as the OSLC resources read items: a feature for each property set //$NON-NLS-1$
			return com.ibm.team.repository.service.host.HostItem.eClass(fItemType.getName(), fProperties.keySet());
		if (name.equals("eGet") && n == 1) //$NON-NLS-1$
			return fProperties.get(((org.eclipse.emf.ecore.EStructuralFeature) args[0]).getName());
		if (name.equals("getItemType") && n == 0) //$NON-NLS-1$
			return fItemType;
		if (name.equals("getStringExtension") && n == 1) //$NON-NLS-1$
			return fStringExtensions.get(args[0]);
		if (name.equals("setStringExtension") && n == 2) //$NON-NLS-1$
			return fStringExtensions.put((String) args[0], (String) args[1]);
		if (name.startsWith("set") && n == 1) { //$NON-NLS-1$
			// a duration is kept as its milliseconds, as the item's feature holds it (read back as a Long)
			fProperties.put(property(name.substring(3)), args[0] instanceof com.ibm.team.workitem.common.model.Duration ? (Object) ((com.ibm.team.workitem.common.model.Duration) args[0]).longValue() : args[0]);
			return null;
		}
		Object value = null;
		if (name.startsWith("get") && n == 0) //$NON-NLS-1$
			value = fProperties.get(property(name.substring(3)));
		else if (name.startsWith("is") && n == 0) //$NON-NLS-1$
			value = fProperties.get(property(name.substring(2)));
		Class<?> r = method.getReturnType();
		if (value == null && r.isPrimitive())
			return r == boolean.class ? Boolean.FALSE : r == void.class ? null : r == long.class ? (Object) Long.valueOf(0) : Integer.valueOf(0);
		return value;
	}

	private static String property(String name) {
		return name.isEmpty() ? name : Character.toLowerCase(name.charAt(0)) + name.substring(1);
	}
}

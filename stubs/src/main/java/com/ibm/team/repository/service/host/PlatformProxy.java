// Stand-in for the host platform's service wiring: a host service interface is answered by a
// java.lang.reflect.Proxy that calls the backing object's public method of the same name whose
// parameters take the arguments, and otherwise gives a plain default (null, false, 0, an empty
// list, set, map or array). The services' interfaces grow as callers need them, while the
// backing classes (ItemStore, ContentStore, ProcessStore, ...) grow by their own public methods.
package com.ibm.team.repository.service.host;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public final class PlatformProxy implements InvocationHandler {

	/**
	 * A backing object that also serves more specific interfaces: an answer declared as a super
	 * interface of them is a proxy of those too (e.g. a page answered as IQueryPage is an IItemQueryPage).
	 */
	public interface Serving {
		Class<?>[] servedInterfaces();
	}

	private final Object fBacking;

	private PlatformProxy(Object backing) {
		fBacking = backing;
	}

	/** A proxy of the given interfaces that hands each call on to the backing object. */
	public static Object create(Object backing, Class<?>... interfaces) {
		return Proxy.newProxyInstance(PlatformProxy.class.getClassLoader(), interfaces, new PlatformProxy(backing));
	}

	/** The backing object of a proxy made here, else the object itself. */
	public static Object unwrap(Object object) {
		if (object != null && Proxy.isProxyClass(object.getClass()) && Proxy.getInvocationHandler(object) instanceof PlatformProxy)
			return ((PlatformProxy) Proxy.getInvocationHandler(object)).fBacking;
		return object;
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		Object[] arguments = args == null ? new Object[0] : args;
		if (method.getDeclaringClass() == Object.class) {
			if (method.getName().equals("equals")) //$NON-NLS-1$
				return fBacking.equals(unwrap(arguments[0]));
			return method.invoke(fBacking, arguments);
		}
		Method target = find(fBacking.getClass(), method.getName(), arguments);
		if (target == null)
			return fBacking instanceof HostItem ? ((HostItem) fBacking).answer(method, arguments) : defaultValue(method.getReturnType());
		try {
			return adapt(target.invoke(fBacking, arguments), method.getReturnType());
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	/** The public method of this name whose parameters take the arguments, or null. */
	static Method find(Class<?> type, String name, Object[] arguments) {
		for (Method candidate : type.getMethods()) {
			if (!candidate.getName().equals(name) || candidate.getParameterCount() != arguments.length || candidate.getDeclaringClass() == Object.class)
				continue;
			Class<?>[] parameters = candidate.getParameterTypes();
			boolean fits = true;
			for (int i = 0; i < parameters.length && fits; i++)
				fits = arguments[i] == null ? !parameters[i].isPrimitive() : wrapper(parameters[i]).isInstance(arguments[i]) || wrapper(parameters[i]).isInstance(unwrap(arguments[i]));
			if (fits) {
				for (int i = 0; i < parameters.length; i++)
					if (arguments[i] != null && !wrapper(parameters[i]).isInstance(arguments[i]))
						arguments[i] = unwrap(arguments[i]);
				candidate.setAccessible(true);
				return candidate;
			}
		}
		return null;
	}

	/** The value as the given type: itself, or a proxy of the interface over it, element by element for arrays. */
	static Object adapt(Object value, Class<?> type) {
		if (value == null || type == void.class || wrapper(type).isInstance(value))
			return value;
		if (type == String.class)
			return value.toString();
		if (type.isArray() && value instanceof java.util.Collection)
			value = ((java.util.Collection<?>) value).toArray();
		if (type.isArray() && value.getClass().isArray()) {
			Object result = Array.newInstance(type.getComponentType(), Array.getLength(value));
			for (int i = 0; i < Array.getLength(value); i++)
				Array.set(result, i, adapt(Array.get(value, i), type.getComponentType()));
			return result;
		}
		if (value instanceof HostItem && type.isInstance(((HostItem) value).asItem()))
			return ((HostItem) value).asItem();
		if (type.isInterface() && value instanceof Serving) {
			List<Class<?>> interfaces = new ArrayList<Class<?>>();
			interfaces.add(type);
			for (Class<?> served : ((Serving) value).servedInterfaces())
				if (type.isAssignableFrom(served) && served != type)
					interfaces.add(served);
			return create(value, interfaces.toArray(new Class<?>[interfaces.size()]));
		}
		if (type.isInterface())
			return create(value, type);
		if (value instanceof String) // a value given as text (as in the seed), made by the type's static factory from text
			for (Method factory : type.getMethods())
				if (java.lang.reflect.Modifier.isStatic(factory.getModifiers()) && factory.getReturnType() == type && factory.getParameterCount() == 1 && factory.getParameterTypes()[0] == String.class)
					try {
						return factory.invoke(null, value);
					} catch (ReflectiveOperationException e) {
						break;
					}
		throw new ClassCastException(value.getClass().getName() + " is no " + type.getName()); //$NON-NLS-1$
	}

	/** The plain answer where no backing method is there. */
	static Object defaultValue(Class<?> type) {
		if (type == Object.class)
			return null;
		if (type == boolean.class)
			return Boolean.FALSE;
		if (type == char.class)
			return Character.valueOf((char) 0);
		if (type.isPrimitive() && type != void.class)
			return Array.get(Array.newInstance(type, 1), 0);
		if (type.isArray())
			return Array.newInstance(type.getComponentType(), 0);
		if (type.isAssignableFrom(ArrayList.class))
			return new ArrayList<Object>();
		if (type.isAssignableFrom(HashSet.class))
			return new HashSet<Object>();
		if (type.isAssignableFrom(HashMap.class))
			return new HashMap<Object, Object>();
		return null;
	}

	private static Class<?> wrapper(Class<?> type) {
		if (!type.isPrimitive())
			return type;
		return Array.get(Array.newInstance(type, 1), 0).getClass();
	}
}

package com.ibm.team.workitem.service.internal;

import com.ibm.team.repository.service.AbstractService;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IExecutableExtensionFactory;

/**
 * This adapter class is a bridge between the repository service framework and
 * an existing implementation of an interface. This abstract class assumes that
 * the existing implementation, returned by createImplementation(), implements
 * the interface passed in via the serverLibraryInterface argument of this
 * abstract class. This class then creates a dynamic proxy object to implement
 * all interfaces implemented by the subclass's superclass hierarchy as well as
 * that interface. The subclass doesn't have to implement all methods in those
 * interfaces since the invocation of the methods not declared in its superclass
 * hierarchy is routed to the implementation provided for the
 * serverLibraryInterface argument. <br/>
 * 
 */
public abstract class ServiceAdapter extends AbstractService 
	implements IExecutableExtensionFactory, InvocationHandler
{
	private Class<?> fServerLibraryInterface;
	private volatile Object fServerLibraryImplementation;
	private Object fServiceProxy;
	private Object fLock= new Object();

	
	public ServiceAdapter(Class<?> serverLibraryInterface) {
		this.fServerLibraryInterface= serverLibraryInterface;
	}
	
	public Object create() throws CoreException {
		// The proxy implements every interface of the subclass's superclass chain plus the library
		// interface.
		ArrayList<Class<?>> interfaces = new ArrayList<Class<?>>();
		addInterfaces(interfaces, getClass().getSuperclass());
		addInterfaces(interfaces, fServerLibraryInterface);
		fServiceProxy= Proxy.newProxyInstance(getClass().getClassLoader(), 
				interfaces.toArray(new Class[interfaces.size()]), this);
		return fServiceProxy;
	}
	
	/**
	 * Walks up the class hierarchy; an interface argument is added as is, without its
	 * superinterfaces. Duplicate interfaces are not filtered out.
	 */
	private void addInterfaces(List<Class<?>> interfaces, Class<?> clazz) {
		if (clazz == null)
			return;
		if (clazz.isInterface()) 
			interfaces.add(clazz);
		else {
			for (Class<?> interfaze : clazz.getInterfaces())
				interfaces.add(interfaze);
			addInterfaces(interfaces, clazz.getSuperclass());
		}
	}

	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		try {
			// Methods declared by a type the superclass implements run on this adapter; all others
			// go to the library implementation.
			if (method.getDeclaringClass().isAssignableFrom(this.getClass().getSuperclass()))
				return method.invoke(this, args);
			return method.invoke(getImplementation(), args);
		} catch (InvocationTargetException x) {
			if (x.getCause() != null)
				throw x.getCause();
			throw x;
		}
	}
	
	/**
	 * Creates the implementation lazily on first use; the volatile field with double-checked
	 * locking makes sure createImplementation runs only once, even under concurrent calls.
	 */
	private Object getImplementation() {
		if (fServerLibraryImplementation == null) {
			synchronized (fLock) {
				if (fServerLibraryImplementation == null)
					fServerLibraryImplementation= createImplementation();
			}
		}
		return fServerLibraryImplementation;
	}
	
	
	/**
	 * The returned object must implement the interface given to the constructor, or invoke will
	 * fail when routing calls to it.
	 */
	protected abstract Object createImplementation();

}

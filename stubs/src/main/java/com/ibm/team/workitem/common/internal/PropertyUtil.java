// Stand-in for the host platform's PropertyUtil: reads an item's value at a path of EMF feature names.
package com.ibm.team.workitem.common.internal;

import com.ibm.team.repository.common.IAuditable;
import org.eclipse.emf.ecore.EStructuralFeature;

public abstract class PropertyUtil {

	public static Object get(IAuditable auditable, String path) {
		return auditable instanceof org.eclipse.emf.ecore.EObject ? get((org.eclipse.emf.ecore.EObject) auditable, path) : null;
	}

	public static EStructuralFeature getFeature(IAuditable arg0, String arg1) {
		return null;
	}

	public static boolean isContainment(EStructuralFeature arg0) {
		return false;
	}

	public static void set(IAuditable arg0, String arg1, Object arg2) {
		}

	/** The value at a path of feature names separated by '/' (a name that is no feature is read through its getter), or null where a step is missing. */
	public static Object get(org.eclipse.emf.ecore.EObject eObject, String path) {
		Object value = eObject;
		for (String name : path.split("/")) { //$NON-NLS-1$
			if (!(value instanceof org.eclipse.emf.ecore.EObject))
				return null;
			org.eclipse.emf.ecore.EObject o = (org.eclipse.emf.ecore.EObject) value;
			org.eclipse.emf.ecore.EStructuralFeature feature = o.eClass().getEStructuralFeature(name);
			value = feature != null ? o.eGet(feature) : read(o, name);
		}
		return value;
	}

	/** The value of the getter getX() or isX() of property x, or null where there is none (items whose EMF class has no features). */
	private static Object read(Object object, String name) {
		String suffix = Character.toUpperCase(name.charAt(0)) + name.substring(1);
		for (String prefix : new String[] { "get", "is" }) { //$NON-NLS-1$ //$NON-NLS-2$
			try {
				return object.getClass().getMethod(prefix + suffix).invoke(object);
			} catch (ReflectiveOperationException e) {
				// no such getter
			}
		}
		return null;
	}
}

// Stand-in for the host platform's PropertyUtil: declared from the calls that the work item service makes.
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

	/** The value at a path of feature names separated by '/', or null where a step is missing. */
	public static Object get(org.eclipse.emf.ecore.EObject eObject, String path) {
		Object value = eObject;
		for (String name : path.split("/")) { //$NON-NLS-1$
			if (!(value instanceof org.eclipse.emf.ecore.EObject))
				return null;
			org.eclipse.emf.ecore.EObject o = (org.eclipse.emf.ecore.EObject) value;
			org.eclipse.emf.ecore.EStructuralFeature feature = o.eClass().getEStructuralFeature(name);
			if (feature == null)
				return null;
			value = o.eGet(feature);
		}
		return value;
	}
}

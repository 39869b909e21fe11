// Stand-in for the host platform's EMFHelper: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.util;

import com.ibm.team.repository.common.IAuditable;
import org.eclipse.emf.ecore.EObject;

public abstract class EMFHelper {

	/** Takes the values of the source into the target: for unmodelled items of one class (e.g. a saved work item into its working copy), field by field. */
	public static void merge(EObject arg0, EObject arg1) {
		if (arg0.getClass() != arg1.getClass() || arg0.eClass() != org.eclipse.emf.ecore.EcorePackage.Literals.EOBJECT)
			return;
		try {
			for (Class<?> type = arg1.getClass(); type != org.eclipse.emf.ecore.impl.EObjectImpl.class; type = type.getSuperclass())
				for (java.lang.reflect.Field field : type.getDeclaredFields())
					if (!java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
						field.setAccessible(true);
						field.set(arg0, field.get(arg1));
					}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A deep copy of an EMF object or of a collection of them; a link type DTO (no EMF object) field by field, its lists copied; other values are returned as they are. */
	@SuppressWarnings("unchecked")
	public static <T> T copy(T value) {
		if (value instanceof EObject && (((EObject) value).eClass() == org.eclipse.emf.ecore.EcorePackage.Literals.EOBJECT || ((EObject) value).eClass().getEPackage() == null) && value instanceof com.ibm.team.repository.common.IItemHandle)
			return (T) com.ibm.team.repository.service.host.ItemStore.copy(value); // an item that is no modelled EMF object
		if (value instanceof EObject)
			return (T) org.eclipse.emf.ecore.util.EcoreUtil.copy((EObject) value);
		if (value instanceof java.util.Collection)
			return (T) org.eclipse.emf.ecore.util.EcoreUtil.copyAll((java.util.Collection<?>) value);
		if (value instanceof com.ibm.team.workitem.common.internal.web.rest.dto.LinkTypeDTO)
			return (T) com.ibm.team.repository.service.host.ItemStore.copy(value);
		return value;
	}

	/** Whether two EMF objects have equal values in all features but the excluded ones. */
	public static boolean equals(Object first, Object second, java.util.Set<org.eclipse.emf.ecore.EStructuralFeature> excluded) {
		if (first == second)
			return true;
		if (!(first instanceof EObject) || !(second instanceof EObject) || ((EObject) first).eClass() != ((EObject) second).eClass())
			return false;
		EObject a = (EObject) first, b = (EObject) second;
		for (org.eclipse.emf.ecore.EStructuralFeature feature : a.eClass().getEAllStructuralFeatures()) {
			if (!excluded.contains(feature) && !java.util.Objects.equals(a.eGet(feature), b.eGet(feature)))
				return false;
		}
		return true;
	}

	/** As merge(source, target), leaving out the fields of the excluded features (by name). */
	public static void merge(EObject arg0, EObject arg1, java.util.Set<org.eclipse.emf.ecore.EStructuralFeature> excluded) {
		java.util.Map<java.lang.reflect.Field, Object> kept = new java.util.HashMap<java.lang.reflect.Field, Object>();
		java.util.Set<String> names = new java.util.HashSet<String>();
		for (org.eclipse.emf.ecore.EStructuralFeature feature : excluded)
			names.add(feature.getName().toLowerCase());
		try {
			for (Class<?> type = arg0.getClass(); type != null && type != org.eclipse.emf.ecore.impl.EObjectImpl.class; type = type.getSuperclass())
				for (java.lang.reflect.Field field : type.getDeclaredFields())
					if (!java.lang.reflect.Modifier.isStatic(field.getModifiers()) && names.contains(field.getName().replaceFirst("^f(?=[A-Z])", "").toLowerCase())) { //$NON-NLS-1$ //$NON-NLS-2$
						field.setAccessible(true);
						kept.put(field, field.get(arg0));
					}
			merge(arg0, arg1);
			for (java.util.Map.Entry<java.lang.reflect.Field, Object> entry : kept.entrySet())
				entry.getKey().set(arg0, entry.getValue());
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}

package com.ibm.team.workitem.service.internal.draft.util;

import com.ibm.team.workitem.service.internal.draft.DraftPackage;
import com.ibm.team.workitem.service.internal.draft.DraftWorkItem;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterFactoryImpl;
import org.eclipse.emf.ecore.EObject;

public class DraftAdapterFactory extends AdapterFactoryImpl {

	/**
	 * The cached model package
	 */
	protected static DraftPackage modelPackage;

	/**
	 * Creates an instance of the adapter factory
	 */
	public DraftAdapterFactory() {
		// The package is cached in a static field shared by all instances; the first constructor
		// call fills it.
		if (modelPackage == null) {
			modelPackage = DraftPackage.eINSTANCE;
		}
	}

	/**
	 * Returns whether this factory is applicable for the type of the object
	 */
	public boolean isFactoryForType(Object object) {
		if (object == modelPackage) {
			return true;
		}
		if (object instanceof EObject) {
			// Objects whose class belongs to the draft package are accepted as well as the package
			// itself.
			if (((EObject) object).eClass().getEPackage() == modelPackage) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The switch that delegates to the createXXX methods.
	 */
	protected DraftSwitch modelSwitch = new DraftSwitch() {
		@Override
		public Object caseDraftWorkItem(DraftWorkItem object) {
			return createDraftWorkItemAdapter();
		}

		@Override
		public Object defaultCase(EObject object) {
			return createEObjectAdapter();
		}
	};

	/**
	 * Creates an adapter for the target
	 */
	public Adapter createAdapter(Notifier target) {
		// The target is cast to EObject, so a notifier that is not an EObject raises
		// ClassCastException here.
		return (Adapter) modelSwitch.doSwitch((EObject) target);
	}

	/**
	 * Creates a new adapter for an object of class '{@link DraftWorkItem <em>Work Item</em>}'.
	 */
	public Adapter createDraftWorkItemAdapter() {
		// Returning null means no adapter is created; subclasses override this to supply one.
		return null;
	}

	/**
	 * Creates a new adapter for the default case
	 */
	public Adapter createEObjectAdapter() {
		return null;
	}

}

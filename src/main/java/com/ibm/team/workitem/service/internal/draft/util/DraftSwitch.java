package com.ibm.team.workitem.service.internal.draft.util;

import com.ibm.team.workitem.service.internal.draft.DraftPackage;
import com.ibm.team.workitem.service.internal.draft.DraftWorkItem;

import java.util.List;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;

/**
 * The <b>Switch</b> for the model's inheritance hierarchy: calls the <code>caseXXX</code> method
 * for each class of the model until one returns a non null result, then <code>defaultCase</code>.
 */
public class DraftSwitch {

	protected static DraftPackage modelPackage;

	public DraftSwitch() {
		// The package is shared by all instances and set on the first construction only.
		if (modelPackage == null) {
			modelPackage = DraftPackage.eINSTANCE;
		}
	}

	/**
	 * Calls <code>caseXXX</code> for each class of the model until one returns a non null result.
	 */
	public Object doSwitch(EObject theEObject) {
		return doSwitch(theEObject.eClass(), theEObject);
	}

	protected Object doSwitch(EClass theEClass, EObject theEObject) {
		// Only classes of this package have classifier IDs the switch knows. Other classes climb
		// their first supertype chain until one belongs here, or fall to defaultCase when the
		// chain ends.
		if (theEClass.eContainer() == modelPackage) {
			return doSwitch(theEClass.getClassifierID(), theEObject);
		}
		List<EClass> eSuperTypes = theEClass.getESuperTypes();
		return eSuperTypes.isEmpty() ? defaultCase(theEObject) : doSwitch(eSuperTypes.get(0), theEObject);
	}

	protected Object doSwitch(int classifierID, EObject theEObject) {
		switch (classifierID) {
			case DraftPackage.DRAFT_WORK_ITEM: {
				Object result = caseDraftWorkItem((DraftWorkItem) theEObject);
				// A null from the specific case falls through to defaultCase, so an override can
				// return null to defer.
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			default:
				return defaultCase(theEObject);
		}
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Work Item</em>'.
	 */
	public Object caseDraftWorkItem(DraftWorkItem object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>EObject</em>'.
	 */
	public Object defaultCase(EObject object) {
		return null;
	}
}

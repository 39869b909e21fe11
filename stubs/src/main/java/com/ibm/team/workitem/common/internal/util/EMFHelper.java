// Stand-in for the host platform's EMFHelper: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.util;

import com.ibm.team.repository.common.IAuditable;
import org.eclipse.emf.ecore.EObject;

public abstract class EMFHelper {

	public static void merge(EObject arg0, EObject arg1) {
		}

	public static Object copy(IAuditable arg0) {
		return null;
	}
}

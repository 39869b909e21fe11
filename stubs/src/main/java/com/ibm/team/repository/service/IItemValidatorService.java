// Stand-in for the host platform's IItemValidatorService: declared from the calls that the work item service makes.
package com.ibm.team.repository.service;

import com.ibm.team.links.common.ILink;
import org.eclipse.core.runtime.IStatus;

public interface IItemValidatorService {

	Object VALIDATE_ALL_PROPERTIES = null;

	IStatus validateItem(com.ibm.team.repository.common.IItem arg0, Object arg1);
}

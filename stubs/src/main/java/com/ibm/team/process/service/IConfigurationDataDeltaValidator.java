// Stand-in for the host platform's IConfigurationDataDeltaValidator: checks the changes that a process customization makes to a configuration data element; throws to refuse them.
package com.ibm.team.process.service;

import com.ibm.team.process.common.IConfigurationDataDeltaElement;
import com.ibm.team.process.common.service.ProcessDataValidationException;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface IConfigurationDataDeltaValidator {

	void validateDelta(IConfigurationDataDeltaElement configDataDeltas) throws ProcessDataValidationException, TeamRepositoryException;
}

// Stand-in for the host platform's IConfigurationDataDeltaValidator: declared from the calls that the work item service makes.
package com.ibm.team.process.service;

public interface IConfigurationDataDeltaValidator {
}

// Stand-in for the host platform's AbstractExtensionServiceDynamicActionProvider: declared from the calls that the work item service makes.
package com.ibm.team.process.service;

public abstract class AbstractExtensionServiceDynamicActionProvider {
}

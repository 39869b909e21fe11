// Stand-in for the host platform's IFoundationServerService: declared from the calls that the work item service makes.
package com.ibm.team.foundation.service;

public interface IFoundationServerService {

	IServerLabelProvider getServerLabelProvider();
}

// Stand-in for the host platform's IInformationArtifact: declared from the calls that the work item service makes.
package com.ibm.team.fulltext.common.model;

public interface IInformationArtifact {
}

// Stand-in for the host platform's IProjectAreaChangeListener: declared from the calls that the work item service makes.
package com.ibm.team.process.internal.service.listener;

public interface IProjectAreaChangeListener {
}

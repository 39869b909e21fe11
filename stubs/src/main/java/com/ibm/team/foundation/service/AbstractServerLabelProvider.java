// Stand-in for the host platform's AbstractServerLabelProvider: declared from the calls that the work item service makes.
package com.ibm.team.foundation.service;

public abstract class AbstractServerLabelProvider {
}

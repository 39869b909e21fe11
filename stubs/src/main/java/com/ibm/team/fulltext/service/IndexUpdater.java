// Stand-in for the host platform's IndexUpdater: declared from the calls that the work item service makes.
package com.ibm.team.fulltext.service;

public abstract class IndexUpdater {
}

// Stand-in for the host platform's LocalRepositoryCommand: declared from the calls that the work item service makes.
package com.ibm.team.repotools.commands.local;

public abstract class LocalRepositoryCommand {
}

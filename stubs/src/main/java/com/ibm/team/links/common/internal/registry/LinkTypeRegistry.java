// Stand-in for the host platform's LinkTypeRegistry: declared from the calls that the work item service makes.
package com.ibm.team.links.common.internal.registry;

public abstract class LinkTypeRegistry {
}

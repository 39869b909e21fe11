// Stand-in for the host platform's AuditableLink: declared from the calls that the work item service makes.
package com.ibm.team.links.internal.links;

public abstract class AuditableLink {
}

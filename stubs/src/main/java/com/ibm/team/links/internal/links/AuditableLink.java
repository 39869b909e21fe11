// Stand-in for the host platform's AuditableLink: the stored form of a link, whose working copy can take new ends.
package com.ibm.team.links.internal.links;

import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;

public interface AuditableLink extends ILink {

	void setSourceRef(IReference reference);

	void setTargetRef(IReference reference);
}

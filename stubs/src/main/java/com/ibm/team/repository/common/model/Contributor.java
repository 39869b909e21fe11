// Stand-in for the host platform's Contributor: the contributor item's implementation type.
package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IContributor;

public interface Contributor extends IContributor {
}

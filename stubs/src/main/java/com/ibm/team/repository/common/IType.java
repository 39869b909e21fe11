// Stand-in for the host platform's IType: a kind of repository object (an item type, or a helper type that items hold), by name and namespace URI.
package com.ibm.team.repository.common;

public interface IType {

	String getName();

	String getNamespaceURI();
}

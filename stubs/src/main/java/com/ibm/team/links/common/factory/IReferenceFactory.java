// Stand-in for the host platform's IReferenceFactory: declared from the calls that the work item service makes.
package com.ibm.team.links.common.factory;

public interface IReferenceFactory {

	IReferenceFactory INSTANCE = null;

	com.ibm.team.links.common.IURIReference createReferenceFromURI(java.net.URI uri);

	com.ibm.team.links.common.IURIReference createReferenceFromURI(java.net.URI uri, String comment);
}

// Stand-in for the host platform's XMLSIdentifiers: declared from the calls that the work item service makes.
package com.ibm.team.calm.foundation.common.oslc;

public abstract class XMLSIdentifiers {
}

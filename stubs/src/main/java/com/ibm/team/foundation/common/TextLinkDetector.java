// Stand-in for the host platform's TextLinkDetector: declared from the calls that the work item service makes.
package com.ibm.team.foundation.common;

public abstract class TextLinkDetector {
}

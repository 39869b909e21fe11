// Stand-in for the host platform's HTMLHandler: declared from the calls that the work item service makes.
package com.ibm.team.foundation.common.text;

public abstract class HTMLHandler {
}

// Stand-in for the host platform's XMLStringDifferencer: declared from the calls that the work item service makes.
package com.ibm.team.foundation.common.treedifferencer;

public class XMLStringDifferencer {
}

// Stand-in for the host platform's EnumerationBuilder: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.setup.builders;

public class EnumerationBuilder {
}

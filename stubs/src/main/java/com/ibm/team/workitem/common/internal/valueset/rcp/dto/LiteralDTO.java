// Stand-in for the host platform's LiteralDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.valueset.rcp.dto;

public abstract class LiteralDTO {
}

// Stand-in for the host platform's Transformer: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.wiki.transformer;

public abstract class Transformer {
}

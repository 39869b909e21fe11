// Stand-in for the host platform's ElementBuilderDirectives: the names of the directives that a model generator takes.
package com.ibm.team.process.internal.common.model;

public abstract class ElementBuilderDirectives {

	public static final String COMPUTE_ELEMENT_OFFSETS = "computeElementOffsets"; //$NON-NLS-1$
}

// Stand-in for the host platform's work item query model: makes the variables that query values may name.
package com.ibm.team.workitem.common.expression.variables;

public class AttributeVariableFactory {

	private static final AttributeVariableFactory fgInstance = new AttributeVariableFactory();

	public static AttributeVariableFactory getInstance() {
		return fgInstance;
	}

	/** A variable whose value a parameter named after the attribute gives when the query runs; its id is "parameterVariable", as its readers make it from, its name the parameter's. */
	public IAttributeVariable<?> createParameterVariable(final String attributeId) {
		return new IAttributeVariable<Object>() {
			@Override
			public String getId() {
				return "parameterVariable"; //$NON-NLS-1$
			}

			@Override
			public Object getName() {
				return attributeId;
			}

			@Override
			public Object getDisplayName() {
				return attributeId;
			}

			@Override
			public String toString() {
				return "parameter:" + attributeId; //$NON-NLS-1$
			}
		};
	}

	/** The variable of this id: a relative date ("-5d"), a state group ("status:<n>") or the current user ("currentUser"); null for an unknown id. */
	public IAttributeVariable<?> getVariable(String id) {
		if (CurrentUserVariable.ID.equals(id))
			return new CurrentUserVariable();
		if (RelativeDateVariable.isValid(id))
			return new RelativeDateVariable(id);
		if (id != null && id.matches("status:\\d+")) //$NON-NLS-1$
			return new StatusVariable(Integer.parseInt(id.substring(7)));
		return null;
	}

	/** A parameter variable of that name, whose value is given when the query runs. */
	public IAttributeVariable<?> createParameterVariableWithName(String name) {
		return createParameterVariable(name);
	}
}

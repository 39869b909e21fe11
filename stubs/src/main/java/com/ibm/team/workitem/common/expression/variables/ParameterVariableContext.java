// Stand-in for the host platform's ParameterVariableContext: the values given to a query parameter variables, by name.
package com.ibm.team.workitem.common.expression.variables;

import java.util.LinkedHashMap;
import java.util.Map;

import com.ibm.team.workitem.common.expression.Expression;

public class ParameterVariableContext {

	private final Map<String, Expression> fValues = new LinkedHashMap<String, Expression>();

	public ParameterVariableContext() {
	}

	public ParameterVariableContext(Map<String, Expression> values) {
		fValues.putAll(values);
	}

	public void addVariableValue(String variableName, Expression value) {
		fValues.put(variableName, value);
	}

	public Expression getVariableValue(String variableName) {
		return fValues.get(variableName);
	}
}

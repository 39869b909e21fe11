// Stand-in for the host platform's SaveOperationParameter: one save operation (the user's time zone, whether it is an import) and its per-item save parameters.
package com.ibm.team.workitem.common.internal;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.ISaveOperationParameter;
import com.ibm.team.workitem.common.ISaveParameter;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class SaveOperationParameter implements ISaveOperationParameter {

	private final IAuditableCommon fAuditableCommon;
	private final TimeZone fUserTimeZone;
	private final boolean fImport;
	private final List<ISaveParameter> fSaveParameters = new ArrayList<ISaveParameter>();

	public SaveOperationParameter(IAuditableCommon auditableCommon, TimeZone userTimeZone, boolean isImport) {
		fAuditableCommon = auditableCommon;
		fUserTimeZone = userTimeZone;
		fImport = isImport;
	}

	public List<ISaveParameter> getSaveParameters() {
		return fSaveParameters;
	}

	public TimeZone getUserTimeZone() {
		return fUserTimeZone;
	}

	public ISaveParameter findSaveParameter(IAuditableHandle auditable) {
		for (ISaveParameter parameter : fSaveParameters) {
			if (parameter.getNewState() != null && parameter.getNewState().sameItemId(auditable))
				return parameter;
		}
		return null;
	}

	public IAuditableCommon getAuditableCommon() {
		return fAuditableCommon;
	}

	public boolean isImport() {
		return fImport;
	}
}

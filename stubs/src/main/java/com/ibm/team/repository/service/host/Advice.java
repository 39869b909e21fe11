// Stand-in for the host platform's operation advice: before an advisable operation runs, the process
// runs each operation advisor that the project area's process configuration lists for the operation
// (precondition id= under operation id=, see ProcessStore.getAdvisorConfigurations), in that order,
// handing it its configuration entry; the advisor's class is the one a plug-in declares under that id
// for the operation's id (extension point com.ibm.team.process.service.operationAdvisors, element
// operationAdvisor id= class= operationId=). An advisor that the configuration does not list does not
// run. A problem that one reports refuses the operation
// (TeamOperationCanceledException with the report), else the operation runs. The report, its
// infos and the collector reach callers through PlatformProxy as IOperationReport, IAdvisorInfo and
// IAdvisorInfoCollector. Note for other developers: add a public method here (add only) when a caller
// needs one, and do not make these classes implement the interfaces.
package com.ibm.team.repository.service.host;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.RegistryFactory;

import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IAdvisorInfoCollector;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.process.common.advice.runtime.IOperationAdvisor;
import com.ibm.team.repository.common.TeamRepositoryException;

final class Advice {

	/** The extension point of the operation advisors. */
	static final String ADVISORS_POINT = "com.ibm.team.process.service.operationAdvisors"; //$NON-NLS-1$

	private Advice() {
	}

	/**
	 * Runs, for each configuration entry of the operation (an element whose id names an advisor), the
	 * advisor declared under that id for the operation's id, handing it the entry; answers their findings.
	 */
	static Report advise(AdvisableOperation operation, List<? extends IProcessConfigurationElement> configurations) throws TeamRepositoryException {
		Report report = new Report(operation);
		IAdvisorInfoCollector collector = (IAdvisorInfoCollector) PlatformProxy.create(report, IAdvisorInfoCollector.class);
		for (IProcessConfigurationElement configuration : configurations) {
			IConfigurationElement element = declaration(operation.getOperationId(), configuration.getAttribute("id")); //$NON-NLS-1$
			if (element == null)
				throw new TeamRepositoryException("No advisor " + configuration.getAttribute("id") + " for " + operation.getOperationId()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			IOperationAdvisor advisor;
			try {
				advisor = (IOperationAdvisor) Class.forName(element.getAttribute("class")).getDeclaredConstructor().newInstance(); //$NON-NLS-1$
			} catch (ReflectiveOperationException e) {
				throw new TeamRepositoryException("Advisor " + element.getAttribute("id") + " not created", e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			advisor.run(operation, configuration, collector, null);
		}
		return report;
	}

	/**
	 * Runs the operation's configured advisors and checks its actions against the denied permissions
	 * (advise below), then, unless that found a problem, the operation.
	 */
	static IOperationReport adviseAndExecute(AdvisableOperation operation, List<? extends IProcessConfigurationElement> configurations, PlatformServices.Permissions permissions) throws TeamRepositoryException {
		Report report = advise(operation, configurations, permissions);
		IOperationReport answer = (IOperationReport) PlatformProxy.create(report, IOperationReport.class);
		if (report.getSeverity() >= IStatus.ERROR)
			throw new TeamOperationCanceledException(answer, report.fInfos.stream().filter(info -> info.getSeverity() >= IStatus.ERROR).map(Info::getDescription) // the problems' descriptions name what was refused
					.collect(java.util.stream.Collectors.joining(" ", "Operation " + operation.getOperationId() + " refused: ", ""))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		IOperationReport ran = operation.run(null, null);
		if (ran != null)
			report.fNested.add(ran);
		return answer;
	}

	/** As advise above, then a problem for each action of the operation (getActions) that the contributor was denied. */
	static Report advise(AdvisableOperation operation, List<? extends IProcessConfigurationElement> configurations, PlatformServices.Permissions permissions) throws TeamRepositoryException {
		Report report = advise(operation, configurations);
		String[] actions = permissions.hasDenied() ? operation.getActions() : null;
		for (int i = 0; actions != null && i < actions.length; i++)
			if (permissions.isDenied(actions[i]))
				report.addInfo(report.createProblemInfo("Permission denied", "You do not have permission to perform the action " + actions[i] + " of the operation " + operation.getOperationId() + ".", "com.ibm.team.process.internal.permissionDenied")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		return report;
	}

	/** The operationAdvisor element that a plug-in declares with this id for the operation, or null. */
	private static IConfigurationElement declaration(String operationId, String advisorId) {
		for (IConfigurationElement element : RegistryFactory.getRegistry().getConfigurationElementsFor(ADVISORS_POINT))
			if ("operationAdvisor".equals(element.getName()) && operationId.equals(element.getAttribute("operationId")) //$NON-NLS-1$ //$NON-NLS-2$
					&& advisorId != null && advisorId.equals(element.getAttribute("id"))) //$NON-NLS-1$
				return element;
		return null;
	}

	/** The report of one operation (IOperationReport), which collects its advisors' findings. */
	public static class Report {
		private final AdvisableOperation fOperation;
		private final List<Info> fInfos = new ArrayList<Info>();
		final List<Object> fNested = new ArrayList<Object>();

		Report(AdvisableOperation operation) {
			fOperation = operation;
		}

		public String getName() {
			return fOperation.getOperationId();
		}

		/** The operation reported on (its data is a save's SaveParameter). */
		public AdvisableOperation getOperation() {
			return fOperation;
		}

		public int getSeverity() {
			int severity = IStatus.OK;
			for (Info info : fInfos)
				severity = Math.max(severity, info.getSeverity());
			return severity;
		}

		public Info[] getInfos() {
			return fInfos.toArray(new Info[fInfos.size()]);
		}

		public Object[] getNestedReports() {
			return fNested.toArray();
		}

		public Info createProblemInfo(String summary, String description, String type) {
			return new Info(IStatus.ERROR, summary, description, type);
		}

		public void addInfo(Info info) {
			fInfos.add(info);
		}
	}

	/** One finding (IAdvisorInfo, also where a caller asks for it as an IReportInfo). */
	public static class Info implements PlatformProxy.Serving {
		private int fSeverity;
		private final String fSummary;
		private final String fDescription;
		private final String fType;
		private Object fProblemObject;
		private String fData;

		Info(int severity, String summary, String description, String type) {
			fSeverity = severity;
			fSummary = summary;
			fDescription = description;
			fType = type;
		}

		public int getSeverity() {
			return fSeverity;
		}

		public void setSeverity(int severity) {
			fSeverity = severity;
		}

		public Class<?>[] servedInterfaces() {
			return new Class<?>[] { com.ibm.team.process.common.advice.IAdvisorInfo.class };
		}

		public String getSummary() {
			return fSummary;
		}

		public String getDescription() {
			return fDescription;
		}

		public String getType() {
			return fType;
		}

		/** The kind of the finding: the type it was created with. */
		public String getIdentifier() {
			return fType;
		}

		public Object getProblemObject() {
			return fProblemObject;
		}

		public void setProblemObject(Object problemObject) {
			fProblemObject = problemObject;
		}

		public String getData() {
			return fData;
		}

		public void setData(String data) {
			fData = data;
		}
	}
}

// Stand-in for the host platform's ProcessCommon: names the properties of process items and copies operation reports.
package com.ibm.team.process.common;

import com.ibm.team.process.common.advice.IOperationReport;

public abstract class ProcessCommon {

	/** The name of an item type's property, as fetch profiles and queries name it. */
	public static String getPropertyName(Class<?> arg0, String arg1) {
		return arg1;
	}

	public static Object cloneReport(IOperationReport arg0) {
		return null;
	}

	/** A new, empty response of items with an operation report. */
	public static com.ibm.team.process.common.advice.IItemsResponse createItemsResponse() {
		return new com.ibm.team.process.common.advice.IItemsResponse() {
			private com.ibm.team.repository.common.IItem[] fItems;
			private IOperationReport fReport;

			public com.ibm.team.repository.common.IItem[] getClientItems() {
				return fItems;
			}

			public IOperationReport getOperationReport() {
				return fReport;
			}

			public void setClientItems(com.ibm.team.repository.common.IItem[] items) {
				fItems = items;
			}

			public void setOperationReport(IOperationReport report) {
				fReport = report;
			}
		};
	}
}

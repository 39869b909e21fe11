// Stand-in for the host platform's IDataRow: declared from the calls that the work item service makes.
package com.ibm.team.repository.common.query;

public interface IDataRow {

	/** The value of the row's column at that index. */
	Object getObject(int index);

	String getString(int arg0);

	int getInt(int index);

	java.sql.Timestamp getTimestamp(int index);

	com.ibm.team.repository.common.UUID getUUID(int index);
}

// Stand-in for the host platform's GroupCount: the key of one group of a group-by query and its count.
package com.ibm.team.workitem.common.internal.query.rcp.dto;

import com.ibm.team.workitem.common.query.IGroupCount;

public class GroupCount implements IGroupCount {

	private String fKey;
	private int fCount;

	public String getKey() {
		return fKey;
	}

	public void setKey(String key) {
		fKey = key;
	}

	public int getCount() {
		return fCount;
	}

	public void setCount(int count) {
		fCount = count;
	}
}

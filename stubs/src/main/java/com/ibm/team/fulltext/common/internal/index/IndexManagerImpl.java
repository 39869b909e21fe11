// Stand-in for the host platform's IndexManagerImpl: the full-text index's manager; optimization can be switched off during bulk indexing.
package com.ibm.team.fulltext.common.internal.index;

public class IndexManagerImpl {
	private static final IndexManagerImpl INSTANCE = new IndexManagerImpl();
	private boolean fOptimization = true;

	public static IndexManagerImpl getInstance() {
		return INSTANCE;
	}

	public void disableIndexOptimization() throws com.ibm.team.fulltext.common.FulltextException {
		fOptimization = false;
	}

	public void enableIndexOptimization() throws com.ibm.team.fulltext.common.FulltextException {
		fOptimization = true;
	}

	/** Reorganises the index where optimization is enabled (the stand-in's in-memory index needs none). */
	public void optimizeIndex() throws com.ibm.team.fulltext.common.FulltextException {
	}

	public boolean isIndexOptimizationEnabled() {
		return fOptimization;
	}
}

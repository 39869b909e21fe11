// Stand-in for the host platform's IProcessMigrationHelper: declared from the calls that the work item service makes.
package com.ibm.team.process.internal.service.migration;

public interface IProcessMigrationHelper {

	/** The specification XML migrated to the current version. */
	String migrateSpecification(String specificationXml, String originalXml) throws com.ibm.team.repository.common.TeamRepositoryException;

	/** Replaces the text from start (inclusive) to end (exclusive) of a specification; ordered by offset. */
	public static class Replacement implements Comparable<Replacement> {

		public final int start;
		public final int end;
		public final String text;

		public Replacement(int start, int end, String text) {
			this.start = start;
			this.end = end;
			this.text = text;
		}

		public int compareTo(Replacement other) {
			return start != other.start ? Integer.compare(start, other.start) : Integer.compare(end, other.end);
		}
	}
}

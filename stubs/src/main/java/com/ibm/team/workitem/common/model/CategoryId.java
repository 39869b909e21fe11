// Stand-in for the host platform's CategoryId: the path of a category in its project area's category tree, kept as text.
package com.ibm.team.workitem.common.model;

public class CategoryId implements Comparable<CategoryId> {

	private final String fPath;

	private CategoryId(String path) {
		fPath = path;
	}

	public static CategoryId createCategoryId(String path) {
		return new CategoryId(path);
	}

	public String getInternalRepresentation() {
		return fPath;
	}

	public int compareTo(CategoryId other) {
		return fPath.compareTo(other.fPath);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof CategoryId && fPath.equals(((CategoryId) obj).fPath);
	}

	@Override
	public int hashCode() {
		return fPath.hashCode();
	}

	@Override
	public String toString() {
		return fPath;
	}
}

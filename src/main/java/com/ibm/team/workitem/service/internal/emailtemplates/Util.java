package com.ibm.team.workitem.service.internal.emailtemplates;

public class Util {

	/**
	 * Generates a column Object
	 * @param obj Larger Object to create the column from. May be smaller than the column size
	 * @param cellsize size of the column to create. Must be larger than 0
	 * @return String of <code>cellsize</code> length, which is either made of <code>obj</code>,
	 * 		   left aligned with padded spaces or trimmed to the correct size.<br>
	 * 		   Null in case <code>obj</code> is null or <code>cellsize</code> is 0 or smaller 
	 */
	public static String cell(Object obj, int cellsize){
		// Null input or a non-positive size yields null, not an empty string.
		if (obj == null || cellsize <= 0){
			return null;
		}
		String cell = String.valueOf(obj);
		if (cell.length() == cellsize){
			return cell;
		}
		// Longer text is cut, e.g. "abcdef" with size 4 gives "abcd".
		if (cell.length() > cellsize){
			return cell.substring(0, cellsize);
		} else {
			StringBuilder builder = new StringBuilder();
			builder.append(cell);
			for (int i = 0; i < cellsize - cell.length(); i++){
				builder.append(' ');
			}
			return builder.toString();
		}
	}
}

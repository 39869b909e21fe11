// Stand-in for the host platform's ExportLocations: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.query.util;

public abstract class ExportLocations {

	public enum ExportType {
		CSV, HTML
	}

	/** The location that exports the query's results in the given format (asked for by its media type, _mediaType=text/csv), with the given parameters. */
	public static com.ibm.team.repository.common.Location createExportLocation(com.ibm.team.repository.common.IItemHandle query, ExportType type, java.util.Map<String, java.util.List<String>> parameters, String repositoryURI) {
		StringBuilder q = new StringBuilder("_mediaType=text/").append(type.name().toLowerCase()); //$NON-NLS-1$
		if (parameters != null)
			for (java.util.Map.Entry<String, java.util.List<String>> entry : parameters.entrySet())
				for (String value : entry.getValue())
					q.append('&').append(entry.getKey()).append('=').append(value);
		return com.ibm.team.repository.common.Location.itemLocation(query, repositoryURI, q.toString(), null);
	}

	/** The file encodings an export can be written in, by their charset names. */
	public enum FileEncoding {
		UTF8("UTF-8", new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF }), //$NON-NLS-1$
		UTF16LE("UTF-16LE", new byte[] { (byte) 0xFF, (byte) 0xFE }), //$NON-NLS-1$
		ISO8859_1("ISO-8859-1", new byte[0]); //$NON-NLS-1$

		private final String fCharsetName;
		private final byte[] fBOM;

		FileEncoding(String charsetName, byte[] bom) {
			fCharsetName = charsetName;
			fBOM = bom;
		}

		/** Whether a file in this encoding begins with a byte order mark. */
		public boolean isBOMEnabled() {
			return fBOM.length > 0;
		}

		/** The byte order mark that begins a file in this encoding (empty if none). */
		public byte[] getBOM() {
			return fBOM.clone();
		}

		public String getCharsetName() {
			return fCharsetName;
		}
	}
}

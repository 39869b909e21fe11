// Stand-in for the host platform's LineDelimiter: how the line ends of stored text content are converted (not at all, or to CR LF, LF or CR).
package com.ibm.team.repository.common;

public enum LineDelimiter {
	LINE_DELIMITER_NONE, LINE_DELIMITER_CRLF, LINE_DELIMITER_LF, LINE_DELIMITER_CR
}

package com.ibm.team.workitem.service.internal.importer;

import java.util.TreeMap;

import javax.mail.MessagingException;

public class MailWorkItemIdExtract {

	private static final char ROUND_BRACKETS_CLOSE = ')';
	private static final char SQUARE_BRACKETS_CLOSE = ']';
	private static final char FIELD_AND_VALUE_SEPARATOR = ':';
	private static final String SINGLE_SPACE = " "; //$NON-NLS-1$
	private static final String FORWARD_SLASH = "/"; //$NON-NLS-1$
	/**
	 * The lowest rank wins regardless of token order: "12:" or "[12]:" beats "[12]", which beats
	 * "(12)".
	 */
	private static final int FIELD_AND_VALUE_SEPARATOR_RANK = 2;
	private static final int SQUARE_BRACKETS_CLOSE_RANK = 3;
	private static final int ROUND_BRACKETS_CLOSE_RANK = 4;
	private static final String CONTAINS_DIGITS = ".*\\d.*"; //$NON-NLS-1$
	private static final String CONTAINS_DIGITS_ONLY = "\\s*[0-9]{1,9}"; //$NON-NLS-1$
	private static final String WORK_ITEM_ID_FORMS = "[0-9]{1,9}:|.[0-9]{1,9}\\]:?|.[0-9]{1,9}\\)"; //$NON-NLS-1$
	private static final String CONTAINS_SPECIAL_CHARACTERS = ".*[.?#$!@%^&*].*"; //$NON-NLS-1$

	/**
	 * The parser parses the subject line of a notification mail for the work item id. 
	 * If it cannot recognize the work item id in the subject line the parser parses the body of the mail.
	 * 
	 * The following types of work item id will be recognized:
	 * $workItemId:
	 * [$workItemId]
	 * ($workItemId)
	 * The closing brackets will always be recognized.
	 * 
	 * If the parser parses the body and cannot recognize a valid workItemId, it will return -1.
	 * @param input
	 * @return
	 * @throws MessagingException
	 */
	@SuppressWarnings("boxing")
	public int parse(final Mail input) throws MessagingException {
		TreeMap<Integer, Integer> itemIdRankMap = new TreeMap<Integer, Integer>();
		int itemId = -1;
		String subjectLine = input.getSubject();
		String body = input.getBody();
		if (subjectLine != null) {	
			String[] subjectTokens = subjectLine.split(SINGLE_SPACE);
			int subTokenLength = subjectTokens.length;
			for (int i = 0; i < subTokenLength; i++) {
				int tokenLength = subjectTokens[i].length();
				// Tokens come from splitting on single spaces. The leading "." in the pattern
				// takes any one bracket character, which substring(1, ...) then drops. Nine digits
				// at most keep parseInt within int range.
				if (subjectTokens[i].matches(CONTAINS_DIGITS) && !subjectTokens[i].matches(CONTAINS_SPECIAL_CHARACTERS)
						&& subjectTokens[i].matches(WORK_ITEM_ID_FORMS)) {
					if (subjectTokens[i].charAt(tokenLength - 1) == FIELD_AND_VALUE_SEPARATOR) {
						if (subjectTokens[i].charAt(tokenLength - 2) == SQUARE_BRACKETS_CLOSE) {
							itemId = Integer.parseInt(subjectTokens[i].substring(1, tokenLength - 2));
							// putIfAbsent keeps the first ID seen for each rank.
							itemIdRankMap.putIfAbsent(FIELD_AND_VALUE_SEPARATOR_RANK, itemId);
						} else {
							itemId = Integer.parseInt(subjectTokens[i].substring(0, tokenLength - 1));
							itemIdRankMap.putIfAbsent(FIELD_AND_VALUE_SEPARATOR_RANK, itemId);
						}
					} else if (subjectTokens[i].charAt(tokenLength - 1) == SQUARE_BRACKETS_CLOSE) {
						itemId = Integer.parseInt(subjectTokens[i].substring(1, tokenLength - 1));
						itemIdRankMap.putIfAbsent(SQUARE_BRACKETS_CLOSE_RANK, itemId);					
					} else if (subjectTokens[i].charAt(tokenLength - 1) == ROUND_BRACKETS_CLOSE) {
						itemId = Integer.parseInt(subjectTokens[i].substring(1, tokenLength - 1));
						itemIdRankMap.putIfAbsent(ROUND_BRACKETS_CLOSE_RANK, itemId);
					}
				}
			}
		}
		if (itemId != -1) {
			// itemId is not -1 only after a token matched, so the map is never empty here.
			itemId = itemIdRankMap.firstEntry().getValue();
		} else if (body != null) {
			// Only the first body line is checked. "a/b/123" gives 123; with no slash, "Item: 123"
			// gives 123 via its single colon.
			String[] bodyTokens = body.split("\n"); //$NON-NLS-1$
			String[] urlTokens = bodyTokens[0].split(FORWARD_SLASH);
			if (urlTokens.length > 1) {
				if (urlTokens[urlTokens.length - 1].matches(CONTAINS_DIGITS_ONLY)) {
					itemId = Integer.parseInt(urlTokens[urlTokens.length - 1].trim());
				}
			} else {
			 String[] lineTokens = bodyTokens[0].split(":"); //$NON-NLS-1$
			 	if (lineTokens.length == 2 && lineTokens[1].matches(CONTAINS_DIGITS_ONLY)) {
			 		itemId = Integer.parseInt(lineTokens[1].trim());
			 	}
			}
		}
		return itemId;
	}
}

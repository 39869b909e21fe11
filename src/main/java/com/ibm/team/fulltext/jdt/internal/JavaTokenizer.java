package com.ibm.team.fulltext.jdt.internal;

import com.ibm.team.fulltext.service.AbstractLineTokenizer;
import com.ibm.team.fulltext.service.ArtifactToken;
import com.ibm.team.fulltext.service.TokenizerTypes;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.WhitespaceAnalyzer;

/**
 * Line tokenizer that recognizes Java stack trace elements as method reference tokens
 * and splits qualified identifiers into identifier and identifier part tokens.
 */
public class JavaTokenizer extends AbstractLineTokenizer {
	
	private static final String DEFAULT_TOKEN_TYPE = "word";
	
	private final JavaStackTraceDetector fDetector = JavaStackTraceDetector.getDefault();
	
	/**
	 * Perform all the standard tokenization by default
	 */
	private static final EnumSet<TokenizerTypes> ALL_TOKENIZERS = EnumSet.of(
			TokenizerTypes.SPLIT_WHITESPACE, 
			TokenizerTypes.SPLIT_NON_ALPHANUM, 
			TokenizerTypes.EXPAND_CAMELCASE, 
			TokenizerTypes.LOWERCASE_TOKENS, 
			TokenizerTypes.FILTER_STOP_WORDS, 
			TokenizerTypes.PORTER_STEM_WORDS);

	private static Pattern DELIMITER_PATTERN = Pattern.compile("[\\.#\\$]");
	
	
	public void tokenize(Token lineToken) throws IOException {
		String lineTokenText = lineToken.termText();
		int offset = lineToken.startOffset();

		// Each line either becomes stack trace tokens or whitespace-split words, never both.
		Collection<StackTraceElement> stackTraceElements = fDetector.getMatches(lineTokenText);
		Iterator<StackTraceElement> stackTraceElementIterator = stackTraceElements.iterator();
		StackTraceElement curStackElement = null;
		if (stackTraceElementIterator.hasNext()) {
			curStackElement = stackTraceElementIterator.next();
		}
		
		if (stackTraceElements.isEmpty()) {
			// No stack trace element found, tokenize the line with the WhitespaceAnalyzer
			WhitespaceAnalyzer analyzer = new WhitespaceAnalyzer();
			// A null field name is passed because the whitespace analyzer does not depend on the
			// field.
			TokenStream tokenStream = analyzer.tokenStream(null, new StringReader(lineTokenText));
			Token token = null;
			while ((token = tokenStream.next()) != null) {
				addToken(token);
			}

		} else {
			// Characters outside stack trace elements are skipped entirely in this branch, so
			// surrounding text on a trace line is not indexed.
			for (int i = 0; i < lineTokenText.length(); i ++) {
				// Check if it's a stack trace element
				if (curStackElement != null && curStackElement.getStartPosition() == i) {
		
					String methodReference = curStackElement.getMethodReference();
					addToken(new Token(methodReference, offset + i, offset + i + methodReference.length(),
						"<com.ibm.team.fulltext.jdt.METHOD_REFERENCE>"));
			        
					// Provide unqualified stack element as alias
					String unqualifiedMethodReference = curStackElement.getUnqualifiedMethodReference();
					// The offset comes from the first occurrence in the line, so a repeated
					// unqualified reference gets the offset of its first appearance.
					addUnqualifiedMethodReferenceToken(unqualifiedMethodReference, offset + lineTokenText.indexOf(unqualifiedMethodReference), "<com.ibm.team.fulltext.jdt.UNQUALIFIED_METHOD_REFERENCE>");
					
					// Minus one because the loop increment moves i to the end position, just past
					// the match.
					i = curStackElement.getEndPosition() - 1;
					
					// Look for the next stack trace element
					curStackElement = null;
					if (stackTraceElementIterator.hasNext()) {
						curStackElement = stackTraceElementIterator.next();
					}
				} 
			}
		}
	}
	
	/**
	 * Add the token to the queue, split into an identifier and its identifier parts if it contains delimiters.
	 * @param t the token to add
	 */
	private void addToken(Token t) {
		// remove leading and trailing punctuation (keeping 't.bla' together)
		t = removeLeadingTrailingPuncation(t);
		
		// From here on we use only the new token t
		String tokenText = t.termText();
		// An all-punctuation token comes back unchanged, so it may still carry punctuation.
		if (tokenText == null) {
			return;
		}
		// Splits on dot, hash and dollar, for example "a.B#m" becomes a, B and m.
		String[] parts = DELIMITER_PATTERN.split(tokenText);
		if (parts.length > 1) {
			// Plain words become identifiers; tokens that already have a type, such as method
			// references, keep it.
			String type = DEFAULT_TOKEN_TYPE.equals(t.type()) ? "<com.ibm.team.fulltext.jdt.IDENTIFIER>" : t.type();
			ArtifactToken identifierToken = new ArtifactToken(tokenText, t.startOffset(), t.endOffset(), type);
			addToQueue(identifierToken);
			for (int i = 0; i < parts.length; i++) {
				ArtifactToken curToken = new ArtifactToken(parts[i], t.startOffset(), t.endOffset(), "<com.ibm.team.fulltext.jdt.IDENTIFIER_PART>", identifierToken);
				// A position increment of 0 stacks the parts on the identifier's position, so
				// phrase positions and stack trace distances are unchanged.
				curToken.setPositionIncrement(0);
				addToQueue(curToken);
			}
		} else {
			if (DEFAULT_TOKEN_TYPE.equals(t.type())) {
				// Only plain, undelimited words get the full standard processing, including
				// splitting, stemming and lowercasing.
				addToQueue(new ArtifactToken(tokenText, t.startOffset(), t.endOffset(), t.type(), ALL_TOKENIZERS));
			} else {
				addToQueue(new ArtifactToken(tokenText, t.startOffset(), t.endOffset(), t.type()));
			}
		}
	}
	
	private Token removeLeadingTrailingPuncation(Token t) {
		String text = t.termText();
		int length = text.length();
		int newStart = 0;
		int newEnd = length;
		int offset = t.startOffset();
		
		// handle leading punctuation
		while ( (newStart < length) && !Character.isLetterOrDigit(text.charAt(newStart)) ) {
			newStart++;
		}
		// handle trailing punctuation
		while ( (newEnd > 0) && !Character.isLetterOrDigit(text.charAt(newEnd - 1)) ) {
			newEnd--;
		}

		// A new token is made only when trimming changed something and left text; offsets move
		// with the trimmed bounds.
		if ( ((newStart > 0) || (newEnd < length)) && (newStart < newEnd) ) {
			String newText = text.substring(newStart, newEnd);
			t = new Token(newText, offset + newStart, offset + newEnd, t.type());
		}
						
		return t;
	}

	private void addUnqualifiedMethodReferenceToken(String tokenString, int startOffset, String type) {
		ArtifactToken token = new ArtifactToken(tokenString, startOffset, startOffset + tokenString.length(), type);
		// The alias shares the position of the qualified reference it follows.
		token.setPositionIncrement(0);
		addToQueue(token);
	}
}

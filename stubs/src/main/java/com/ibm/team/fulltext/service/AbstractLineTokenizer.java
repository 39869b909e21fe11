// Stand-in for the host platform's full-text service: a token stream that reads its input line by
// line, hands each line to tokenize() as one token and returns the tokens queued by it.
package com.ibm.team.fulltext.service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.LinkedList;

import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;

public abstract class AbstractLineTokenizer extends TokenStream {

	private final LinkedList<Token> fQueue = new LinkedList<Token>();
	private BufferedReader fInput;
	private int fOffset;

	public void reset(Reader input) {
		fInput = new BufferedReader(input);
		fOffset = 0;
		fQueue.clear();
	}

	/**
	 * Tokenizes one line; the line token's offsets are those of the line in the whole input.
	 */
	public abstract void tokenize(Token lineToken) throws IOException;

	protected void addToQueue(Token token) {
		fQueue.add(token);
	}

	public Token next() throws IOException {
		while (fQueue.isEmpty()) {
			if (fInput == null)
				return null;
			String line = fInput.readLine();
			if (line == null)
				return null;
			Token lineToken = new Token(line, fOffset, fOffset + line.length());
			fOffset += line.length() + 1;
			tokenize(lineToken);
		}
		return fQueue.removeFirst();
	}
}

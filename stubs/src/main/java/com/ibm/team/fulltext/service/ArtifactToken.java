// Stand-in for the host platform's full-text service: a Lucene token that may name its parent token
// and the standard processing steps it still wants.
package com.ibm.team.fulltext.service;

import java.util.EnumSet;

import org.apache.lucene.analysis.Token;

public class ArtifactToken extends Token {

	private final ArtifactToken fParent;
	private final EnumSet<TokenizerTypes> fTokenizers;

	public ArtifactToken(String text, int start, int end, String type) {
		this(text, start, end, type, null, EnumSet.noneOf(TokenizerTypes.class));
	}

	public ArtifactToken(String text, int start, int end, String type, ArtifactToken parent) {
		this(text, start, end, type, parent, EnumSet.noneOf(TokenizerTypes.class));
	}

	public ArtifactToken(String text, int start, int end, String type, EnumSet<TokenizerTypes> tokenizers) {
		this(text, start, end, type, null, tokenizers);
	}

	private ArtifactToken(String text, int start, int end, String type, ArtifactToken parent, EnumSet<TokenizerTypes> tokenizers) {
		super(text, start, end, type);
		fParent = parent;
		fTokenizers = tokenizers;
	}

	public ArtifactToken getParent() {
		return fParent;
	}

	public EnumSet<TokenizerTypes> getTokenizers() {
		return fTokenizers;
	}
}

// Stand-in for the host platform's full-text service: the standard processing steps a token may ask for.
package com.ibm.team.fulltext.service;

public enum TokenizerTypes {
	SPLIT_WHITESPACE, SPLIT_NON_ALPHANUM, EXPAND_CAMELCASE, LOWERCASE_TOKENS, FILTER_STOP_WORDS, PORTER_STEM_WORDS
}

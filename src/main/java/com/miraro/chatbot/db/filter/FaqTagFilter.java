package com.miraro.chatbot.db.filter;

/**
 * A tag filter for faq lists: the tags and how they combine.
 */
public class FaqTagFilter {

	public enum Operator {
		AND, OR, NOT, UNDEFINED
	}

	private final Operator operator;
	private final String[] tags;

	public FaqTagFilter(Operator operator, String[] tags) {
		this.operator = operator;
		this.tags = tags;
	}

	public Operator getOperator() {
		return operator;
	}

	public String[] getTags() {
		return tags;
	}
}

package com.miraro.chatbot.db.model;

/**
 * Common base of Faq, Section and ParentSection, so one list row can show either. The subclass
 * constructors fill these fields directly.
 */
public abstract class AbstractFaq {
	protected long id;
	protected String sectionId;
	protected String title;
	protected int isValid;
	protected boolean isParentSection;
	protected int order;

	public String getSectionId() {
		return sectionId;
	}

	public String getTitle() {
		return title;
	}

	public boolean getIsParentSection() {
		return isParentSection;
	}

	public int getOrder() {
		return order;
	}
}

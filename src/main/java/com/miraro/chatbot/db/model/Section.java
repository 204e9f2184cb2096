/*
 * Section built on AbstractFaq: the five-argument constructor sets id and order and flags it as
 * not a parent. The three-argument one sets only the id, title and validity.
 */
package com.miraro.chatbot.db.model;

public class Section extends AbstractFaq {

	public Section() {
	}

	public Section(String sectionId, String title, int isValid) {
        this.sectionId = sectionId;
        this.title = title;
        this.isValid = isValid;
	}

    public Section(long id, String sectionId, String title, int isValid, int order) {
        this(sectionId, title, isValid);
        this.id = id;
        this.isParentSection = false;
        this.order = order;
    }
}

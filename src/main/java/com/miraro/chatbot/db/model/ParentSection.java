/*
 * Top-level section: the five-argument constructor sets id and order and flags isParentSection as
 * true. The three-argument one leaves those fields at their defaults.
 */
package com.miraro.chatbot.db.model;

public class ParentSection extends Section {
	public ParentSection() {
	}
	
	public ParentSection(String sectionId, String title, int isValid) {
        this.sectionId = sectionId;
        this.title = title;
        this.isValid = isValid;
	}

    public ParentSection(long id, String sectionId, String title, int isValid, int order) {
        this(sectionId, title, isValid);
        this.id = id;
        this.isParentSection = true;
        this.order = order;
    }
}

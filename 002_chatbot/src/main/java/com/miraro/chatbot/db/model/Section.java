/*
 * Holds a FAQ section on top of inherited FAQ fields; the four-argument constructor reuses the
 * three-argument one, storing mFaqId as sectionId, then sets the numeric id and clears
 * isParentSection.
 */
package com.miraro.chatbot.db.model;

public class Section extends AbstractFaq {

    public Section() {
    }

    public Section(String section_id, String section_title, int is_valid) {
        sectionId = section_id;
        title = section_title;
        isValid = is_valid;
    }

    public Section(long section_id, String mFaqId, String section_title, int is_valid) {
        this(mFaqId, section_title, is_valid);
        id = section_id;
        isParentSection = false;
    }
}

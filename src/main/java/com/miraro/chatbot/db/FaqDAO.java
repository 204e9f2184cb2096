package com.miraro.chatbot.db;

import com.miraro.chatbot.db.filter.FaqTagFilter;
import com.miraro.chatbot.db.model.Faq;

import java.util.List;

/**
 * CRUD methods for Faqs.
 *
 */
public interface FaqDAO {

    /**
     * The shown implementation inserts or updates, keyed on faqId.
     */
    public void addFaq(Faq faq);

    /**
     * The shown implementation matches this value against the faqId column.
     */
    public void removeFaq(String faqPublishId);

    /**
     * Returns null when no row matches, and a blank Faq for an empty id.
     */
    public Faq getFaq(String faqId);

    /**
     * Same contract as getFaq, but looks up the publishId column.
     */
    public Faq getFaqByPublishId(String faqPublishId);

    /**
     * Once a list of faqs is selected by sectionId, they can be further filtered by tags.
     *
     * @param faqs   sectionId prefiltered List of faqs.
     * @param filter the faqTagFilter that will be applied.
     * @return the List of filtered faqs.
     */
    public List<Faq> getFilteredFaqs(List<Faq> faqs, FaqTagFilter filter);

    /**
     * Get Faq list and be filtered by a sectionid and a faqTagFilter
     *
     * @param sectionPublishId The id of the section the faqs belongs to.
     * @return Filtered List of faqs
     */
    public List<Faq> getFaqsForSection(String sectionPublishId, FaqTagFilter filter);

    /**
     * Get the valid Faq list of a section from database
     *
     * @param sectionPublishId The id of the section the faqs belongs to.
     * @return List of faqs
     */
    public List<Faq> getFaqsDataForSection(String sectionPublishId);

    /**
     * Get the valid UI Faq list of a section from database
     *
     * @param sectionPublishId The id of the section the faqs belongs to.
     * @return List of faqs
     */
    public List<Faq> getFaqsForSection(String sectionPublishId);

    /**
     * Stores the user's rating of a faq: 1 helpful, -1 not helpful.
     */
    public void updateIsHelpFull(boolean isHelpFull, String faqId);

    /**
     * Valid faqs (full rows) whose title, or body when inBody is true, contains the keyword.
     */
    public List<Faq> searchFaqs(String keyword, boolean inBody);
}

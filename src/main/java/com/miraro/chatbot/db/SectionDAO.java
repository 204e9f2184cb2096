package com.miraro.chatbot.db;

import com.miraro.chatbot.db.model.Section;

import java.util.List;

import org.json.JSONArray;

/**
 * CRUD methods for Sections.
 *
 */
public interface SectionDAO {
    /**
     * Store a Section list into database
     * @param sections
     */
    void storeSections(JSONArray sections);

    public Section getSection(String sectionId);

    List<Section> getAllSections();

    /**
     * The sub-sections stored under a parent section.
     */
    List<Section> getAllSubSections(String parentSectionId);

    /**
     * Complements storeSections, which takes the server's raw JSONArray rather than Section
     * models.
     */
    public void clearSectionsData();
}

package com.miraro.chatbot.controller;

import com.miraro.chatbot.db.FaqDAO;
import com.miraro.chatbot.db.FaqsDataSource;
import com.miraro.chatbot.db.SectionDAO;
import com.miraro.chatbot.db.SectionsDataSource;
import com.miraro.chatbot.db.model.Faq;
import com.miraro.chatbot.db.model.Section;

import java.util.List;

import org.json.JSONArray;

public class ElvaData {
	private FaqDAO faqDAO;
	private SectionDAO sectionDAO;

	public ElvaData() {
		try {
			faqDAO = new FaqsDataSource();
			sectionDAO = new SectionsDataSource();
		} catch (Exception e) {
		}
	}

	public List<Section> getAllSection() {
		// Returns null while SendFaqTask is rewriting the FAQ tables (hasSaveFaq is false), so
		// callers must read null as "not ready yet", not as "no sections". The other readers below
		// follow the same rule.
		if (!ElvaServiceController.getInstance().hasSaveFaq) {
			return null;
		}
		return sectionDAO.getAllSections();
	}

	public Section getSection(String sectionId) {
		if (!ElvaServiceController.getInstance().hasSaveFaq) {
			return null;
		}
		return sectionDAO.getSection(sectionId);
	}

	public List<Faq> getFaqListBySectionId(String sectionId) {
		if (!ElvaServiceController.getInstance().hasSaveFaq) {
			return null;
		}
		return faqDAO.getFaqsForSection(sectionId);
	}

	public Faq getFaq(String faqId) {
		if (!ElvaServiceController.getInstance().hasSaveFaq) {
			return null;
		}
		return faqDAO.getFaq(faqId);
	}

	public Faq getFaqByPublishId(String publishId) {
		if (!ElvaServiceController.getInstance().hasSaveFaq) {
			return null;
		}
		return faqDAO.getFaqByPublishId(publishId);
	}

	public void setIsHelpFull(String faqId, boolean isHelpFull) {
		faqDAO.updateIsHelpFull(isHelpFull, faqId);
	}

	public void saveAllData(JSONArray jsonArray) {
		// Existing sections are cleared first, so the stored data is replaced by the new array
		// rather than merged with it.
		sectionDAO.clearSectionsData();
		sectionDAO.storeSections(jsonArray);
	}

}

package com.miraro.chatbot.data;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.db.FaqDAO;
import com.miraro.chatbot.db.FaqsDBHelper;
import com.miraro.chatbot.db.FaqsDataSource;
import com.miraro.chatbot.db.SectionDAO;
import com.miraro.chatbot.db.SectionsDataSource;
import com.miraro.chatbot.db.model.Faq;
import com.miraro.chatbot.db.model.Section;

import java.util.List;

import org.json.JSONArray;

/**
 * Facade over the main FAQ database (sections and faqs).
 */
public class ElvaDbData {
	private FaqDAO faqDAO;
	private SectionDAO sectionDAO;

	public ElvaDbData() {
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

	/**
	 * The sub-sections of a parent section.
	 */
	public List<Section> getAllSubSections(String sectionId) {
		if (!ElvaServiceController.getInstance().hasSaveFaq) {
			return null;
		}
		return sectionDAO.getAllSubSections(sectionId);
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

	/**
	 * Valid faqs whose title contains msg.
	 */
	public List<Faq> getSearchFaqByMsg(String msg) {
		if (!ElvaServiceController.getInstance().hasSaveFaq) {
			return null;
		}
		return faqDAO.searchFaqs(msg, false);
	}

	/**
	 * Valid faqs whose body contains msg, with their bodies.
	 */
	public List<Faq> getSearchFaqContentByMsg(String msg) {
		if (!ElvaServiceController.getInstance().hasSaveFaq) {
			return null;
		}
		return faqDAO.searchFaqs(msg, true);
	}

	public void setIsHelpFull(String faqId, boolean isHelpFull) {
		faqDAO.updateIsHelpFull(isHelpFull, faqId);
	}

	/**
	 * Returns true when at least one valid top-level section was stored. The helper lock keeps
	 * two saves from interleaving their clear and store steps.
	 */
	public boolean saveAllData(JSONArray jsonArray) {
		synchronized (FaqsDBHelper.getInstance()) {
			// Existing sections are cleared first, so the stored data is replaced by the new array
			// rather than merged with it.
			sectionDAO.clearSectionsData();
			sectionDAO.storeSections(jsonArray);
			return !sectionDAO.getAllSections().isEmpty();
		}
	}

}

/*
 * Loads a fixed FAQ list into ElvaDbData before each test, then checks the reads by section,
 * sub-section, publish id and search. It also checks that a second save replaces the data, that
 * the helpful mark is stored, and that reads give null while the controller's hasSaveFaq flag is
 * false. The controller must be initialised with an activity before the database object is built.
 */
package com.miraro.chatbot.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.db.model.Faq;
import com.miraro.chatbot.db.model.Section;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The local FAQ database stores the server's faqlist and gives it back by section, by id
 * and by search.
 */
@RunWith(RobolectricTestRunner.class)
public class FaqDatabaseTest {
	/**
	 * Section 1 holds two valid FAQs and one with isValid 0, section 2 holds only sub-section 21,
	 * and section 3 has an empty faq list.
	 */
	private static final String FAQLIST = "[{sectionId:'1',title:'Account',faqs:["
			+ "{kmContentId:'11',kmMainid:'111',question:'How to recharge',content:'Open the shop',isValid:1},"
			+ "{kmContentId:'12',kmMainid:'112',question:'Lost password',content:'Reset it in settings',isValid:1},"
			+ "{kmContentId:'13',kmMainid:'113',question:'Old recharge page',content:'gone',isValid:0}]},"
			+ "{sectionId:'2',title:'Game',sections:[{sectionId:'21',title:'Items',faqs:["
			+ "{kmContentId:'21',kmMainid:'121',question:'Where are my items',content:'In the bag',isValid:1}]}]},"
			+ "{sectionId:'3',title:'Empty',faqs:[]}]";

	private ElvaDbData db;

	@Before
	public void setUp() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The controller singleton is initialised with a Robolectric activity and an empty map
		// before every ElvaDbData is created.
		ElvaServiceController.getInstance().init(activity, new HashMap<String, String>());
		db = new ElvaDbData();
		// The save must report success, because every test reads this data.
		assertTrue(db.saveAllData(new JSONArray(FAQLIST)));
	}

	@Test
	public void storesSectionsAndReadsThemBack() {
		List<Section> sections = db.getAllSection();
		// There are three top-level entries but two are expected, so the empty section 3 is not
		// returned.
		assertEquals(2, sections.size());
		assertEquals("Account", sections.get(0).getTitle());
		// Game has sub-sections and no faqs of its own.
		assertTrue(sections.get(1).getIsParentSection());
		assertEquals("Items", db.getAllSubSections("2").get(0).getTitle());
		// Section 1 has three FAQs but two are expected, so the isValid 0 entry is left out.
		assertEquals(2, db.getFaqListBySectionId("1").size());
		// The lookup matches kmMainid, not kmContentId, and getTitle gives the question.
		assertEquals("Where are my items", db.getFaqByPublishId("121").getTitle());
	}

	@Test
	public void searchesTitlesAndBodies() {
		// "recharge" is in FAQs 11 and 13, and only valid 11 is found.
		List<Faq> byTitle = db.getSearchFaqByMsg("recharge");
		assertEquals(1, byTitle.size());
		assertEquals("11", byTitle.get(0).getFaqId());
		// This search matches the body ("Reset it in settings"), not the question.
		assertEquals("12", db.getSearchFaqContentByMsg("settings").get(0).getFaqId());
		assertTrue(db.getSearchFaqByMsg("nothing like this").isEmpty());
	}

	@Test
	public void savingAgainReplacesTheData() throws Exception {
		assertTrue(db.saveAllData(new JSONArray("[{sectionId:'9',title:'New',faqs:["
				+ "{kmContentId:'91',kmMainid:'191',question:'Q',content:'A',isValid:1}]}]")));
		assertEquals(1, db.getAllSection().size());
		// FAQ 11 came from the first save and is gone after the second one.
		assertNull(db.getFaq("11"));
	}

	@Test
	public void marksAnArticleHelpful() {
		db.setIsHelpFull("12", true);
		// The boolean true is stored as 1.
		assertEquals(1, db.getFaq("12").getIsHelpFull());
	}

	@Test
	public void readersWaitWhileTheDataIsRewritten() {
		// The controller is a singleton, so the finally block restores the flag for later tests.
		ElvaServiceController.getInstance().hasSaveFaq = false;
		try {
			assertNull(db.getAllSection());
		} finally {
			ElvaServiceController.getInstance().hasSaveFaq = true;
		}
	}
}

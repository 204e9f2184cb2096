/*
 * Checks the SDK's local AIML bot against a stub server under Robolectric. Setup starts the SDK,
 * waits for the AIML download and for AIBotManager.isLocalGetData, then follows the chat screen
 * until the local welcome shows; teardown restores the accelerate domain and the language read
 * before start, both held by the shared controller. Tests type through the real input field, wait
 * on the screen's texts and inspect the stub's requests and commands to tell local answers from
 * ones handed to the server. The language tests run SendSwitchLanRequestTask on a plain thread, as
 * the SDK's caller does.
 */
package com.miraro.chatbot.bot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.daltelio.qidong.Launch;
import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.ChatScreen;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.data.ElvaDbData;
import com.miraro.chatbot.db.model.Section;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * After init the chat answers from the downloaded AIML (welcome, known patterns, the apology
 * for an empty answer) and hands wildcard answers to the server's bot. The language switch
 * that the SDK's caller starts loads that language's FAQ and AIML and reloads the bot.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalBotTest {
	/**
	 * Compared as a whole line of the chat, so it must match the stub's AIML welcome exactly.
	 */
	private static final String WELCOME = "Hello, I am the help robot. How can I help you?";

	private StubServer stub;
	private ChatScreen s;
	/**
	 * The language before the test, put back in teardown so a switch does not carry into later
	 * tests.
	 */
	private String language;

	@Before
	public void openChat() {
		stub = Launch.stub();
		language = ElvaData.getInstance().getUserLanguage();
		Launch.begin();
		// Waits for the AIML fetch, then for the bot to report its data loaded, before the screen
		// is looked at.
		assertNotNull(stub.awaitRequest("/Elva/AIML/", 10000));
		Launch.waitFor("the local bot", 10000, () -> AIBotManager.isLocalGetData);
		s = new ChatScreen(stub, Launch.follow(ChatMainActivity.class));
		Launch.waitFor("the local welcome", 10000, () -> Launch.texts(s.chat).contains(WELCOME));
	}

	@After
	public void leaveChat() {
		ElvaServiceController.getInstance().setAccelerateDomain("");
		ElvaServiceController.getInstance().setUserLanguage(language);
		s.leave();
	}

	@Test
	public void answersKnownPatternsLocally() {
		send("I want to recharge");
		shows("Recharges reach your account within 5 minutes.");
		// A local answer is still reported to the tracking endpoint, with its text in the body.
		assertTrue(stub.awaitRequest("/elva/api/sdktrack/chatbot", 10000).body.contains("Recharges reach your account"));
		send("Refund");
		// Refund has an empty answer in the AIML, so the apology text shows instead.
		shows("亲爱的用户，很抱歉我不太清楚这个问题的答案。您可以选择寻求人工帮助!");
		// an answer with a single action button
		send("Account");
		shows("Which account do you mean?");
		shows("My account is locked");
		// None of the three questions reached the server's bot: no chat command was sent.
		assertEquals(0, Launch.count(stub, "alice.message.chat"));
	}

	@Test
	public void forwardsWildcardAnswersToTheServer() {
		send("What is the weather");
		// A wildcard match is not answered locally; the question goes out as a chat command tagged
		// answer_type wildcard, and the server's reply is what shows.
		StubServer.Command forwarded = stub.awaitCommand("alice.message.chat", 10000);
		assertEquals("What is the weather", forwarded.json().optString("msg"));
		assertEquals("wildcard", forwarded.json().optString("answer_type"));
		shows("Sorry, I have no answer to \"What is the weather\" yet. Tap Contact us to talk to an agent.");
	}

	@Test
	public void languageSwitchReloadsFaqAndBot() {
		switchTo("de");
		assertEquals("de", stub.awaitRequest("/elva/form/GetFaqFileNames", 10000).param("lan"));
		assertNotNull(stub.awaitRequest("/Elva/AIML/YOUR_APP_ID/sample_story_de.aiml", 10000));
		Launch.waitFor("the German FAQ", 10000, () -> "Zahlungen".equals(firstSection()));
		Launch.waitFor("the German bot", 10000, () -> AIBotManager.isLocalGetData);
		assertNotNull(stub.awaitRequest("/Elva/FAQ/YOUR_APP_ID/faq_de.json", 10000));
		// A second wait that finds nothing within 2 seconds shows the German FAQ file was fetched
		// only once.
		assertNull("one FAQ download", stub.awaitRequest("/Elva/FAQ/YOUR_APP_ID/faq_de.json", 2000));
		send("Aufladen");
		shows("Aufladungen erreichen dein Konto innerhalb von 5 Minuten.");
	}

	@Test
	public void emptyFileNamesReplyFallsBackToInit() {
		ElvaServiceController.getInstance().setAccelerateDomain(stub.baseUrl().substring("https://".length()));
		// With one init reply failing, the switch still gets its AIML and the German init POST is
		// sent.
		stub.failNextInit(1);
		switchTo("de");
		assertNotNull(stub.awaitRequest("/Elva/AIML/YOUR_APP_ID/sample_story_de.aiml", 10000));
		assertTrue(stub.requests().stream().anyMatch(r -> r.method.equals("POST") && r.path.equals("/elva/api/init") && "de".equals(r.param("lan"))));
		Launch.waitFor("the German bot", 10000, () -> AIBotManager.isLocalGetData);
	}

	/** What the SDK's caller does to change the language. */
	private void switchTo(String language) {
		ElvaServiceController.getInstance().setUserLanguage(language);
		// The task runs on its own thread so the test thread stays free to poll for its requests.
		new Thread(new SendSwitchLanRequestTask(s.chat)).start();
	}

	/** Types text and presses send until the screen takes it (it needs the chat login first). */
	private void send(String text) {
		EditText edit = s.view("ab__input_edit");
		// Sends again until the field empties, since before the chat login the screen leaves the
		// text in place; each try retypes the text.
		Launch.waitFor("the chat to take " + text, 10000, () -> {
			s.send(text);
			return edit.getText().length() == 0;
		});
	}

	private void shows(String text) {
		Launch.waitFor("\"" + text + "\" in the chat", 10000, () -> Launch.texts(s.chat).contains(text));
	}

	private static String firstSection() {
		List<Section> sections = new ElvaDbData().getAllSection();
		// Null for no sections, so the wait keeps polling instead of failing.
		return sections == null || sections.isEmpty() ? null : sections.get(0).getTitle();
	}
}

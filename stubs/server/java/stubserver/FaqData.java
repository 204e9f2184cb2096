/*
 * Part of the small replacement of the chat SDK's support backend, written for this project
 * (see StubServer).
 */
package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stub server's data files (stubs/data): FAQ sets faq/&lt;kind&gt;_&lt;language&gt;.json (kind
 * "faq" for the FAQ screen, "op" for the operations screen, "form" for forms; each {faqkey,
 * faqlist}), chat texts chat/chat_&lt;language&gt;.json (over the English ones), AIML files
 * aiml/, images img/ and the page template html/page.html. Files are read on every use, and
 * "{base}" (the server's https root) and "{appId}" in them are filled in.
 */
final class FaqData {
	private static final String[] KINDS = { "faq", "form", "op" };

	private final File dir;

	FaqData(File dir) {
		if (!new File(dir, "faq").isDirectory()) {
			throw new IllegalStateException("no stub data in " + dir.getAbsolutePath() + " (system property stub.data)");
		}
		this.dir = dir;
	}

	/**
	 * The text of folder/name with {base} and {appId} filled in, or null when there is no such
	 * file. Only plain names inside the folder are served.
	 */
	String text(String folder, String name, String base, String appId) {
		byte[] bytes = bytes(folder, name);
		if (bytes == null) {
			return null;
		}
		return new String(bytes, StandardCharsets.UTF_8).replace("{base}", base).replace("{appId}", appId == null ? "" : appId);
	}

	/** The bytes of folder/name, or null when there is no such file. */
	byte[] bytes(String folder, String name) {
		if (name == null || !name.matches("[A-Za-z0-9][A-Za-z0-9._-]*")) {
			return null;
		}
		File file = new File(new File(dir, folder), name);
		try {
			return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * The language the FAQ data has for a client language: the language itself ("en", "zh_CN"),
	 * else its primary part ("zh"), else null.
	 */
	String language(String language) {
		if (language == null || !language.matches("[A-Za-z]{2,3}([_-][A-Za-z0-9]{1,8})*")) {
			return null;
		}
		if (new File(dir, "faq/faq_" + language + ".json").isFile()) {
			return language;
		}
		String primary = language.split("[_-]")[0];
		return new File(dir, "faq/faq_" + primary + ".json").isFile() ? primary : null;
	}

	/** The CDN file name of a FAQ set ("faq_en.json"), or "" when there is none for the language. */
	String fileName(String kind, String language) {
		String lang = language(language);
		String name = kind + "_" + lang + ".json";
		return lang != null && new File(dir, "faq/" + name).isFile() ? name : "";
	}

	/** A FAQ set for the language, or {faqkey:"0", faqlist:[]} when there is none. */
	JSONObject set(String kind, String language, String base) throws JSONException {
		String text = text("faq", fileName(kind, language), base, "");
		return text != null ? new JSONObject(text) : new JSONObject().put("faqkey", "0").put("faqlist", new JSONArray());
	}

	/** The chat texts for the language; the English ones where it has none of its own. */
	JSONObject chat(String language) throws JSONException {
		JSONObject chat = new JSONObject(text("chat", "chat_en.json", "", ""));
		String lang = language(language);
		String text = lang == null ? null : text("chat", "chat_" + lang + ".json", "", "");
		JSONObject own = new JSONObject(text == null ? "{}" : text);
		for (Iterator<String> keys = own.keys(); keys.hasNext();) {
			String key = keys.next();
			chat.put(key, own.get(key));
		}
		return chat;
	}

	/** The name of the story AIML file for the language, "" when it has none of its own. */
	String storyAimlFileName(String language) throws JSONException {
		String lang = language(language);
		String text = lang == null ? null : text("chat", "chat_" + lang + ".json", "", "");
		String name = text == null ? "" : new JSONObject(text).optString("storyAimlFileName");
		return bytes("aiml", name) != null ? name : "";
	}

	/**
	 * The sections of a set, sub-sections included, each with its "faqs" and "sections", in data
	 * order.
	 */
	static List<JSONObject> sections(JSONObject set) {
		List<JSONObject> sections = new ArrayList<>();
		addSections(set.optJSONArray("faqlist"), sections);
		return sections;
	}

	private static void addSections(JSONArray array, List<JSONObject> out) {
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject section = array.optJSONObject(i);
			if (section != null) {
				out.add(section);
				addSections(section.optJSONArray("sections"), out);
			}
		}
	}

	/** The section with this id in any set of the language, or null. */
	JSONObject section(String language, String sectionId) throws JSONException {
		for (String kind : KINDS) {
			for (JSONObject section : sections(set(kind, language, ""))) {
				if (section.optString("sectionId").equals(sectionId)) {
					return section;
				}
			}
		}
		return null;
	}

	/**
	 * The valid FAQ with this kmContentId in any set of the language (English as a fallback), as
	 * a copy with "sectionId" and "kind" added; null when there is none.
	 */
	JSONObject faq(String language, String id, String base) throws JSONException {
		for (JSONObject faq : faqs(language, base)) {
			if (faq.optString("kmContentId").equals(id)) {
				return faq;
			}
		}
		return "en".equals(language(language)) ? null : faq("en", id, base);
	}

	/** The valid FAQs of every set of the language, as in faq(). */
	List<JSONObject> faqs(String language, String base) throws JSONException {
		List<JSONObject> faqs = new ArrayList<>();
		for (String kind : KINDS) {
			for (JSONObject section : sections(set(kind, language, base))) {
				JSONArray items = section.optJSONArray("faqs");
				for (int i = 0; items != null && i < items.length(); i++) {
					JSONObject faq = items.getJSONObject(i);
					if (faq.optInt("isValid") == 1) {
						faqs.add(new JSONObject(faq.toString()).put("sectionId", section.optString("sectionId")).put("kind", kind));
					}
				}
			}
		}
		return faqs;
	}

	/**
	 * The FAQ or form whose question best matches the words of msg: two points for each word
	 * found in the question, one for each word found in the text; at least two points are needed.
	 * Words match when equal or when one starts with the other (three letters or more). The
	 * chat file's stop words are left out. Returns null when nothing matches; OP articles are not
	 * answers.
	 */
	JSONObject match(String language, String msg) throws JSONException {
		JSONArray stop = chat(language).optJSONArray("stopWords");
		Set<String> stopWords = new HashSet<>();
		for (int i = 0; stop != null && i < stop.length(); i++) {
			stopWords.add(stop.getString(i));
		}
		Set<String> asked = words(msg);
		asked.removeAll(stopWords);
		JSONObject best = null;
		int bestScore = 1;
		for (JSONObject faq : faqs(language(language) != null ? language : "en", "")) {
			if ("op".equals(faq.getString("kind"))) {
				continue;
			}
			int score = 2 * hits(asked, words(faq.optString("question"))) + hits(asked, words(plainText(faq.optString("content"))));
			if (score > bestScore) {
				best = faq;
				bestScore = score;
			}
		}
		return best;
	}

	private static Set<String> words(String text) {
		Set<String> words = new HashSet<>();
		for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
			if (!word.isEmpty()) {
				words.add(word);
			}
		}
		return words;
	}

	private static int hits(Set<String> asked, Set<String> words) {
		int hits = 0;
		for (String a : asked) {
			for (String w : words) {
				if (a.equals(w) || (Math.min(a.length(), w.length()) >= 3 && (a.startsWith(w) || w.startsWith(a)))) {
					hits++;
					break;
				}
			}
		}
		return hits;
	}

	/** HTML without its tags and with its white space collapsed. */
	static String plainText(String html) {
		return html.replaceAll("<[^>]*>", " ").replace("&nbsp;", " ").replace("&amp;", "&").replaceAll("\\s+", " ").trim();
	}

	/** A page from html/page.html with the title and body HTML filled in. */
	String page(String title, String body) {
		String template = text("html", "page.html", "", "");
		return template.replace("{title}", escape(title)).replace("{body}", body);
	}

	static String escape(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}

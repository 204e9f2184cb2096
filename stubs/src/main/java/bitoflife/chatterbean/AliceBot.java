/*
 * Small replacement for bitoflife.chatterbean.AliceBot from the ChatterBean AIML library, written
 * for this project: matches a question against AIML categories and answers with the template.
 */
package bitoflife.chatterbean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * An AIML bot built by {@link AliceBotMother}. Patterns are words; "_" and "*" each stand for one
 * or more words. At each word "_" is tried first, then the word itself, then "*". Questions and
 * patterns are compared upper-cased, with punctuation dropped and each Chinese or Japanese
 * character taken as a word of its own. Templates may use {@code <star/>} (with index; the
 * words as the question has them) and {@code <srai>}; every other element is copied to the
 * answer as it is.
 */
public class AliceBot {
	/** How deep srai may ask again, so that categories pointing at each other end. */
	private static final int MAX_SRAI_DEPTH = 16;
	/** Japanese kana and Chinese characters, as regex class ranges: each is a word of its own. */
	private static final String CJK = "\u3040-\u30ff\u3400-\u4dbf\u4e00-\u9fff\uf900-\ufaff";

	/** One word of the pattern tree; template is set where a pattern ends. */
	private static class Branch {
		final Map<String, Branch> children = new HashMap<String, Branch>();
		Element template;
	}

	private final Branch root = new Branch();
	private final List<String[]> substitutions = new ArrayList<String[]>();
	private int categoryCount;

	/** Adds an input substitution, applied case-insensitively to each question before matching. */
	void addSubstitution(String find, String replace) {
		substitutions.add(new String[] { find.toLowerCase(Locale.ROOT), replace });
	}

	/** Adds a category; a later category with the same pattern replaces the earlier one. */
	void addCategory(String pattern, Element template) {
		Branch branch = root;
		for (String word : words(pattern.toUpperCase(Locale.ROOT), true)) {
			Branch next = branch.children.get(word);
			if (next == null) {
				next = new Branch();
				branch.children.put(word, next);
			}
			branch = next;
		}
		if (branch.template == null) {
			categoryCount++;
		}
		branch.template = template;
	}

	/** Number of distinct patterns loaded. */
	int getCategoryCount() {
		return categoryCount;
	}

	/**
	 * The template of the category that best matches input, with star and srai filled in, as
	 * trimmed XML text; "" when no category matches.
	 */
	public synchronized String respondXml(String input) {
		return respond(input, 0);
	}

	private String respond(String input, int depth) {
		String text = " " + input + " ";
		for (String[] substitution : substitutions) {
			text = Pattern.compile(Pattern.quote(substitution[0]), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(text)
					.replaceAll(Matcher.quoteReplacement(substitution[1]));
		}
		List<String> stars = new ArrayList<String>();
		Branch branch = match(root, words(text, false), 0, stars);
		if (branch == null) {
			return "";
		}
		StringBuilder out = new StringBuilder();
		appendTemplate(out, branch.template, stars, depth);
		return out.toString().trim();
	}

	/** The branch whose pattern matches words from index from on, adding wildcard words to stars. */
	private Branch match(Branch branch, List<String> words, int from, List<String> stars) {
		if (from == words.size()) {
			return branch.template != null ? branch : null;
		}
		String word = words.get(from).toUpperCase(Locale.ROOT);
		Branch found = matchWildcard(branch.children.get("_"), words, from, stars);
		if (found == null && branch.children.containsKey(word)) {
			found = match(branch.children.get(word), words, from + 1, stars);
		}
		if (found == null) {
			found = matchWildcard(branch.children.get("*"), words, from, stars);
		}
		return found;
	}

	/** Lets a wildcard take one word, then two and so on, until the rest of the pattern matches. */
	private Branch matchWildcard(Branch wildcard, List<String> words, int from, List<String> stars) {
		if (wildcard == null) {
			return null;
		}
		int starCount = stars.size();
		for (int end = from + 1; end <= words.size(); end++) {
			stars.add(join(words, from, end));
			Branch found = match(wildcard, words, end, stars);
			if (found != null) {
				return found;
			}
			stars.subList(starCount, stars.size()).clear();
		}
		return null;
	}

	/** Copies the children of element to out as XML, replacing star and srai elements. */
	private void appendTemplate(StringBuilder out, Node element, List<String> stars, int depth) {
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
				out.append(escape(child.getNodeValue()));
			} else if (child.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			} else if ("star".equals(child.getNodeName())) {
				out.append(escape(star((Element) child, stars)));
			} else if ("srai".equals(child.getNodeName())) {
				if (depth < MAX_SRAI_DEPTH) {
					out.append(respond(text(child, stars), depth + 1));
				}
			} else {
				out.append('<').append(child.getNodeName());
				NamedNodeMap attributes = child.getAttributes();
				for (int i = 0; i < attributes.getLength(); i++) {
					out.append(' ').append(attributes.item(i).getNodeName()).append("=\"")
							.append(escape(attributes.item(i).getNodeValue())).append('"');
				}
				out.append('>');
				appendTemplate(out, child, stars, depth);
				out.append("</").append(child.getNodeName()).append('>');
			}
		}
	}

	/** The plain text of element with its star elements filled in, used as an srai question. */
	private String text(Node element, List<String> stars) {
		StringBuilder out = new StringBuilder();
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
				out.append(child.getNodeValue());
			} else if ("star".equals(child.getNodeName())) {
				out.append(star((Element) child, stars));
			} else if (child.getNodeType() == Node.ELEMENT_NODE) {
				out.append(text(child, stars));
			}
		}
		return out.toString();
	}

	/** The words the wildcard numbered by the index attribute (1 when absent) took, or "". */
	private static String star(Element star, List<String> stars) {
		int index = 1;
		if (star.hasAttribute("index")) {
			try {
				index = Integer.parseInt(star.getAttribute("index").trim());
			} catch (NumberFormatException e) {
				return "";
			}
		}
		return index >= 1 && index <= stars.size() ? stars.get(index - 1) : "";
	}

	/**
	 * The words of text. Punctuation becomes a space and each Chinese or Japanese character is a
	 * word; "*" and "_" are kept as words only in patterns.
	 */
	private static List<String> words(String text, boolean pattern) {
		String cleaned = text
				.replaceAll(pattern ? "[^\\p{L}\\p{M}\\p{N}*_]" : "[^\\p{L}\\p{M}\\p{N}]", " ")
				.replaceAll("([" + CJK + "*_])", " $1 ");
		List<String> words = new ArrayList<String>();
		for (String word : cleaned.split("\\s+")) {
			if (word.length() > 0) {
				words.add(word);
			}
		}
		return words;
	}

	/** Words from..end-1 joined by spaces, with no space between two Chinese or Japanese characters. */
	private static String join(List<String> words, int from, int end) {
		StringBuilder out = new StringBuilder(words.get(from));
		for (int i = from + 1; i < end; i++) {
			if (!isCjk(words.get(i - 1)) || !isCjk(words.get(i))) {
				out.append(' ');
			}
			out.append(words.get(i));
		}
		return out.toString();
	}

	private static boolean isCjk(String word) {
		return word.matches("[" + CJK + "]");
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}

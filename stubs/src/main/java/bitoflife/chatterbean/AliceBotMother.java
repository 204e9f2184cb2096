/*
 * Small replacement for bitoflife.chatterbean.AliceBotMother from the ChatterBean AIML library,
 * written for this project: builds an AliceBot from the files the SDK saved.
 */
package bitoflife.chatterbean;

import java.io.File;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Loads a bot from a download folder: the input substitutions of bot/substitutions.xml and the
 * categories of every file in aiml/&lt;language&gt;/.
 */
public class AliceBotMother {
	private DocumentBuilder parser;

	/** Prepares the XML parser that newInstance reads the files with. */
	public void setUp() {
		try {
			parser = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Builds a bot from &lt;path&gt;bot/substitutions.xml (its "input" lists; skipped when the file
	 * is missing) and every &lt;category&gt; of every file in &lt;path&gt;aiml/&lt;language&gt;/, read in
	 * file name order. path must end with a separator. appId is not needed to find the files.
	 * Returns null when no category was found; a file that is not XML throws.
	 */
	public AliceBot newInstance(String path, String appId, String language) throws Exception {
		AliceBot bot = new AliceBot();
		File substitutions = new File(path + "bot/substitutions.xml");
		if (substitutions.isFile()) {
			NodeList inputs = parser.parse(substitutions).getElementsByTagName("input");
			for (int i = 0; i < inputs.getLength(); i++) {
				NodeList list = ((Element) inputs.item(i)).getElementsByTagName("substitute");
				for (int j = 0; j < list.getLength(); j++) {
					Element substitute = (Element) list.item(j);
					bot.addSubstitution(substitute.getAttribute("find"), substitute.getAttribute("replace"));
				}
			}
		}
		File[] files = new File(path + "aiml/" + language).listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				if (!file.isFile()) {
					continue;
				}
				NodeList categories = parser.parse(file).getElementsByTagName("category");
				for (int i = 0; i < categories.getLength(); i++) {
					Element category = (Element) categories.item(i);
					NodeList pattern = category.getElementsByTagName("pattern");
					NodeList template = category.getElementsByTagName("template");
					if (pattern.getLength() > 0 && template.getLength() > 0) {
						bot.addCategory(pattern.item(0).getTextContent(), (Element) template.item(0));
					}
				}
			}
		}
		return bot.getCategoryCount() > 0 ? bot : null;
	}
}

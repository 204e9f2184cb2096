/*
 * Column name arrays for FAQ queries: UI_COLUMNS lists six base columns, and UI_COLUMNS_YY repeats
 * them and adds update time, update date and image URL.
 */
package com.miraro.chatbot.db.constants;

public class FaqsColumns {
	public static final String[] UI_COLUMNS = {
		"faqId",
		"publishId",
		"sectionId",
        "title",
		"isValid",
		"isHelpFull"
	};

    public static final String[] UI_COLUMNS_YY = {
            "faqId",
            "publishId",
            "sectionId",
            "title",
            "isValid",
            "isHelpFull",
            "lastUpdateTime",
            "lastUpdateDate",
            "imgUrl"
    };
}

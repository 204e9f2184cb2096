/*
 * FAQ record model whose id, sectionId, title and isValid fields are inherited from AbstractFaq.
 * There is a short constructor form and a longer one that adds update time, update date and image
 * URL. The variants taking a long id chain to those forms and then set the row id. keywordNum is
 * set only through its setter.
 */
package com.miraro.chatbot.db.model;

public class Faq extends AbstractFaq {
	private String body;
	private String faqId;
	private String publishId;
	private int isHelpFull;
	private String lastUpdateTime;
	private String lastUpdateDate;
    private String imgUrl;
	/**
	 * No constructor sets this, so it stays 0 until setKeywordNum is called.
	 */
	private int keywordNum;

	/**
	 * Leaves every field null or 0 for callers that fill it through setters.
	 */
	public Faq() {

	}

	public Faq(String faqId, String publishId, String sectionId, String title, String body, int isValid, int isHelpFull) {
        this.faqId = faqId;
		this.publishId = publishId;
		this.sectionId = sectionId;
        this.title = title;
        this.body = body;
        this.isValid = isValid;
        this.isHelpFull = isHelpFull;
	}

    public Faq(String faqId, String publishId, String sectionId, String title, String body, int
            isValid, int isHelpFull, String lastUpdateTime, String lastUpdateDate, String imgUrl) {
        this.faqId = faqId;
        this.publishId = publishId;
        this.sectionId = sectionId;
        this.title = title;
        this.body = body;
        this.isValid = isValid;
        this.isHelpFull = isHelpFull;
        this.lastUpdateTime = lastUpdateTime;
        this.lastUpdateDate = lastUpdateDate;
        this.imgUrl = imgUrl;
    }

    /**
     * Chains to the seven-argument form, so lastUpdateTime, lastUpdateDate and imgUrl stay null.
     */
    public Faq(long id, String faqId, String publishId, String sectionId, String title, String body, int isValid, int isHelpFull) {
        this(faqId, publishId, sectionId, title, body, isValid, isHelpFull);
        this.id = id;
    }

    public Faq(long id, String faqId, String publishId, String sectionId, String title, String
            body, int isValid, int isHelpFull, String lastUpdateTime, String lastUpdateDate, String imgUrl) {
        this(faqId, publishId, sectionId, title, body, isValid, isHelpFull, lastUpdateTime,
                lastUpdateDate, imgUrl);
        this.id = id;
    }
	
	public int getIsHelpFull() {
		return isHelpFull;
	}

	public void setIsHelpFull(int isHelpFull) {
		this.isHelpFull = isHelpFull;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getFaqId() {
		return faqId;
	}

	public void setFaqId(String faqId) {
		this.faqId = faqId;
	}

	public String getPublishId() {
		return publishId;
	}

	public void setPublishId(String publishId) {
		this.publishId = publishId;
	}

	/**
	 * These update fields and imgUrl have no setters, so only the ten- and eleven-argument
	 * constructors give them values.
	 */
	public String getLastUpdateTime() {
		return lastUpdateTime;
	}

	public String getLastUpdateDate() {
		return lastUpdateDate;
	}

	public int getKeywordNum() {
		return keywordNum;
	}

	public void setKeywordNum(int keywordNum) {
		this.keywordNum = keywordNum;
	}

    public String getImgUrl() {
        return imgUrl;
    }

}

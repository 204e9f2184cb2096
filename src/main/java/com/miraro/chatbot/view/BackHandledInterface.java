package com.miraro.chatbot.view;

/**
 * Implemented by an activity that first offers the back key to its selected fragment.
 */
public interface BackHandledInterface {

	void setSelectedFragment(BackHandledFragment selectedFragment);
}

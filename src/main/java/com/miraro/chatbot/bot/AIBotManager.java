/*
 * Holds one shared local AliceBot and turns its XML replies into the flattened JSON the chat code
 * expects. When the local bot can't answer, it falls back to server tasks or the chat screens.
 * initBot builds the bot from the downloaded data path and, in story mode, fetches the welcome at
 * once through setDefaultMsg; replyDefaultActionData and replyActionData answer later requests.
 * Each path runs bot.respondXml output through XML.toJSONObject and then getDefaultData or
 * getWantData, which set isHaveMsg as a side effect, so callers read that flag only after the
 * flattening call. All state is static, and any failure clears isLocalGetData.
 */
package com.miraro.chatbot.bot;

import bitoflife.chatterbean.AliceBot;
import bitoflife.chatterbean.AliceBotMother;
import bitoflife.chatterbean.json.JSONArray;
import bitoflife.chatterbean.json.JSONObject;
import bitoflife.chatterbean.json.XML;

import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.op.ChatMainFragment;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.handler.SendFaqTask;
import com.miraro.chatbot.core.sfsapi.RunTask;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.Log;
import com.miraro.chatbot.view.ChatServiceActivity;

public class AIBotManager {
	/**
	 * Replaced on every initBot call; stays null when the download path is empty or creation
	 * fails, and the reply methods then only clear isLocalGetData.
	 */
	public static AliceBot bot;
	/**
	 * Factory for bot; initBot creates and sets up a fresh one each time.
	 */
	public static AliceBotMother mother;

	/**
	 * Set true only by initBot in story mode; setDefaultMsg and the reply methods reset it on a
	 * null bot, a missing welcome or any exception.
	 */
	public static boolean isLocalGetData = false;
	/**
	 * Written by getDefaultData and getWantData to tell whether the last flattened reply had a
	 * message; callers read it right after those calls.
	 */
	public static boolean isHaveMsg = false;
	/**
	 * Set once CBLoginCommand has shown a welcome, so later logins that use local data skip the
	 * server's; the chat screens clear it when they open.
	 */
	public static boolean isInitLocalData = false;
	/**
	 * While set, FAQActivity offline without local data shows the network error view; SendFaqTask
	 * clears it when it saves the FAQ list.
	 */
	public static boolean isSWLanguage = false;

	/**
	 * Rebuilds the bot from scratch, and clearing bot first means a failed rebuild leaves no old
	 * bot behind. With an empty download path nothing else happens, and isLocalGetData keeps its
	 * previous value.
	 */
	public static void initBot(String appid, String language, boolean isStory) {
		bot = null;
		mother = null;
		mother = new AliceBotMother();
		if (mother != null) {
			mother.setUp();
			try {

				// The bot's data comes from the download path in the manufacturer info; an empty
				// path skips creation.
				String filePath = ElvaServiceController.getInstance()
						.getManufacturerInfo().getDownloadFilePath();

				if (!CommonUtils.isEmpty(filePath)) {
					bot = mother.newInstance(filePath, appid, language);
					if (bot == null) {
						Log.e("elvaLog", "AIBOT 返回。。。。。。。。。。。bot。。。" + bot);
						isLocalGetData = false;
					}
					// isStory alone decides whether local data is used; if bot is null here,
					// setDefaultMsg finds it null and clears the flag again.
					if (isStory) {
						Log.e("elvaLog", "AIBOT 初始化成功。。。。。。。。。。。。。。");
						isLocalGetData = true;
						setDefaultMsg();
					} else {
						Log.e("elvaLog", "AIBOT 返回。。。。。。。。。。。isStory。。。"
								+ isStory);
						isLocalGetData = false;
					}

				}
			} catch (Exception e) {
				Log.e("elvaLog", "AIBOT 返回。。。。。。。。。。。bot。。Exception.");
				isLocalGetData = false;
				e.printStackTrace();
			}
		} else {
			Log.e("elvaLog", "AIBOT 返回。。。。。。。。。。。mother。。。Exception..");
			isLocalGetData = false;
		}
	}

	/**
	 * Asks the bot for the fixed DEFAULTWELCOMETEXT input. It hands the welcome to AIBot or, when
	 * the reply has no message, drops local data and loads the FAQ list through SendFaqTask on its
	 * own thread.
	 */
	public static void setDefaultMsg() {

		try {
			if (bot != null) {
				String resultXML = bot.respondXml("DEFAULTWELCOMETEXT");
				try {
					JSONObject result = getDefaultData(XML.toJSONObject(resultXML));
					Log.e("elvaLog", "AIBOT 返回消息。。。。。。。。。。。。。。1"
							+ result.toString());
					// isHaveMsg was just set by getDefaultData; an empty or missing msg leaves it
					// false and routes to the FAQ task.
					if (isHaveMsg) {
						AIBot.getAiBotInstance().setDefaultMsg(result.toString());
					} else {
						isLocalGetData = false;
						new Thread(new SendFaqTask()).start();
						return;
					}

				} catch (Exception e) {
					isLocalGetData = false;
					e.printStackTrace();
				}
			} else {
				isLocalGetData = false;
			}
		} catch (Exception e) {
			isLocalGetData = false;
			e.printStackTrace();
		}
	}

	/**
	 * Flattens the converted reply into {"msgs":[item]}, where item keeps msg plus chosen fields
	 * of alicekm, url, url2 and actions. Nested values are read with optString and reparsed as
	 * objects. An empty msg returns {} with isHaveMsg false. A parse error also returns {},
	 * because "msgs" is put last, and it clears both flags.
	 */
	private static JSONObject getDefaultData(JSONObject json) {
		JSONObject newjsonobj = new JSONObject();
		JSONArray newjsons = new JSONArray();
		// optString gives an empty string for an absent key, so a reply without msgs takes the
		// else branch below.
		String msgs = json.optString("msgs");
		try {
			if (msgs != null && !msgs.equals("")) {
				JSONObject newjsonsitem = new JSONObject();
				JSONObject oldjsomsgs = new JSONObject(msgs);
				String msg = oldjsomsgs.optString("msg");

				if (msg != null && !msg.equals("")) {
					isHaveMsg = true;
				} else {
					isHaveMsg = false;
					return newjsonobj;
				}
				newjsonsitem.put("msg", msg);

				String alicekm = oldjsomsgs.optString("alicekm");
				if (alicekm != null && !alicekm.equals("")) {
					JSONObject alicekmold = new JSONObject(alicekm);
					JSONObject alicekmnew = new JSONObject();
					alicekmnew.put("type", alicekmold.optString("type"));
					alicekmnew.put("id", alicekmold.optString("id"));
					newjsonsitem.put("alicekm", alicekmnew);
				}

				String url = oldjsomsgs.optString("url");
				if (url != null && !url.equals("")) {
					JSONObject urlold = new JSONObject(url);
					JSONObject urlnew = new JSONObject();
					urlnew.put("title", urlold.optString("title"));
					urlnew.put("content", urlold.optString("content"));
					newjsonsitem.put("url", urlnew);
				}

				String url2 = oldjsomsgs.optString("url2");
				if (url2 != null && !url2.equals("")) {
					JSONObject url2old = new JSONObject(url2);
					JSONObject url2new = new JSONObject();
					url2new.put("title", url2old.optString("title"));
					url2new.put("content", url2old.optString("content"));
					url2new.put("type", url2old.optString("type"));
					url2new.put("id", url2old.optString("id"));
					newjsonsitem.put("url2", url2new);
				}

				String actions = oldjsomsgs.optString("actions");
				if (actions != null && !actions.equals("")) {
					JSONObject actionsold = new JSONObject(actions);
					String actionListStr = actionsold.optString("action");

					if (actionListStr != null && !actionListStr.equals("")) {
						// The action value may be one object or an array of them; a lone object is
						// wrapped, so "{...}" becomes "[{...}]" of length one and one loop covers
						// both.
						JSONArray jsonarrayold = actionListStr.trim().startsWith("[") ? new JSONArray(actionListStr)
								: new JSONArray("[" + actionListStr + "]");
						JSONArray jsonarraynew = new JSONArray();
						// Entries without an inner "action" are skipped, so the array has no gaps.
						for (int i = 0; i < jsonarrayold.length(); i++) {
							JSONObject jsonObject = new JSONObject();
							// getJSONObject throws if an entry is not an object, which abandons
							// the whole flattening through the catch below.
							JSONObject actionEntry = jsonarrayold.getJSONObject(i);
							String innerActionStr = actionEntry.optString("action");

							if (innerActionStr != null && !innerActionStr.equals("")) {
								JSONObject innerAction = new JSONObject(innerActionStr);

								// Each kept entry renames the inner name to action and keeps
								// reply, e.g. an entry whose action is {"name":"a","reply":"b"}
								// becomes {"action":"a","reply":"b"}.
								jsonObject.put("action",
										innerAction.optString("name"));
								jsonObject.put("reply",
										innerAction.optString("reply"));
								jsonarraynew.put(jsonObject);
							}

						}
						newjsonsitem.put("actions", jsonarraynew);
					}

				}
				if (newjsonsitem != null) {
					newjsons.put(newjsonsitem);
					newjsonobj.put("msgs", newjsons);
				}
			} else {
				isHaveMsg = false;
			}
		} catch (Exception e) {
			Log.e("elvaLog", "AIBOT 返回消息。。。。。。json。。Exception。。。。。。");
			isLocalGetData = false;
			isHaveMsg = false;
			e.printStackTrace();
		}
		return newjsonobj;
	}

	/** Form used by the chat screens; the welcome key needs no question. */
	public static void replyDefaultActionData() {
		replyDefaultActionData("");
	}

	/**
	 * Answers the welcome key through getWantData rather than getDefaultData, so a wildcard
	 * alicekm yields null and an empty msg gets the apology text. Only a non-null result with
	 * isHaveMsg set goes to AIBot's login reply. Otherwise local data is dropped and RunTask(0)
	 * runs on a new named thread.
	 */
	public static void replyDefaultActionData(String askMsg) {

		try {
			if (bot != null) {
				String resultXML = bot.respondXml("DEFAULTWELCOMETEXT");
				try {
					JSONObject jsonObject = getWantData(XML.toJSONObject(resultXML));
					Log.e("elvaLog", "AIBOT 返回消息。。。。。。。。。。。。。。3"
							+ jsonObject);
					if (jsonObject != null && isHaveMsg) {
						AIBot.getAiBotInstance().getBotReplyCBLogin(false, jsonObject.toString());
					} else {
						isLocalGetData = false;
						RunTask task = new RunTask(0);
						Thread t = new Thread(task, "窗口一");
						t.start();
						return;
					}
				} catch (Exception e) {
					isLocalGetData = false;
					e.printStackTrace();
				}
			} else {
				isLocalGetData = false;
			}
		} catch (Exception e) {
			isLocalGetData = false;
			e.printStackTrace();
		}
	}

	/**
	 * Answers one player message with the local bot. Unlike replyDefaultActionData it does not
	 * check isHaveMsg, so a reply without msgs still reaches AIBot as {}. Only a null result,
	 * which getWantData returns for a wildcard alicekm, hands the raw question to the open chat
	 * screens, to both if both exist.
	 */
	public static void replyActionData(String askMsg) {
		try {
			if (bot != null) {
				String resultXML = bot.respondXml(askMsg);
				try {
					JSONObject jsonObject = getWantData(XML.toJSONObject(resultXML));
					if (jsonObject != null) {
						Log.e("elvaLog", "AIBOT 返回消息。。。。。。。。。。。。。。4"
								+ jsonObject.toString());
						AIBot.getAiBotInstance().getBotReplyCBPlayerSendMsg(jsonObject.toString(), askMsg);
					} else {
						// Either screen may be absent; each is called only when non-null.
						ChatMainActivity chatMainActivity = ChatServiceActivity.getChatActivity();
						ChatMainFragment chatFragment = ChatServiceActivity.getChatFragment();
						if (chatMainActivity != null)
							chatMainActivity.doAIBOTSendMsg(askMsg);
						if (chatFragment != null)
							chatFragment.doAIBOTSendMsg(askMsg);
					}

				} catch (Exception e) {
					isLocalGetData = false;
					e.printStackTrace();
				}
			} else {
				isLocalGetData = false;
			}
		} catch (Exception e) {
			isLocalGetData = false;
			e.printStackTrace();
		}
	}

	/**
	 * Same flattening as getDefaultData, with two differences. A wildcard alicekm returns null,
	 * and an empty msg is replaced by a fixed apology text, so isHaveMsg is true whenever "msgs"
	 * is present and parses.
	 */
	private static JSONObject getWantData(JSONObject json) {
		// json must be non-null, since it is used here before the try; a failure then lands in the
		// caller's catch.
		Log.e("elvaLog", "AIBOT 返回消息。。。。。。。。。。。。。。2" + json.toString());
		JSONObject newjsonobj = new JSONObject();
		JSONArray newjsons = new JSONArray();

		String msgs = json.optString("msgs");
		try {
			if (msgs != null && !msgs.equals("")) {
				JSONObject newjsonsitem = new JSONObject();
				JSONObject oldjsomsgs = new JSONObject(msgs);
				String msg = oldjsomsgs.optString("msg");
				if (msg != null && !msg.equals("")) {
					isHaveMsg = true;
					newjsonsitem.put("msg", msg);

					String alicekm = oldjsomsgs.optString("alicekm");
					if (alicekm != null && !alicekm.equals("")) {
						JSONObject alicekmold = new JSONObject(alicekm);
						JSONObject alicekmnew = new JSONObject();
						// This check runs after msg was stored and isHaveMsg set, so null comes
						// back with isHaveMsg still true.
						if (alicekmold.optString("type").equals("wildcard")) {

							return null;
						}
						alicekmnew.put("type", alicekmold.optString("type"));
						alicekmnew.put("id", alicekmold.optString("id"));
						newjsonsitem.put("alicekm", alicekmnew);
					}

					String url = oldjsomsgs.optString("url");
					if (url != null && !url.equals("")) {
						JSONObject urlold = new JSONObject(url);
						JSONObject urlnew = new JSONObject();
						urlnew.put("title", urlold.optString("title"));
						urlnew.put("content", urlold.optString("content"));
						newjsonsitem.put("url", urlnew);
					}

					String url2 = oldjsomsgs.optString("url2");
					if (url2 != null && !url2.equals("")) {
						JSONObject url2old = new JSONObject(url2);
						JSONObject url2new = new JSONObject();
						url2new.put("title", url2old.optString("title"));
						url2new.put("content", url2old.optString("content"));
						url2new.put("type", url2old.optString("type"));
						url2new.put("id", url2old.optString("id"));
						newjsonsitem.put("url2", url2new);
					}

					String actions = oldjsomsgs.optString("actions");
					if (actions != null && !actions.equals("")) {
						JSONObject actionsold = new JSONObject(actions);
						String actionListStr = actionsold.optString("action");

						if (actionListStr != null && !actionListStr.equals("")) {
							// Same wrapping and entry-skipping rules as in getDefaultData.
							JSONArray jsonarrayold = actionListStr.trim().startsWith("[") ? new JSONArray(actionListStr)
									: new JSONArray("[" + actionListStr + "]");
							JSONArray jsonarraynew = new JSONArray();
							for (int i = 0; i < jsonarrayold.length(); i++) {
								JSONObject jsonObject = new JSONObject();
								JSONObject actionEntry = jsonarrayold.getJSONObject(i);
								String innerActionStr = actionEntry.optString("action");

								if (innerActionStr != null && !innerActionStr.equals("")) {
									JSONObject innerAction = new JSONObject(
											innerActionStr);

									jsonObject.put("action",
											innerAction.optString("name"));
									jsonObject.put("reply",
											innerAction.optString("reply"));
									jsonarraynew.put(jsonObject);

								}

							}
							newjsonsitem.put("actions", jsonarraynew);
						}
					}
				} else {
					// With an empty msg only the apology text is kept; alicekm, url, url2 and
					// actions are read only in the branch above, so they are dropped here.
					isHaveMsg = true;
					newjsonsitem.put("msg", "亲爱的用户，很抱歉我不太清楚这个问题的答案。您可以选择寻求人工帮助!");
				}

				if (newjsonsitem != null) {
					newjsons.put(newjsonsitem);
					newjsonobj.put("msgs", newjsons);
				}

			} else {
				// A missing or empty "msgs" clears isHaveMsg; a parse failure clears it in the catch.
				isHaveMsg = false;
			}
		} catch (Exception e) {
			Log.e("elvaLog", "AIBOT 返回消息。。。。。。json。。Exception。。。。。。");
			isLocalGetData = false;
			isHaveMsg = false;
			e.printStackTrace();
		}
		return newjsonobj;
	}

}

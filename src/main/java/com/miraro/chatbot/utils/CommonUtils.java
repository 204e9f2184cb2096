/*
 * Static helpers for the chat screens: MD5 hex hashing, blank and equality checks, query-string
 * building, sorting and trimming FAQ and Section lists, highlighting a search keyword, turning
 * chat, tag and evaluation data into JSON arrays, and building ChatMsg objects from string maps.
 * FAQ sorting reads the keyword from the static FaqListView.text, so that field must hold the
 * current search before byTimesOrderList runs. The three ChatMsg builders share one parsing
 * pattern in which a field is set only when its key is present. Building a bot or received message
 * can also write the static ABLogoutCommentTypeUtil.logoutCommentType_star and push action/reply
 * strings to the live chat activity and fragment.
 */
package com.miraro.chatbot.utils;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.db.model.Faq;
import com.miraro.chatbot.db.model.Section;
import com.miraro.chatbot.model.ChatMsg;
import com.miraro.chatbot.model.EvaluationInfo;
import com.miraro.chatbot.op.ChatMainFragment;
import com.miraro.chatbot.timer.ABGanTanHaoTimerTask;
import com.miraro.chatbot.view.ChatServiceActivity;
import com.miraro.chatbot.view.view.FaqListView;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public final class CommonUtils {
	// 匹配搜索关键字的文字颜色
	public static final int textColor = 0xfff59701;

	/**
	 * Returns the lowercase hex MD5 of the UTF-8 bytes, 32 characters long, or "" when the input
	 * is null or only whitespace, because isEmpty trims before testing.
	 */
	public static String md5(String string) {
		if (!isEmpty(string)) {
			byte[] hash = null;
			try {
				MessageDigest sh = MessageDigest.getInstance("MD5");
				hash = sh.digest(string.getBytes("UTF-8"));

			} catch (NoSuchAlgorithmException e) {
				throw new RuntimeException("Huh, MD5 should be supported?", e);
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException("Huh, UTF-8 should be supported?", e);
			}
			StringBuilder hex = new StringBuilder(hash.length * 2);
			for (byte b : hash) {
				// Integer.toHexString drops leading zeros, so a byte below 0x10 needs a "0" in
				// front. For example, 0x0a would otherwise give "a" instead of "0a" and shorten
				// the digest.
				if ((b & 0xFF) < 0x10) {
					hex.append("0");
				}
				hex.append(Integer.toHexString(b & 0xFF));
			}
			return hex.toString();
		}
		return "";

	}

	/**
	 * 清除闪烁动画
	 */
	public static void stopFlick(View imgViewGanTanHao){
		if (null == imgViewGanTanHao) {
			return;
		}
		imgViewGanTanHao.clearAnimation();
	}

	/**
	 * Whitespace-only strings count as empty, so "  " returns true. Many callers rely on this to
	 * skip blank map values.
	 */
	public static boolean isEmpty(String str) {
		if (str == null || str.trim().equals("")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Two nulls are not the same here; a null on either side always returns false.
	 */
	public static boolean isSame(String str1, String str2) {
		if (str1 == null || str2 == null) {
			return false;
		} else {
			return str1.equals(str2);
		}
	}

	/**
	 * Appends map to url as query parameters, as they are (values that need encoding come encoded).
	 * A null value is sent empty: "https://h/?" with {a=1, b=null} gives "https://h/?a=1&b=".
	 */
	public static String addString(String url, Map<String, String> map) {
		StringBuilder sb = new StringBuilder(url == null ? "" : url);
		for (Map.Entry<String, String> entry : map.entrySet()) {
			if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '?' && sb.charAt(sb.length() - 1) != '&') {
				sb.append(sb.indexOf("?") < 0 ? "?" : "&");
			}
			sb.append(entry.getKey()).append("=");
			if (entry.getValue() != null) {
				sb.append(entry.getValue());
			}
		}
		return sb.toString();
	}

	/**
	 * Returns "" rather than "[]" for a null or empty list. Otherwise each map becomes one JSON
	 * object in list order.
	 */
	public static String List2JsonArrStr(ArrayList<HashMap> list) {
		if (list == null || list.size() == 0) {
			return "";
		}
		JSONArray jsonArray = new JSONArray();
		for (HashMap map : list) {		
			jsonArray.put(new JSONObject(map));
		}
		return jsonArray.toString();
	}

	/**
	 * 按关键字出现次数排序Faq列表
	 */
	public static List<Faq> byTimesOrderList(List list){
		
		// The sort runs on a new list, but the Faq items are shared with the input. Their
		// keywordNum is overwritten in place, so the input's objects change too.
		List<Faq> inBeanList_new =new ArrayList<Faq>();
		if (list!=null && list.size()>0) {
			for (int i = 0; i < list.size(); i++) {
				Faq item = (Faq) list.get(i);
				// Scores each FAQ body by how many pieces it splits into around the current search
				// keyword held in FaqListView.text.
				item.setKeywordNum(getShowCount(item.getBody(), FaqListView.text));
				inBeanList_new.add(item);
			}
			
			// Sorts in descending keyword count. Collections.sort is stable, so FAQs with equal
			// counts keep their input order.
			Collections.sort(inBeanList_new, new Comparator<Faq>() {
				@Override
				public int compare(Faq o1, Faq o2) {
					if (o1.getKeywordNum() < o2.getKeywordNum())
						return 1;
					else if(o1.getKeywordNum() == o2.getKeywordNum())
						return 0;
					else{
						return -1;
					}
				}
			});
		}
		return inBeanList_new;
	}
	
	
	/**
	 * 按Order排序Section列表
	 */
	public static List<Section> byOrderNoList(List list){
		
		// Returns an empty list for null or empty input. Otherwise it returns a copy sorted by
		// ascending getOrder(), and ties keep input order because the sort is stable.
		List<Section> inBeanList_new =new ArrayList<Section>();
		if (list!=null && list.size()>0) {
			for (int i = 0; i < list.size(); i++) {
				Section item = (Section) list.get(i);
				inBeanList_new.add(item);
			}
			
			Collections.sort(inBeanList_new, new Comparator<Section>() {
				@Override
				public int compare(Section o1, Section o2) {
					if (o1.getOrder() > o2.getOrder())
						return 1;
					else if(o1.getOrder() == o2.getOrder())
						return 0;
					else{
						return -1;
					}
				}
			});
		}
		return inBeanList_new;
	}
	

	/**
	 * 按匹配字符串分割后的段数，出错时返回-1
	 */
	private static int getShowCount(String str, String subStr) {
		// The keyword is quoted because split takes a regular expression, so it is matched as
		// plain text.
		if (!isEmpty(subStr)) {
			subStr = Pattern.quote(subStr);
		}
		// -1 is returned when split throws, for instance when str is null or subStr is null. As a
		// worked case, body "xAyAz" with keyword "A" splits into ["x","y","z"] and gives 3.
		// Trailing empty pieces are dropped by split, so "aXa" with keyword "a" gives 2.
		int count=-1;
		try {
				String[] string=str.split(subStr);
				count=string.length;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return count;
	}

	/**
	 * 去除list中id相同的item
	 */
	public static List removeDuplicate(List list) {
		 // Removes later items whose FaqId equals an earlier one, in place, so the first
		 // occurrence wins and the caller's list is changed. j runs from the end, so a removal
		 // never shifts an index still to be visited. Ids [1,2,1,3,2] become [1,2,3,2] after i=0
		 // and [1,2,3] after i=1.
		 for ( int i = 0 ; i < list.size() - 1 ; i ++ )  {  
	            for ( int j = list.size() - 1 ; j > i; j--)  {    
	              Faq temp1=(Faq) list.get(i);
	              Faq temp2=(Faq) list.get(j);
	                if  (temp1.getFaqId().equals(temp2.getFaqId()) )  {  
	                    list.remove(j);  
	                }    
	            }    
	        }   
		return list;
	}

	/**
	 * 显示前3条数据
	 */
	public static List showTopThreeInfo(List list) {
		// With more than three items it returns a new list of the first three. Otherwise it
		// returns the same list object that was passed in.
		List<Faq> inBeanList_new = new ArrayList<Faq>();
		int listSize = list.size();
		if (listSize > 3) {
			for (int i = 0; i < 3; i++) {
				Faq inBean = (Faq) list.get(i);
				inBeanList_new.add(inBean);
			}
			return inBeanList_new;
		}
		return list;
	}

	/**
	 * 高亮显示搜索字符
	 */

	public static SpannableString matcherSearchText(String source, String searchKeyWord) {
		if (!isEmpty(searchKeyWord)) {
			// Quoting makes regex characters in the keyword match literally. A null keyword makes
			// Pattern.compile throw, and the catch then returns the text with no spans.
			searchKeyWord = Pattern.quote(searchKeyWord);
		}
		SpannableString spannableString = new SpannableString(source);
		try {
			// Matching ignores case, so "faq" also colours "FAQ". Every non-overlapping match gets
			// its own span in textColor.
			Pattern pattern = Pattern.compile(searchKeyWord, Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(spannableString);
			while (matcher.find()) {
				int start = matcher.start();
				int end = matcher.end();
				spannableString.setSpan(new ForegroundColorSpan(textColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return spannableString;
	}

	public static JSONArray list2JsonArray(ArrayList<ChatMsg> list) {
		try {
			// getNeedList yields nothing unless the input has at least two messages, so one
			// message or none returns null rather than an empty array.
			ArrayList<ChatMsg> list_Need = getNeedList(list);
			if (list_Need == null || list_Need.size() <= 0) {
				return null;
			}
			int listCount = list_Need.size();
			JSONArray jsonArray = new JSONArray();
			for (int i = 0; i < listCount; i++) {
				ChatMsg item = list_Need.get(i);
				if (!isEmpty(item.getQuestion())) {
					// Each message's originalData must be JSON object text. One parse failure
					// throws into the catch and makes the whole call return null. Because
					// getNeedList already kept only messages with a question, index i fills the
					// array without gaps.
					JSONObject jsonObj = new JSONObject(item.getOriginalData());
					jsonArray.put(i, jsonObj);
				} 
			}
			return jsonArray;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static JSONArray list2JsonArrayTags(ArrayList<ChatMsg> list) {
		try {
			// removeDuplicateTag removes items from the caller's list itself, so the passed list
			// loses its repeated tags. A null list throws inside the try and ends in null.
			ArrayList<ChatMsg> list_Need=(ArrayList<ChatMsg>) removeDuplicateTag(list);
			
			if (list_Need == null || list_Need.size() <= 0) {
				return null;
			}
			int listCount = list_Need.size();
			JSONArray jsonArray = new JSONArray();
			for (int i = 0; i < listCount; i++) {
				ChatMsg item = list_Need.get(i);
				if (!isEmpty(item.getTagName())) {
					JSONObject jsonObj = new JSONObject();
					// Each entry has the form {"name": tagName, "id": tagId}. The tagId value is
					// whatever ChatMsg.getTagId() returns.
					jsonObj.put("name", item.getTagName());
					jsonObj.put("id", item.getTagId());
					// Messages with an empty tag name are skipped, so the array has no gaps.
					jsonArray.put(jsonObj);
				} 
			}
			return jsonArray;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 去除list中tagId相同的item
	 */
	private static List removeDuplicateTag(List list) {
		 	// Works like removeDuplicate but compares getTagId() values with ==, keeps the first
		 	// item for each tag and scans j backwards so removals stay safe. An empty list gives a
		 	// bound of -1, and the loop never runs.
		 	for ( int i = 0 ; i < list.size() - 1 ; i ++ )  {  
	            for ( int j = list.size() - 1 ; j > i; j--)  {    
	              ChatMsg temp1=(ChatMsg) list.get(i);
	              ChatMsg temp2=(ChatMsg) list.get(j);
	                if  ((temp1.getTagId())==(temp2.getTagId()) )  {  
	                    list.remove(j);
	                }    
	            }    
	        }   
		return list;
	}
	
	
	
	
	public static JSONArray map2JsonArray(HashMap<String, EvaluationInfo.EvaluationDetail> map) {

		try {
			if (map == null || map.size() <= 0) {
				return null;
			}
			JSONArray jsonArray = new JSONArray();

			// i advances only when an entry is written, so null values are skipped without leaving
			// gaps. Array order follows the HashMap's value iteration, not insertion order.
			int i = 0;
			for (EvaluationInfo.EvaluationDetail item : map.values()) {
				if (item != null) {
					JSONObject jsonObj = new JSONObject();
					jsonObj.put("id", item.getId());
					jsonObj.put("msg", item.getMsg());
					jsonArray.put(i, jsonObj);
					i++;
				}
			}

			return jsonArray;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	

	

	/**
	 * 得到question不为空的消息集合（列表需多于1条）
	 */
	private static ArrayList<ChatMsg> getNeedList(ArrayList<ChatMsg> list) {
		ArrayList<ChatMsg> list_Need = new ArrayList<>();
		// A list of one message is treated like an empty one. Only lists of two or more are
		// filtered, keeping messages whose question is not blank.
		if (list != null && list.size() > 1) {
			int listCount = list.size();
			for (int i = 0; i < listCount; i++) {
				ChatMsg item = list.get(i);
				if (!isEmpty(item.getQuestion())) {
					list_Need.add(item);
				}
			}
		}

		return list_Need;
	}

	/**
	 * 开关返回历史记录是否显示true显示，false不显示
	 */
	public static boolean isShowConversation() {
		// Only the exact string "1" turns history display on. A null flag or any other value hides
		// it.
		if (ElvaServiceController.getInstance().getUserInfo().getShowConversationFlag() != null && ElvaServiceController.getInstance().getUserInfo().getShowConversationFlag().equals("1")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 把逗号分隔的String转为list集合
	 */
	public static ArrayList<String> getStrToList(String imgStr) {
		// Returns null, not an empty list, when the input is blank. split drops trailing empty
		// pieces, so "a,b," gives [a, b], while a string with no comma becomes a one-element list.
		ArrayList<String> picList = null;
		if (!isEmpty(imgStr)) {
			if(imgStr.contains(",")){
				String[] imgArray = imgStr.split(",");
				List<String> filesList = Arrays.asList(imgArray);
				picList = new ArrayList<>(filesList);
			}else{
				picList = new ArrayList<>();
				picList.add(imgStr);
			}
		
		}
		return picList;
	}

	/**
	 * 创建一条对话消息
	 */
	public static ChatMsg getBotChatNewMsg(String name, String headPic, Map<String, String> contentMap, int direction) {
		// Builds a bot or received message. Most fields are set only when their key is in
		// contentMap, and absent keys leave the ChatMsg defaults.
		ChatMsg newMsg = new ChatMsg();

		newMsg.setName(name);

		if (contentMap.containsKey("template")) {
			newMsg.setTemplate(contentMap.get("template"));
		}

		if (contentMap.containsKey("pushFormChat")) {
			String pushFormChat = contentMap.get("pushFormChat");
			if (!isEmpty(pushFormChat)) {
				newMsg.setIsPushFormChat(true);
			} 

		} 

		if (contentMap.containsKey("question")) {

			String question = contentMap.get("question");
			if (!isEmpty(question)) {
				newMsg.setQuestion(question);

			} else {
				newMsg.setQuestion("");
			}

		} else {
			newMsg.setQuestion("");
		}

		if (contentMap.containsKey("replyType")) {

			String replyType = contentMap.get("replyType");
			if (replyType != null && replyType.equals("1")) {
				// A replyType of "1" writes "3" into a static field shared across the app. It
				// stays set for later messages until other code changes it.
				ABLogoutCommentTypeUtil.logoutCommentType_star = "3";

			}

		}

		if (contentMap.containsKey("timeStamp")) {
			// The timestamp also serves as the message id.
			newMsg.setDateStamp(contentMap.get("timeStamp"));
			newMsg.setMsgId(contentMap.get("timeStamp"));
		}

		// headPic must not be null, since equals is called on it. An empty string leaves the
		// picture unset.
		if (!headPic.equals("")) {
			newMsg.setPic(headPic);
		}

		// Only direction 1 reads comment, start, link and action fields. commentStatus and
		// startFlag must be numeric text, or Integer.parseInt throws NumberFormatException.
		if (1 == direction) {
			if (contentMap.containsKey("commentStatus")) {
				newMsg.setCommentStatus(Integer.parseInt(contentMap.get("commentStatus")));
			} else {
				newMsg.setCommentStatus(0);
			}

			if (contentMap.containsKey("startFlag") && contentMap.containsKey("startStr")) {
				newMsg.setStartFlag(Integer.parseInt(contentMap.get("startFlag")));
				newMsg.setStartStr(contentMap.get("startStr"));
			} else {
				newMsg.setStartFlag(0);
			}

			if (contentMap.containsKey("alicekmType")) {
				newMsg.setAlicekmType(contentMap.get("alicekmType"));
			}
			if (contentMap.containsKey("alicekmId")) {
				newMsg.setAlicekmId(contentMap.get("alicekmId"));
			}
			String urlTitle = contentMap.get("urlTitle");
			String urlContent = contentMap.get("urlContent");

			// The first link is set only when both title and content are non-empty. Otherwise
			// urlFlag keeps its default.
			if (urlTitle != null && !urlTitle.equals("") && urlContent != null && !urlContent.equals("")) {
				newMsg.setUrlFlag(1);
				newMsg.setUrlTitle(urlTitle);
				newMsg.setUrlContent(urlContent);

			}

			String url2Title = contentMap.get("url2Title");
			String url2Content = contentMap.get("url2Content");
			String url2Type = contentMap.get("url2Type");
			String url2Id = contentMap.get("url2Id");

			// Unlike the conversation builders, this second link also needs a non-empty url2Type.
			// url2Id may still be null.
			if (url2Title != null && !url2Title.equals("") && url2Content != null && !url2Content.equals("") && url2Type != null && !url2Type.equals("")) {
				newMsg.setUrl2Flag(1);
				newMsg.setUrl2Title(url2Title);
				newMsg.setUrl2Content(url2Content);
				newMsg.setUrl2Id(url2Id);
				newMsg.setUrl2Type(url2Type);
			}

			ChatMainActivity chatActivity = ChatServiceActivity.getChatActivity();
			if (chatActivity != null) {
				// The open chat activity and fragment each receive the action and reply strings,
				// which are null when their keys are missing.
				chatActivity.setActionReplyList(contentMap.get("actionStr"), contentMap.get("replyStr"));
			}

			ChatMainFragment chatFragment = ChatServiceActivity.getChatFragment();
			if (chatFragment != null) {
				chatFragment.setActionReplyList(contentMap.get("actionStr"), contentMap.get("replyStr"));
			}

		}

		if (contentMap.containsKey("actionStr") && contentMap.containsKey("replyStr")) {
			String actionStr = contentMap.get("actionStr");
			String replyStr = contentMap.get("replyStr");
			// When both keys are present their values must be non-null, because equals is called
			// on them. Both must be non-empty to set the action.
			if (!actionStr.equals("") && !replyStr.equals("")) {
				newMsg.setActionFlag(1);
				newMsg.setActionStr(actionStr);
				newMsg.setReplyStr(replyStr);
			}
		}
		
		 if (contentMap.containsKey("tagName") && contentMap.containsKey("tagId")) {
			 String tagName = contentMap.get("tagName");
			 String tagId = contentMap.get("tagId");
				if (!isEmpty(tagName) &&!isEmpty(tagId)) {
					newMsg.setTagName(tagName);
					// tagId must be numeric text; Integer.valueOf throws on anything else, and the
					// exception propagates to the caller.
					newMsg.setTagId(Integer.valueOf(tagId));

				} 

			}
		

		String msg = contentMap.get("msg");
		newMsg.setContents(msg);
		
		if (contentMap.containsKey("imgFlag")) {
			newMsg.setImgFlag(contentMap.get("imgFlag"));
			if(msg != null && msg.startsWith("file://"))
			{
				String upload_finish = ABUploadFileUtil.getUploadUrl(msg);
				if(TextUtils.isEmpty(upload_finish))
				{
					newMsg.setUploading(true);
				}
				else
				{
					newMsg.setLocalFilePath(msg);
				}
			}
		} else {
			if (msg != null && msg.startsWith("https://") &&(msg.endsWith(".mp4")||msg.endsWith(".3gp"))) {
				newMsg.setImgFlag("2");
			} else {
				newMsg.setImgFlag("0");
			}
		}
		
		if (contentMap.containsKey("originalData")) {

			String originalData = contentMap.get("originalData");
			if (!isEmpty(originalData)) {
				newMsg.setOriginalData(originalData);

			} else {
				// A blank originalData clears the question. list2JsonArray skips messages with an
				// empty question, so such a message never reaches that array.
				newMsg.setQuestion("");
			}

		} 
		
		if (contentMap.containsKey("isSimilarMatch")) {

			String isSimilarMatch = contentMap.get("isSimilarMatch");
			if (!isEmpty(isSimilarMatch)) {
				newMsg.setIsSimilarMatch(isSimilarMatch);

			} else {
				newMsg.setIsSimilarMatch("");
			}

		}

		// The direction is stored last, after it has decided which branches ran above.
		newMsg.setDirect(direction);

		return newMsg;

	}

	/**
	 * 创建一条会话消息
	 */
	public static ChatMsg getConversationChatNewMsg(String name, String headPic, Map<String, String> contentMap, int direction) {
		// Builds a conversation message. The picture is stored even when null, a blank name
		// becomes "", and keys for local path, message status and GM name are also read.
		ChatMsg newMsg = new ChatMsg();
		newMsg.setPic(headPic);
		if (!isEmpty(name)) {
			newMsg.setName(name);
		} else {
			newMsg.setName("");
		}
	
		if (contentMap.containsKey("template")) {
			newMsg.setTemplate(contentMap.get("template"));
		}

		if (contentMap.containsKey("localFilePath")) {

			String localFilePath = contentMap.get("localFilePath");
			if (!isEmpty(localFilePath)) {
				newMsg.setLocalFilePath(localFilePath);
			}
		}

		if (contentMap.containsKey("msgStatus")) {

			String msgStatus = contentMap.get("msgStatus");
			if (!isEmpty(msgStatus)) {
				// msgStatus must be numeric text when present and non-blank, or Integer.valueOf
				// throws.
				newMsg.setMsgStatus(Integer.valueOf(msgStatus));
			}
		}

		if (contentMap.containsKey("GMName")) {
			newMsg.setGmName(contentMap.get("GMName"));
		}

		if (contentMap.containsKey("timeStamp")) {
			newMsg.setDateStamp(contentMap.get("timeStamp"));
			newMsg.setMsgId(contentMap.get("timeStamp"));
		}

		if (1 == direction) {
			if (contentMap.containsKey("commentStatus")) {
				newMsg.setCommentStatus(Integer.parseInt(contentMap.get("commentStatus")));
			} else {
				newMsg.setCommentStatus(0);
			}

			if (contentMap.containsKey("startFlag") && contentMap.containsKey("startStr")) {
				newMsg.setStartFlag(Integer.parseInt(contentMap.get("startFlag")));
				newMsg.setStartStr(contentMap.get("startStr"));
			} else {
				newMsg.setStartFlag(0);
			}

			String urlTitle = contentMap.get("urlTitle");
			String urlContent = contentMap.get("urlContent");

			if (urlTitle != null && !urlTitle.equals("") && urlContent != null && !urlContent.equals("")) {
				newMsg.setUrlFlag(1);
				newMsg.setUrlTitle(urlTitle);
				newMsg.setUrlContent(urlContent);

			}

			String url2Title = contentMap.get("url2Title");
			String url2Content = contentMap.get("url2Content");
			String url2Id = contentMap.get("url2Id");

			// This builder needs only title and content for the second link. url2Type is not read
			// here.
			if (url2Title != null && !url2Title.equals("") && url2Content != null && !url2Content.equals("")) {
				newMsg.setUrl2Flag(1);
				newMsg.setUrl2Title(url2Title);
				newMsg.setUrl2Content(url2Content);
				newMsg.setUrl2Id(url2Id);
			}

			ChatMainActivity chatActivity = ChatServiceActivity.getChatActivity();
			if (chatActivity != null) {
				chatActivity.setActionReplyList(contentMap.get("actionStr"), contentMap.get("replyStr"));
			}

			ChatMainFragment chatFragment = ChatServiceActivity.getChatFragment();
			if (chatFragment != null) {
				chatFragment.setActionReplyList(contentMap.get("actionStr"), contentMap.get("replyStr"));
			}

		}

		if (contentMap.containsKey("actionStr") && contentMap.containsKey("replyStr")) {
			String actionStr = contentMap.get("actionStr");
			String replyStr = contentMap.get("replyStr");
			if (!actionStr.equals("") && !replyStr.equals("")) {
				newMsg.setActionFlag(1);
				newMsg.setActionStr(actionStr);
				newMsg.setReplyStr(replyStr);
			}
		}

		String msg = contentMap.get("msg");
		newMsg.setContents(msg);

		if (contentMap.containsKey("imgFlag")) {
			newMsg.setImgFlag(contentMap.get("imgFlag"));
			if(msg != null && msg.startsWith("file://"))
			{
				String upload_finish = ABUploadFileUtil.getUploadUrl(msg);
				if(TextUtils.isEmpty(upload_finish))
				{
					newMsg.setUploading(true);
				}
				else
				{
					newMsg.setLocalFilePath(msg);
				}
			}
		} else {
			if (msg != null && msg.startsWith("https://") &&(msg.endsWith(".mp4")||msg.endsWith(".3gp"))) {
				newMsg.setImgFlag("2");
			} else {
				newMsg.setImgFlag("0");
			}
		}

		newMsg.setDirect(direction);

		return newMsg;

	}

	/**
	 * 创建一条自己发送的会话消息
	 */
	public static ChatMsg getMySelfConversationChatNewMsg(String name, String headPic, Map<String, String> contentMap, int direction, int msgStatus, ABGanTanHaoTimerTask gantanhaoTimerTask) {
		// Builds a message the user sent. The status and timer task come straight from the
		// parameters rather than from contentMap, and the rest follows the same key-by-key steps
		// as getConversationChatNewMsg without the localFilePath and msgStatus keys.
		ChatMsg newMsg = new ChatMsg();

		newMsg.setPic(headPic);

		newMsg.setMsgStatus(msgStatus);

		newMsg.setGantanhaoTimerTask(gantanhaoTimerTask);

		if (!isEmpty(name)) {
			newMsg.setName(name);
		} else {
			newMsg.setName("");
		}

		if (contentMap.containsKey("template")) {
			newMsg.setTemplate(contentMap.get("template"));
		}

		if (contentMap.containsKey("GMName")) {
			newMsg.setGmName(contentMap.get("GMName"));
		}

		if (contentMap.containsKey("timeStamp")) {
			newMsg.setDateStamp(contentMap.get("timeStamp"));
			newMsg.setMsgId(contentMap.get("timeStamp"));
		}

		if (1 == direction) {
			if (contentMap.containsKey("commentStatus")) {
				newMsg.setCommentStatus(Integer.parseInt(contentMap.get("commentStatus")));
			} else {
				newMsg.setCommentStatus(0);
			}

			if (contentMap.containsKey("startFlag") && contentMap.containsKey("startStr")) {
				newMsg.setStartFlag(Integer.parseInt(contentMap.get("startFlag")));
				newMsg.setStartStr(contentMap.get("startStr"));
			} else {
				newMsg.setStartFlag(0);
			}

			String urlTitle = contentMap.get("urlTitle");
			String urlContent = contentMap.get("urlContent");

			if (urlTitle != null && !urlTitle.equals("") && urlContent != null && !urlContent.equals("")) {
				newMsg.setUrlFlag(1);
				newMsg.setUrlTitle(urlTitle);
				newMsg.setUrlContent(urlContent);

			}

			String url2Title = contentMap.get("url2Title");
			String url2Content = contentMap.get("url2Content");
			String url2Id = contentMap.get("url2Id");

			if (url2Title != null && !url2Title.equals("") && url2Content != null && !url2Content.equals("")) {
				newMsg.setUrl2Flag(1);
				newMsg.setUrl2Title(url2Title);
				newMsg.setUrl2Content(url2Content);
				newMsg.setUrl2Id(url2Id);
			}

			ChatMainActivity chatActivity = ChatServiceActivity.getChatActivity();
			if (chatActivity != null) {
				chatActivity.setActionReplyList(contentMap.get("actionStr"), contentMap.get("replyStr"));
			}

			ChatMainFragment chatFragment = ChatServiceActivity.getChatFragment();
			if (chatFragment != null) {
				chatFragment.setActionReplyList(contentMap.get("actionStr"), contentMap.get("replyStr"));
			}

		}

		if (contentMap.containsKey("actionStr") && contentMap.containsKey("replyStr")) {
			String actionStr = contentMap.get("actionStr");
			String replyStr = contentMap.get("replyStr");
			if (!actionStr.equals("") && !replyStr.equals("")) {
				newMsg.setActionFlag(1);
				newMsg.setActionStr(actionStr);
				newMsg.setReplyStr(replyStr);
			}
		}

		String msg = contentMap.get("msg");
		newMsg.setContents(msg);

		if (contentMap.containsKey("imgFlag")) {
			newMsg.setImgFlag(contentMap.get("imgFlag"));
			if(msg != null && msg.startsWith("file://"))
			{
				String upload_finish = ABUploadFileUtil.getUploadUrl(msg);
				if(TextUtils.isEmpty(upload_finish))
				{
					newMsg.setUploading(true);
				}
				else
				{
					newMsg.setLocalFilePath(msg);
				}
			}
		} else {
			if (msg != null && msg.startsWith("https://") &&(msg.endsWith(".mp4")||msg.endsWith(".3gp"))) {
				newMsg.setImgFlag("2");
			} else {
				newMsg.setImgFlag("0");
			}
		}

		newMsg.setDirect(direction);

		return newMsg;

	}

}

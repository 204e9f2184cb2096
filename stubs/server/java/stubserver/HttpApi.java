/*
 * Part of the small replacement of the chat SDK's support backend, written for this project
 * (see StubServer).
 */
package stubserver;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The HTTP side of the stub server: every address the init reply hands out, on one HTTPS port.
 */
final class HttpApi implements HttpHandler {
	private static final String JSON = "application/json; charset=utf-8";
	private static final String HTML = "text/html; charset=utf-8";
	private static final Pattern PART_NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
	private static final Pattern PART_FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

	private final StubServer server;
	private final FaqData data;
	private final File uploads;
	private final AtomicInteger uploadCount = new AtomicInteger();

	HttpApi(StubServer server, FaqData data, File uploads) {
		this.server = server;
		this.data = data;
		this.uploads = uploads;
		uploads.mkdirs();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			byte[] body = exchange.getRequestBody().readAllBytes();
			URI uri = exchange.getRequestURI();
			StubServer.Request request = new StubServer.Request(exchange.getRequestMethod(), uri.getPath(), uri.getRawQuery(),
					new String(body, StandardCharsets.UTF_8));
			server.record(request);
			send(exchange, route(request, exchange.getRequestHeaders().getFirst("Content-Type"), body));
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, new Reply(500, "text/plain; charset=utf-8", e.toString().getBytes(StandardCharsets.UTF_8)));
		} finally {
			exchange.close();
		}
	}

	private Reply route(StubServer.Request request, String contentType, byte[] body) throws Exception {
		String base = server.baseUrl();
		switch (request.path) {
		case "/elva/api/init":
		case "/elva/api/initget":
			return server.takeInitFailure() ? new Reply(200, JSON, new byte[0]) : json(init(request.param("lan")));
		case "/elva/api/faqs":
			return json(data.set("faq", request.param("l"), base));
		case "/elva/api/faqs1":
			return json(data.set("op", request.param("l"), base));
		case "/elva/api/faqs2":
			return json(data.set("form", request.param("l"), base));
		case "/elva/form/GetFaqFileNames":
			return server.takeInitFailure() ? new Reply(200, JSON, new byte[0]) : json(fileNames(new JSONObject(), request.param("lan")));
		case "/elva/api/faqfeedback/like":
			String message = request.param("Message");
			return json(new JSONObject().put("flag", message != null && !message.trim().isEmpty()));
		case "/elva/api/ssiinfo":
			return json(formLink(request.param("formId"), "formid", request.param("playerId"), request.param("language")));
		case "/elva/api/elvaapi":
			return json(formLink(request.param("faqId"), "faqid", request.param("uid"), request.param("language")));
		case "/FileService/api/upload":
		case "/elva/api/uploadapi/video":
			Thread.sleep(server.uploadDelay());
			return json(upload(contentType, body));
		case "/elva/mFAQ/show.aspx":
			return show(request);
		case "/elva/mFAQ/form.aspx":
			return form(request);
		case "/elva/mFAQ/formresult.aspx":
			return page(200, "Form sent", "<p>" + FaqData.escape(request.param("robotresult")) + "</p>");
		case "/api/crmtoken":
			// a push token is kept only with the push platform it belongs to (pushTypeId above 0)
			String token = request.param("token");
			String platform = request.param("pushTypeId");
			return json(new JSONObject().put("flag", token != null && !token.isEmpty() && platform != null && platform.matches("[1-9][0-9]*")));
		case "/elva/api/crmtoken":
			// the host's push token (fcmToken), sent with no platform
			String fcmToken = request.param("fcmToken");
			return json(new JSONObject().put("flag", fcmToken != null && !fcmToken.isEmpty()));
		case "/elva/api/initset":
		case "/elva/api/point":
		case "/elva/api/sdktrack/list":
		case "/elva/api/sdktrack/detail":
		case "/elva/api/sdktrack/chatbot":
		case "/elva/api/sdktrack/network":
			return json(new JSONObject().put("flag", true));
		default:
			return request.path.startsWith("/forum") ? forum(request) : files(request);
		}
	}

	/** The init reply: every address points at this server. */
	private JSONObject init(String language) throws JSONException {
		String base = server.baseUrl();
		JSONObject config = new JSONObject()
				.put("svrip", server.host())
				.put("svrport", String.valueOf(server.mqttPort()))
				.put("topic", MqttBridge.TOPIC)
				.put("faqdata", base + "/elva/api/faqs")
				.put("faqYYdata", base + "/elva/api/faqs1")
				.put("faqdataForm", base + "/elva/api/faqs2")
				.put("upload", base + "/FileService/api/upload")
				.put("show_url", base + "/elva/mFAQ/show.aspx")
				.put("point", base + "/elva/api/point")
				.put("apiDomain", server.hostPort())
				.put("vipChatDomain", server.hostPort())
				.put("forumUrl", base + "/forum")
				.put("forumBestUrl", base + "/forum/home/index/bestlist")
				.put("initPeriod", server.initPeriod())
				.put("isReward", true)
				.put("isSetCrmToken", true)
				.put("networkCheckSetting", "{\"ping\":\"lag\",\"traceroute\":\"disconnect\"}")
				.put("isOpenVideoUpload", true)
				.put("videoUploadSizeLimit", 20 * 1024 * 1024)
				.put("isOpenUploadLogFile", true)
				.put("pushServer", server.host() + ":" + server.mqttPort())
				.put("isOpenPushServer", true);
		return fileNames(config, language);
	}

	/** cdnUrl and the CDN file names the data has for the language (none when switched off). */
	private JSONObject fileNames(JSONObject reply, String language) throws JSONException {
		boolean cdn = server.cdnFiles();
		return reply.put("cdnUrl", server.baseUrl() + "/Elva")
				.put("faqFileName", cdn ? data.fileName("faq", language) : "")
				.put("OperFileName", cdn ? data.fileName("op", language) : "")
				.put("storyAimlFileName", cdn ? data.storyAimlFileName(language) : "")
				.put("faqAimlFileName", "");
	}

	/** {flag, url, title}: the user's own form page for a FAQ or form entry, flag false when there is no such entry. */
	private JSONObject formLink(String id, String idName, String uid, String language) throws JSONException {
		JSONObject entry = data.faq(language, id, "");
		if (entry == null) {
			return new JSONObject().put("flag", false).put("url", "");
		}
		return new JSONObject().put("flag", true).put("title", entry.optString("question")).put("url", server.baseUrl()
				+ "/elva/mFAQ/form.aspx?" + idName + "=" + encode(id) + "&uid=" + encode(uid) + "&l=" + encode(language));
	}

	/**
	 * Stores the "file" part of a multipart upload and answers its address on this server
	 * (GET /files/&lt;name&gt;); without a file part, an empty url and a msg.
	 */
	private JSONObject upload(String contentType, byte[] body) throws IOException, JSONException {
		Map<String, String> parts = multipart(contentType, body);
		String file = parts.get("file");
		if (file == null) {
			return new JSONObject().put("url", "").put("msg", "no file part");
		}
		String name = uploadCount.incrementAndGet() + "_" + parts.getOrDefault("file.filename", "upload").replaceAll("[^A-Za-z0-9._-]", "_");
		Files.write(new File(uploads, name).toPath(), file.getBytes(StandardCharsets.ISO_8859_1));
		return new JSONObject().put("url", server.baseUrl() + "/files/" + name);
	}

	/** name -> value (bytes as ISO-8859-1 text); a part's file name under "&lt;name&gt;.filename". */
	private static Map<String, String> multipart(String contentType, byte[] body) {
		Map<String, String> parts = new HashMap<>();
		int at = contentType == null ? -1 : contentType.indexOf("boundary=");
		if (at < 0) {
			return parts;
		}
		String boundary = "--" + contentType.substring(at + 9).split(";")[0].replace("\"", "").trim();
		for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
			int headEnd = part.indexOf("\r\n\r\n");
			Matcher name = PART_NAME.matcher(headEnd < 0 ? "" : part.substring(0, headEnd));
			if (!name.find()) {
				continue;
			}
			String value = part.substring(headEnd + 4);
			parts.put(name.group(1), value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
			Matcher fileName = PART_FILE_NAME.matcher(part.substring(0, headEnd));
			if (fileName.find()) {
				parts.put(name.group(1) + ".filename", fileName.group(1));
			}
		}
		return parts;
	}

	/**
	 * show.aspx: type 3 (or a faqid) the FAQ article, a sectionid that section's sub-sections and
	 * articles, type 1 the list of sections. Unknown languages get the English data.
	 */
	private Reply show(StubServer.Request request) throws JSONException {
		String language = data.language(request.param("l")) != null ? request.param("l") : "en";
		String faqId = request.param("faqid");
		String sectionId = request.param("sectionid");
		String link = "show.aspx?l=" + encode(language) + "&amp;appid=" + encode(request.param("appid"));
		if ("3".equals(request.param("type")) || faqId != null) {
			JSONObject faq = data.faq(language, faqId, server.baseUrl());
			if (faq == null) {
				return page(404, "FAQ not found", "<p>There is no FAQ " + FaqData.escape(faqId) + ".</p>");
			}
			return page(200, faq.optString("question"), faq.optString("content") + "\n<p>FAQ " + FaqData.escape(faqId) + "</p>");
		}
		StringBuilder body = new StringBuilder("<ul>\n");
		String title = "FAQ";
		JSONArray sections = data.set("faq", language, "").optJSONArray("faqlist");
		JSONArray faqs = null;
		if (sectionId != null) {
			JSONObject section = data.section(language, sectionId);
			if (section == null) {
				return page(404, "Section not found", "<p>There is no section " + FaqData.escape(sectionId) + ".</p>");
			}
			title = section.optString("title");
			sections = section.optJSONArray("sections");
			faqs = section.optJSONArray("faqs");
		}
		for (int i = 0; sections != null && i < sections.length(); i++) {
			JSONObject section = sections.getJSONObject(i);
			body.append("<li><a href=\"").append(link).append("&amp;type=2&amp;sectionid=").append(encode(section.optString("sectionId")))
					.append("\">").append(FaqData.escape(section.optString("title"))).append("</a></li>\n");
		}
		for (int i = 0; faqs != null && i < faqs.length(); i++) {
			JSONObject faq = faqs.getJSONObject(i);
			if (faq.optInt("isValid") == 1) {
				body.append("<li><a href=\"").append(link).append("&amp;type=3&amp;faqid=").append(encode(faq.optString("kmContentId")))
						.append("\">").append(FaqData.escape(faq.optString("question"))).append("</a></li>\n");
			}
		}
		return page(200, title, body.append("</ul>").toString());
	}

	/**
	 * A form page (formid or faqid). Sending it opens formresult.aspx?source=garrimex&amp;robotresult=..., the
	 * address the SDK's web views take the result from (robotresult last, as they read to the end).
	 */
	private Reply form(StubServer.Request request) throws JSONException {
		String id = request.param("formid") != null ? request.param("formid") : request.param("faqid");
		JSONObject entry = data.faq(request.param("l"), id, server.baseUrl());
		String title = entry != null ? entry.optString("question") : "Form";
		return page(200, title, (entry != null ? entry.optString("content") : "")
				+ "\n<p>Form " + FaqData.escape(id) + " for user " + FaqData.escape(request.param("uid")) + "</p>"
				+ "\n<form action=\"formresult.aspx\" method=\"get\">"
				+ "\n<input type=\"hidden\" name=\"source\" value=\"garrimex\">"
				+ "\n<p><textarea name=\"robotresult\" rows=\"4\" cols=\"30\"></textarea></p>"
				+ "\n<p><button type=\"submit\">Send</button></p>\n</form>");
	}

	/** The forum page (the Q&amp;A list, or its best list) with the parameters it was opened with. */
	private Reply forum(StubServer.Request request) {
		StringBuilder body = new StringBuilder("<ul>\n");
		for (String pair : request.query == null ? new String[0] : request.query.split("&")) {
			String[] nameValue = pair.split("=", 2);
			body.append("<li>").append(FaqData.escape(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8))).append(": ")
					.append(FaqData.escape(nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : ""))
					.append("</li>\n");
		}
		return page(200, request.path.contains("bestlist") ? "Q&A community: best answers" : "Q&A community", body.append("</ul>").toString());
	}

	/**
	 * The CDN files (/Elva/FAQ|OPerMode|AIML/&lt;appId&gt;/&lt;file&gt;, /Elva/img/&lt;file&gt;) and the
	 * uploaded files (/files/&lt;name&gt;).
	 */
	private Reply files(StubServer.Request request) throws IOException {
		String[] parts = request.path.split("/");
		if (parts.length == 5 && parts[1].equals("Elva") && parts[2].matches("FAQ|OPerMode|AIML")) {
			boolean aiml = parts[2].equals("AIML");
			String text = data.text(aiml ? "aiml" : "faq", parts[4], server.baseUrl(), parts[3]);
			if (text != null) {
				return new Reply(200, aiml ? "text/xml; charset=utf-8" : JSON, text.getBytes(StandardCharsets.UTF_8));
			}
		}
		byte[] bytes = null;
		if (parts.length == 4 && parts[1].equals("Elva") && parts[2].equals("img")) {
			bytes = data.bytes("img", parts[3]);
		} else if (parts.length == 3 && parts[1].equals("files") && parts[2].matches("[A-Za-z0-9][A-Za-z0-9._-]*")) {
			File file = new File(uploads, parts[2]);
			bytes = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
		}
		if (bytes != null) {
			return new Reply(200, mediaType(parts[parts.length - 1]), bytes);
		}
		return page(404, "Not found", "<p>" + FaqData.escape(request.path) + "</p>");
	}

	private static String mediaType(String name) {
		String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		switch (extension) {
		case "png":
		case "gif":
		case "bmp":
			return "image/" + extension;
		case "jpg":
		case "jpeg":
			return "image/jpeg";
		case "mp4":
			return "video/mp4";
		case "3gp":
			return "video/3gpp";
		case "txt":
		case "log":
			return "text/plain; charset=utf-8";
		default:
			return "application/octet-stream";
		}
	}

	private static String encode(String value) {
		return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	private static Reply json(JSONObject json) {
		return new Reply(200, JSON, json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private Reply page(int status, String title, String body) {
		return new Reply(status, HTML, data.page(title, body).getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, Reply reply) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", reply.type);
		exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply.body);
		}
	}

	private static final class Reply {
		final int status;
		final String type;
		final byte[] body;

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}
}

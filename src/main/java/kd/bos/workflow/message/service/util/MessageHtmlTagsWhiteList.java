/*
 * Holds a fixed map of allowed HTML tags and their attributes, filled once when the class loads.
 * Callers only ever get a copy, so nothing they change reaches the shared map.
 */
package kd.bos.workflow.message.service.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Tags allowed in a message's HTML, each with its allowed attributes (comma-separated; style is always allowed).
 */
public class MessageHtmlTagsWhiteList {

	/**
	 * Keys are lower-case tag names; values are attribute names joined by commas without spaces,
	 * and an empty string allows no listed attribute.
	 */
	private static final Map<String, String> WHITELIST = new HashMap<>();

	static {
		WHITELIST.put("a", "href,target,title");
		WHITELIST.put("b", "");
		WHITELIST.put("blockquote", "");
		WHITELIST.put("br", "");
		WHITELIST.put("code", "");
		WHITELIST.put("div", "align,title");
		WHITELIST.put("em", "");
		WHITELIST.put("font", "color,size,face");
		WHITELIST.put("h1", "align");
		WHITELIST.put("h2", "align");
		WHITELIST.put("h3", "align");
		WHITELIST.put("h4", "align");
		WHITELIST.put("h5", "align");
		WHITELIST.put("h6", "align");
		WHITELIST.put("hr", "");
		WHITELIST.put("i", "");
		WHITELIST.put("img", "src,alt,title,width,height");
		WHITELIST.put("li", "");
		WHITELIST.put("ol", "");
		WHITELIST.put("p", "align");
		WHITELIST.put("pre", "");
		WHITELIST.put("s", "");
		WHITELIST.put("span", "title");
		WHITELIST.put("strong", "");
		WHITELIST.put("sub", "");
		WHITELIST.put("sup", "");
		WHITELIST.put("table", "border,cellpadding,cellspacing,width,align");
		WHITELIST.put("tbody", "");
		WHITELIST.put("td", "colspan,rowspan,width,height,align,valign");
		WHITELIST.put("tfoot", "");
		WHITELIST.put("th", "colspan,rowspan,width,height,align,valign");
		WHITELIST.put("thead", "");
		WHITELIST.put("tr", "align,valign");
		WHITELIST.put("u", "");
		WHITELIST.put("ul", "");
	}

	/**
	 * A new HashMap on each call; keys and values are immutable strings, so the copy cannot change
	 * the shared map.
	 */
	public static Map<String, String> getWhitelist() {
		return new HashMap<>(WHITELIST);
	}
}

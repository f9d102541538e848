/*
 * Splits a request's raw header text into a trimmed name-to-value map, shared through one
 * instance.
 */
package br.com.zenmeren.http.integrador.v2.util;

import java.util.HashMap;
import java.util.Map;

import org.simpleframework.http.Request;
import org.thymeleaf.util.StringUtils;

public class RequestUtil {

	private static final RequestUtil INSTANCE = new RequestUtil();
	
	private RequestUtil() {
		
	}
	
	public static RequestUtil getInstance() {
		return INSTANCE;
	}
	
	/**
	 * The lookup is case-sensitive and returns null when the name is absent.
	 */
	public String getHeader(Request request, String nameHeader) {
		return this.getHeaders(request).get(nameHeader);
	}
	
	public Map<String, String> getHeaders(Request request) {
		String headerRaw = request.getHeader().toString();
		String separator = this.getSeparator(headerRaw);
		Map<String, String> headers = new HashMap<>();
		String[] split = headerRaw.split(separator);
		// the first line is the request line, not a header
		for(int i = 1; i < split.length; i++) {
			// Limit 2 keeps colons inside values, so "Host: a:80" gives "Host" and "a:80"; lines
			// without a colon are skipped, and a repeated name keeps its last value.
			String[] nameAndValue = split[i].split(":", 2);
			if (nameAndValue.length == 2) {
				headers.put(StringUtils.trim(nameAndValue[0]), StringUtils.trim(nameAndValue[1]));
			}
		}
		return headers;
	}
	
	/**
	 * CRLF is checked first so such text isn't split on bare LF; text without any line break
	 * defaults to CRLF.
	 */
	private String getSeparator(String headerRaw) {
		if (headerRaw.contains("\r\n"))
			return "\r\n";
		if (headerRaw.contains("\n"))
			return "\n";
		if (headerRaw.contains("\r"))
			return "\r";
		return "\r\n";
	}
	
}

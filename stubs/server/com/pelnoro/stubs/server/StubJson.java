/*
 * Stand-in code: a tiny JSON reader and writer for MVServerStub, the local replacement of the
 * app's own backend (org.json is part of Android only). Objects read as LinkedHashMap, arrays as
 * ArrayList, numbers as Long (integral) or Double, plus String, Boolean and null.
 */
package com.pelnoro.stubs.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class StubJson {

	private final String text;
	private int pos;

	private StubJson(String text) {
		this.text = text;
	}

	static Object parse(String text) {
		StubJson reader = new StubJson(text);
		Object value = reader.readValue();
		reader.skipSpace();
		if (reader.pos != text.length())
			throw reader.error("trailing text");
		return value;
	}

	private IllegalArgumentException error(String message) {
		return new IllegalArgumentException("JSON " + message + " at offset " + pos);
	}

	private void skipSpace() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
			pos++;
	}

	private Object readValue() {
		skipSpace();
		if (pos >= text.length())
			throw error("unexpected end");
		char c = text.charAt(pos);
		switch (c) {
			case '{':
				return readObject();
			case '[':
				return readArray();
			case '"':
				return readString();
			default:
				if (text.startsWith("true", pos)) {
					pos += 4;
					return Boolean.TRUE;
				}
				if (text.startsWith("false", pos)) {
					pos += 5;
					return Boolean.FALSE;
				}
				if (text.startsWith("null", pos)) {
					pos += 4;
					return null;
				}
				return readNumber();
		}
	}

	private Map<String, Object> readObject() {
		Map<String, Object> result = new LinkedHashMap<>();
		pos++;
		skipSpace();
		if (text.charAt(pos) == '}') {
			pos++;
			return result;
		}
		while (true) {
			skipSpace();
			if (text.charAt(pos) != '"')
				throw error("key expected");
			String key = readString();
			skipSpace();
			if (text.charAt(pos++) != ':')
				throw error("':' expected");
			result.put(key, readValue());
			skipSpace();
			char c = text.charAt(pos++);
			if (c == '}')
				return result;
			if (c != ',')
				throw error("',' or '}' expected");
		}
	}

	private List<Object> readArray() {
		List<Object> result = new ArrayList<>();
		pos++;
		skipSpace();
		if (text.charAt(pos) == ']') {
			pos++;
			return result;
		}
		while (true) {
			result.add(readValue());
			skipSpace();
			char c = text.charAt(pos++);
			if (c == ']')
				return result;
			if (c != ',')
				throw error("',' or ']' expected");
		}
	}

	private String readString() {
		StringBuilder sb = new StringBuilder();
		pos++;
		while (true) {
			if (pos >= text.length())
				throw error("unterminated string");
			char c = text.charAt(pos++);
			if (c == '"')
				return sb.toString();
			if (c != '\\') {
				sb.append(c);
				continue;
			}
			char e = text.charAt(pos++);
			switch (e) {
				case 'n': sb.append('\n'); break;
				case 't': sb.append('\t'); break;
				case 'r': sb.append('\r'); break;
				case 'b': sb.append('\b'); break;
				case 'f': sb.append('\f'); break;
				case 'u':
					sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
					pos += 4;
					break;
				// An escape not listed above yields the escaped character itself, so \x gives x
				// here, where JSON allows no such escape.
				default: sb.append(e);
			}
		}
	}

	/**
	 * Any run of the characters + - digits . e E is taken as a number, so forms the JSON grammar
	 * rejects, such as +5 or 012, still parse here through Long.valueOf or Double.valueOf; a run
	 * with '.', 'e' or 'E' becomes a Double, any other a Long.
	 */
	private Object readNumber() {
		int start = pos;
		while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0)
			pos++;
		String number = text.substring(start, pos);
		if (number.isEmpty())
			throw error("value expected");
		if (number.contains(".") || number.contains("e") || number.contains("E"))
			return Double.valueOf(number);
		return Long.valueOf(number);
	}

	static String write(Object value) {
		StringBuilder sb = new StringBuilder();
		write(sb, value);
		return sb.toString();
	}

	private static void write(StringBuilder sb, Object value) {
		if (value == null) {
			sb.append("null");
		} else if (value instanceof String) {
			writeString(sb, (String) value);
		} else if (value instanceof Number || value instanceof Boolean) {
			sb.append(value);
		} else if (value instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				if (!first)
					sb.append(',');
				first = false;
				writeString(sb, String.valueOf(entry.getKey()));
				sb.append(':');
				write(sb, entry.getValue());
			}
			sb.append('}');
		} else if (value instanceof Collection) {
			sb.append('[');
			boolean first = true;
			for (Object element : (Collection<?>) value) {
				if (!first)
					sb.append(',');
				first = false;
				write(sb, element);
			}
			sb.append(']');
		} else {
			writeString(sb, String.valueOf(value));
		}
	}

	/** '<', '>' and '&' are escaped too, so the text can sit inside an HTML script block. */
	private static void writeString(StringBuilder sb, String s) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '"': sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default:
					if (c < 0x20 || c == '<' || c == '>' || c == '&')
						sb.append(String.format("\\u%04x", (int) c));
					else
						sb.append(c);
			}
		}
		sb.append('"');
	}
}

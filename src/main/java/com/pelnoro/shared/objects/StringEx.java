/*
 * Static string helpers for emptiness, quoting, prefix and suffix handling, null-tolerant
 * comparison, simple input checks, URL parameters, hex-encoded hashes, random strings and file
 * extensions. Most helpers return null or empty input unchanged or map it to a fixed result
 * instead of throwing, through isEmpty, which defers to StringUtils. The hashing helpers share
 * toHexString and return "" whenever hashing fails.
 */
package com.pelnoro.shared.objects;

import android.net.Uri;
import android.text.Editable;
import android.util.Log;

import com.google.common.base.Predicate;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Random;

import org.apache.commons.lang3.StringUtils;

public class StringEx {
	public final static String TAG = "StringEx";

	public static final String UTF8_BOM = "\uFEFF";

	public static final String UTF8_ENCODING = "UTF-8";

	public static boolean isEmpty(String value) {
		return StringUtils.isEmpty(value);
	}

	/**
	 * Null or empty gives "". At most one leading and one trailing quote are removed, so "\"a\""
	 * becomes "a", and a lone "\"" becomes "" because trimSuffix leaves the empty remainder alone.
	 */
	public static String deQuote(String value) {
		if (value == null || value.isEmpty()) {
			return "";
		}
		value = trimPrefix(value, "\"");
		value = trimSuffix(value, "\"");
		return value;
	}

	public static String quote(String value) {
		return "\"" + value + "\"";
	}

	/**
	 * Null or empty values are returned as they are, so the prefix is never added to an empty
	 * string.
	 */
	public static String addPrefix(String value, String prefix) {
		if (isEmpty(value)) {
			return value;
		}
		if (value.startsWith(prefix)) {
			return value;
		}
		return prefix + value;
	}

	/**
	 * A length larger than the string is clamped, so getSuffix("abc", 5) gives "abc" and
	 * getSuffix("abc", 2) gives "bc".
	 */
	public static String getSuffix(String value, int length) {
		if (!isEmpty(value)) {
			length = Math.min(length, value.length());
			value = value.substring(value.length() - length);
		}
		return value;
	}

	public static boolean hasPrefix(String value, String prefix) {
		if (isEmpty(value)) {
			return false;
		}
		return value.startsWith(prefix);
	}

	public static boolean hasSuffix(String value, String suffix) {
		if (isEmpty(value)) {
			return false;
		}
		return value.endsWith(suffix);
	}

	/**
	 * One trailing occurrence is removed: trimSuffix("file.txt", ".txt") gives "file".
	 */
	public static String trimSuffix(String value, String suffix) {
		if (!isEmpty(value) && value.endsWith(suffix)) {
			return value.substring(0, value.length() - suffix.length());
		}
		return value;
	}

	public static String trimPrefix(String value, String prefix) {
		if (!isEmpty(value) && value.startsWith(prefix)) {
			return value.substring(prefix.length());
		}
		return value;
	}

	/**
	 * Nulls sort before any non-null string, and two nulls compare equal.
	 */
	public static int compareIgnoreCase(String lhs, String rhs) {
		if (lhs == null && rhs == null) {
			return 0;
		}
		if (lhs == null) {
			return -1;
		}
		if (rhs == null) {
			return 1;
		}
		return lhs.compareToIgnoreCase(rhs);
	}

	public static boolean isValidPushKey(String value) {
		return !isEmpty(value);
	}

	/**
	 * The string is encoded with the platform default charset, unlike hash(), which uses UTF-8. An
	 * empty value still yields the digest of zero bytes. Each byte becomes two lowercase hex
	 * digits, and a single-digit value gets a leading "0".
	 */
	public static String getMD5(String value) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			if (!isEmpty(value)) {
				digest.update(value.getBytes());
			}
			byte messageDigest[] = digest.digest();
			StringBuilder hexString = new StringBuilder();
			for (byte aMessageDigest : messageDigest) {
				String h = Integer.toHexString(0xFF & aMessageDigest);
				if (h.length() == 1) {
					hexString.append("0");
				}
				hexString.append(h);
			}
			return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Only checks that "@" appears and is neither the first nor the last character, so "a@b"
	 * passes.
	 */
	public static boolean isValidEmail(String value) {
		if (StringUtils.isEmpty(value)) {
			return false;
		}
		if (!value.contains("@")) {
			return false;
		}
		if (value.startsWith("@")) {
			return false;
		}
		if (value.endsWith("@")) {
			return false;
		}
		return true;
	}

	/**
	 * Returns true as soon as any single character is a digit: "ab1" is true, and "" is false.
	 */
	public static boolean isValidPelnoRoActivationCode(String value) {
		String numbers = "0123456789";
		for (int i = 0; i < value.length(); i++) {
			String num = value.substring(i, i + 1);
			if (numbers.contains(num)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Accepts only '+', space, '-' and digits, so "+1 555-0100" passes and "555.0100" fails.
	 */
	public static boolean isValidPhone(String value) {
		if (StringUtils.isEmpty(value)) {
			return false;
		}
		String allowedCharacters = "+ -0123456789";
		for (int i = 0; i < value.length(); i++) {
			String character = value.substring(i, i + 1);
			if (!allowedCharacters.contains(character)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * String.valueOf turns a null Editable into the text "null" before the comparison.
	 */
	public static boolean equals(Editable lhs, Editable rhs) {
		return equals(String.valueOf(lhs), String.valueOf(rhs));
	}

	public static boolean equals(String lhs, String rhs) {
		return ObjectEx.equals(lhs, rhs);
	}

	public static String getUrlWithParam(String url, String param, String value) {
		return String.format("%s%s%s%s=%s", url, url.substring(url.indexOf("//") + 2).contains("/") ? "" : "/", url.contains("?") ? "&" : "?", Uri.encode(param), Uri.encode(value));
	}

	public static String insertString(String where, String what, String beforeWhat) {
		return insertString(where, what, beforeWhat, true);
	}

	/**
	 * Inserts at the first match of beforeWhat, or just after it when before is false:
	 * ("abc","X","b") gives "aXbc", or "abXc" when before is false. With no match, or empty where,
	 * the input is returned unchanged.
	 */
	public static String insertString(String where, String what, String beforeWhat, boolean before) {
		if (!StringUtils.isEmpty(where)) {
			int index = where.indexOf(beforeWhat);
			if (index != -1) {
				if (!before) {
					index += beforeWhat.length();
				}
				where = where.substring(0, index) + what + where.substring(index);
			}
		}
		return where;
	}

	public static String hashSHA512(final String text) {
		return StringEx.hash(text, "SHA-512");
	}

	public static String hashMD5(final String text) {
		return StringEx.hash(text, "MD5");
	}

	/**
	 * Text is encoded as UTF-8 and the digest is returned as lowercase hex. A null text throws
	 * NullPointerException inside the try, so it is logged and gives "", as an unknown algorithm
	 * does.
	 */
	public static String hash(final String text, final String alg) {
			try {
				final MessageDigest digest = MessageDigest.getInstance(alg);
				digest.update(text.getBytes(UTF8_ENCODING));
				return StringEx.toHexString(digest.digest(), true);
			} catch (UnsupportedEncodingException ex) {
				android.util.Log.e(TAG, "UnsupportedEncodingException " + UTF8_ENCODING);
				return "";
			} catch (NoSuchAlgorithmException ex) {
				android.util.Log.e(TAG, "NoSuchAlgorithmException when generating " + alg + " hash");
				return "";
			} catch (NullPointerException ex) {
				android.util.Log.e(TAG, "An error occured when generating " + alg + " hash");
				return "";
			}
	}

	/**
	 * For each byte, the high nibble is converted and then the low nibble; the do-while runs
	 * exactly twice, as j goes from 0 to 1. For example, 0x3C gives '3', then 12 - 10 + 'a' = 'c'.
	 * The mask after >>> discards the sign extension of negative bytes.
	 */
	public static String toHexString(final byte[] ba, boolean lower) {
		final StringBuilder sb = new StringBuilder();
		final char char_a = lower ? 'a' : 'A';
		for (byte b : ba) {
			int i = (b >>> 4) & 0xf;
			int j = 0;
			do {
				if (i >= 0x0 && i <= 0x9) {
					i += '0';
				} else {
					i -= 10;
					i += char_a;
				}
				sb.append((char) i);
				i = b & 0xf;
			} while (j++ < 1);
		}
		return sb.toString();
	}

	/**
	 * Each iteration appends three characters (uppercase letter, digit, lowercase letter), so
	 * length 2 yields six characters such as "K3pA9z".
	 */
	public static String generateRandomString(int length) {
		Random rand = new Random();
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < length; i++) {
			int r = rand.nextInt(26) + 'A';
			s.append((char)r);
			char d = (char) ('0' + rand.nextInt(10));
			s.append(d);
			s.append((char) ('a' + rand.nextInt(26)));
		}
		return s.toString();
	}

	/**
	 * True when CollectionsEx.search returns a non-null element that starts with value.
	 */
	public static boolean containsAnyPrefix(Collection<String> values, final String value) {
		String result = CollectionsEx.search(values, new Predicate<String>() {
			@Override
			public boolean apply(String current) {
				return current.startsWith(value);
			}
		});
		return result != null;
	}

	/**
	 * The reverse test: true when value itself starts with some element of the collection.
	 */
	public static boolean containsAnyPrefixes(Collection<String> values, final String value) {
		String result = CollectionsEx.search(values, new Predicate<String>() {
			@Override
			public boolean apply(String current) {
				return value.startsWith(current);
			}
		});
		return result != null;
	}

	/**
	 * Because getExtension splits at the first dot, "/d/a.tar.gz" becomes "/d/a".
	 */
	public static String getAbsolutePathWithoutExtension(File file) {
		String value = file.getAbsolutePath();
		String extension = getExtension(file);
		if (!isEmpty(extension)) {
			value = StringEx.trimSuffix(value, "." + extension);
		}
		return value;
	}

	/**
	 * Takes everything after the first dot, so "a.tar.gz" gives "tar.gz". A name with no dot gives
	 * null, and ".rc" gives "rc".
	 */
	public static String getExtension(File file) {
		String filename = file.getName();
		String extension = null;
		int index = filename.indexOf(".");
		if (index > -1) {
			extension = filename.substring(index + 1);
		}
		return extension;
	}

}

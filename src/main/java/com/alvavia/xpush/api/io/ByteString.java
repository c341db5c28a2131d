/*
 * Holds text as a byte array plus a charset name and offers String-like operations (prefix tests,
 * splitting, substrings, ASCII case folding, integer parsing) that work directly on the bytes.
 * Decoding to String is lazy: toString first checks a per-instance cached string, then a static
 * cache shared by all instances and keyed by getHashCode() plus the charset, and only then
 * decodes. The byte comparisons all go through private array helpers, and the ignore-case variants
 * first pass both sides through getLowCasedBytes. The locks sLock and hLock serialize filling the
 * two lazy caches.
 */
package com.alvavia.xpush.api.io;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 바이트 배열로 문자열을 보관하는 String 대체 클래스.
 * 대부분 String 클래스의 인터페이스와 동일.
 * 차이점: String 생성자 중 getByte()를 사용하는 생성자를 getBytes(String charsetName) 형태로 전환
 *
 */
public class ByteString {
	/**
	 * Guards cachedString and the shared-cache lookup in toString(String).
	 */
	private Object sLock = new Object();
	/**
	 * Guards the lazy building of cachedHashCode in getHashCode.
	 */
	private Object hLock = new Object(); 
	
	/**
	 * Starts as an empty array, so a null argument to any constructor leaves a zero-length,
	 * non-null value.
	 */
	private byte[] bytes = new byte[0];
	private static String defaultCharsetName = "utf-8";
	private String charsetName = defaultCharsetName;
	
    // 캐시. 버퍼 내부의 값이 바뀔 때마다 지워줘야 한다.
	private String cachedString = null;
	private String cachedHashCode = null;
	
	/**
	 * Static, so a decoded string is reused by every instance whose bytes and charset produce the
	 * same key.
	 */
	private static com.alvavia.xpush.api.io.TimeLimitedCache<String, String> stringCache
    = new com.alvavia.xpush.api.io.TimeLimitedCache<String, String>();

	public ByteString() {}
	
	public ByteString(String string) {	
		this(string, defaultCharsetName);
	}
	
	/**
	 * If the charset is unsupported, the exception is swallowed and the instance keeps its empty
	 * bytes and the default charset.
	 */
	public ByteString(String string, String charsetName) {
		if (string == null)
			return;
		
		try {
			this.bytes = string.getBytes(charsetName);
			this.charsetName = charsetName;
		} catch (UnsupportedEncodingException e) {}
	}
	
	public ByteString(byte[] data) {
		this(data, defaultCharsetName);
	}
	
	public ByteString(byte[] data, String charsetName) {
		if (data == null)
			return;
		
		// The caller's array is stored as is, not copied; getBytes, by contrast, hands out copies.
		this.bytes = data;
		try {
			setCharsetName(charsetName);
		} catch (UnsupportedEncodingException e) {}
	}
	
	/**
	 * Accepts a name only if the platform can encode with it, which is checked by encoding a
	 * sample string; a null name or the current name returns early with no change.
	 */
	public void setCharsetName(String charsetName) throws UnsupportedEncodingException {
		if (this.charsetName.equals(charsetName)) 
			return;
		if (charsetName == null)
			return;
		
		try {
			"TEST_STRING".getBytes(charsetName);
		} catch (UnsupportedEncodingException e) {
			throw e;
		}
		
		this.charsetName = charsetName;
	} 
	
	/**
	 * Returns a fresh copy, so callers cannot alter the stored bytes behind the cached string and
	 * key.
	 */
	public byte[] getBytes() {
		byte[] result = new byte[bytes.length];
		System.arraycopy(bytes, 0, result, 0, bytes.length);;
		
		return result;
	}
	
	public String toString() {
		return toString(this.charsetName);
	}
	
	public String toString(String targetCharsetName) {
		synchronized (sLock) {
			if (cachedString != null)
				return cachedString;
			
			// 바이트 내용과 문자셋으로 공용 캐시의 키를 만든다.
			String hashCode = getHashCode() + ":" +targetCharsetName;
			cachedString = stringCache.get(hashCode);
			
			if (cachedString != null)
				return cachedString;
			
			if (bytes == null)
				return null;
			
			try {
				cachedString = new String(bytes, targetCharsetName);
			} catch (UnsupportedEncodingException e) {
				// An unsupported charset yields null and caches nothing.
				return null;
			}
			
			// Storing the result here lets another instance with equal bytes and charset skip
			// decoding.
			stringCache.put(hashCode, cachedString);
			return cachedString;
		}
	}
	
	/**
	 * Requires isInt, otherwise it throws NumberFormatException. A '-' anywhere makes the result
	 * negative. Each digit after '.' is added as digit/10^k and the compound assignment casts back
	 * to int, which drops it, so "12.5" gives 12 and "-7" gives -7. Very long digit strings wrap
	 * around in int arithmetic.
	 */
	public int toInt() {
		if (isInt() == false)
			throw new NumberFormatException();
		
		int result = 0;
		int isFloating = 0;
		int sign = 1;
		
		for (int i = 0; i < bytes.length; i++) {
			if (bytes[i] == '-') {
				sign = -1;
			} else if (bytes[i] == '.') {
				isFloating = 1;
			} else if (isFloating != 0) {
				result += (bytes[i] - '0') / Math.pow(10, isFloating);
				isFloating++;
			} else {
				result = result * 10 + (bytes[i] - '0');
			}
		}
		
		return result * sign;
	}
	
	public int length() {
		if (this.bytes == null)
			return 0;
		
		return this.bytes.length;
	}
	
	/**
	 * An index at or past the end returns 0 instead of throwing; a negative index still throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public byte getByte(int i) {
		if (this.bytes == null)
			return 0;
		if (i >= this.bytes.length)
			return 0;
		
		return this.bytes[i];
	}
	
	/**
	 * Folds only ASCII 'A' to 'Z' by adding the distance from 'A' to 'a'. Every other byte,
	 * including bytes of multi-byte characters, is copied unchanged, so "AbZ" becomes "abz".
	 */
	public byte[] getLowCasedBytes() {
		if (bytes == null)
			return null;
		
		byte[] result = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			if (bytes[i] < 'A' || bytes[i] > 'Z')
				result[i] = bytes[i];
			else
				result[i] = (byte) (bytes[i] + 'a' - 'A'); 
		}
		
		return result;
	}
	
	/**
	 * obj must be non-null, since its bytes are read before any check.
	 */
	public boolean equalsIgnoreCase(ByteString obj) {
		byte[] testBytes = obj.getLowCasedBytes();
		
		return this.equals(this.getLowCasedBytes(), testBytes);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ByteString) {
			return equals((ByteString) obj);
		} else {
			return false;
		}
	}
	
	public boolean equals(ByteString obj) {
		if (obj == null)
			return false;
		
		byte[] testBytes = obj.getBytes();
		
		return this.equals(this.bytes, testBytes);
 	}
	
	/**
	 * Two null arrays count as equal and one null array never matches; otherwise the lengths and
	 * every byte must match.
	 */
	private boolean equals(byte[] testBytes, byte[] wanted) {
		if (testBytes == null) {
			if (wanted == null) {
				return true;
			}
			
			return false;
		}
		
		if (wanted == null)
			return false;
		
		if (wanted.length != testBytes.length)
			return false;
		
		for (int i = 0; i < wanted.length; i++) {
			if (testBytes[i] != wanted[i])
				return false;
		}
		
		return true;
	}
	
	public boolean startsWithIgnoreCase(ByteString preFix) {
		if (preFix == null)
			return false;
		
		return startsWith(getLowCasedBytes(), preFix.getLowCasedBytes());
	}
	
	public boolean startsWith(ByteString preFix) {
		if (preFix == null)
			return false;
		
		return startsWith(this.bytes, preFix.getBytes());
	}

	/**
	 * A prefix equal to the whole array matches, and an empty prefix matches any non-null array.
	 */
	private boolean startsWith(byte[] testBytes, byte[] wanted) {
		if (testBytes == null) {
			if (wanted == null)
				return true;
			
			return false;
		}
		
		if (wanted == null)
			return false;
		
		if (wanted.length > testBytes.length)
			return false;
		
		for (int i = 0; i < wanted.length; i++) {
			if (testBytes[i] != wanted[i])
				return false;
		}
		
		return true;
	}
	
	/**
	 * Adjacent separators and a leading or trailing separator produce empty segments, and the
	 * trailing remainder is always added, so "a,,b" split on "," yields "a", "", "b", and "a,"
	 * yields "a", "". The separator is encoded with the platform default charset, not this
	 * instance's charset.
	 */
	public ByteString[] split(String splitStr) {
		if (splitStr == null || splitStr.equals("")) {
			return new ByteString[] {new ByteString(this.getBytes())};
		}
		
		byte[] separator = splitStr.getBytes();
		
		List<ByteString> result = new ArrayList<ByteString>();
		
		int startIndex = 0;
		int endIndex = 0;
		int results = 0;
		int lengthOfTotal = 0;

		int idx = 0;
		// The loop ends when findNextMatch returns -1; each match moves startIndex past the
		// separator, so matches never overlap.
		while (idx >= 0) {
			idx = findNextMatch(this.bytes, startIndex, separator);
			endIndex = idx - 1;
			
			if (idx >= 0) {
				lengthOfTotal = endIndex - startIndex + 1;
				byte[] seg = new byte[lengthOfTotal];
				for (int i = 0; i < seg.length; i++) {
					seg[i] = this.bytes[startIndex + i];
				}
				
				result.add(new ByteString(seg));
				results++;
				startIndex = idx + separator.length;
			}
		}
		
		// startIndex never passes the array length here, so this branch always runs and adds the
		// remainder.
		lengthOfTotal = this.bytes.length - startIndex;
		if (lengthOfTotal >= 0) {
			byte[] seg = new byte[lengthOfTotal];
			for (int i = 0; i < seg.length; i++) {
				seg[i] = this.bytes[startIndex + i];
			}
			
			result.add(new ByteString(seg));
			results++;
		}
		
		ByteString[] r = new ByteString[results];
		for (int i = 0; i < result.size(); i++) {
			r[i] = result.get(i);
		}
		
		return r;
	}
	
	/**
	 * Brute-force scan that returns the first index at or after startIndex where all separator
	 * bytes match, or -1. The upper bound keeps cursor + i inside the array; for example, in "a,b"
	 * the separator "," searched from 0 returns 1.
	 */
	private int findNextMatch(byte[] bytes, int startIndex, byte[] separator) {
		int cursor = startIndex;
		for (; cursor < bytes.length - separator.length + 1; cursor++) {
			for (int i = 0; i < separator.length; i++) {
				if (bytes[cursor + i] != separator[i])
					break;
				
				if (i == separator.length - 1)
					return cursor;
			}
		}

		return -1;
	}
	
	/**
	 * Accepts only digits, '-' and '.', in any order and count; an empty array is rejected.
	 */
	public boolean isInt() {
		if (bytes == null)
			return false;
		if (bytes.length == 0)
			return false;
		
		for (int i = 0; i < bytes.length; i++) {
			if (bytes[i] == '-')
				continue;
			if (bytes[i] == '.')
				continue;
			if (bytes[i] < '0' || bytes[i] > '9')
				return false;
		}
		
		return true;
	}
	
	/**
	 * 실제로는 사용되면 안 되는 파라미터로 쓰여서 Warning을 냅니다.
	 */
	@Deprecated
	public boolean equals(String obj) {
		new Exception("ByteString.equals(String) used. don't use it").printStackTrace();
		return false;
	}

	/**
	 * Builds a content key by appending each byte's signed decimal value as text and then keeps it
	 * for later calls. Equal byte arrays therefore give equal keys for the shared decoding cache.
	 */
	public String getHashCode() {
		synchronized (hLock) {
			if (this.cachedHashCode != null)
				return this.cachedHashCode;
			if (this.bytes == null) {
				this.cachedHashCode = "null";
				return this.cachedHashCode;
			}
			
			for (int i = 0; i < this.bytes.length; i++) {
				this.cachedHashCode += this.bytes[i] + "";
			}
	
			return this.cachedHashCode;
		}
	}
	
	/**
	 * A len running past the end is clamped: with length 5, start 3 and len 4, two bytes are
	 * copied. A negative start, or a start past the end, throws.
	 */
	public ByteString substring(int start, int len) {
		if (start + len > bytes.length)
			len = bytes.length - start;
		
		byte[] data = new byte[len];
		
		for (int i = 0; i < len; i++) {
			data[i] = bytes[start + i];
		}
		
		return new ByteString(data);
	}
	
	/**
	 * from start substring.
	 */
	public ByteString substring(int len) {
		return substring(0, len);
	}

	/**
	 * bytes의 내용이 바뀌었을 경우 cache를 초기화 해주어야 한다.
	 */
	private void clearCache() {
		this.cachedString = null;
		this.cachedHashCode = null;
	}

	/**
	 * Copies the bytes and carries over both caches and the charset, so the clone needs no
	 * re-decoding.
	 */
	public ByteString getClone() {
		byte[] newBytes = new byte[this.bytes.length];
		System.arraycopy(this.bytes, 0, newBytes, 0, this.bytes.length);
		
		ByteString instance = new ByteString(newBytes);
		instance.cachedHashCode = this.cachedHashCode;
		instance.cachedString = this.cachedString;
		instance.charsetName = this.charsetName;
		
		return instance;
	}
	
    @Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(bytes);
		result = prime * result + ((cachedHashCode == null) ? 0 : cachedHashCode.hashCode());
		result = prime * result + ((cachedString == null) ? 0 : cachedString.hashCode());
		result = prime * result + ((charsetName == null) ? 0 : charsetName.hashCode());
		result = prime * result + ((hLock == null) ? 0 : hLock.hashCode());
		result = prime * result + ((sLock == null) ? 0 : sLock.hashCode());
		return result;
	}

}

/*
 * Two ways to shorten a string toward a byte budget measured in the default charset.
 */
package com.alvavia.xpush.service.notification.util;

public class StringCutter {
	public String simpleCut(String str, int byteSize) {
		if (str.getBytes().length < byteSize) {
			return str;
		}
		// Decoding the first byteSize bytes can split a multibyte character, so the last char is
		// dropped unless it lies between 'A' and 'z'; with UTF-8, "가나" and 4 bytes give "가".
		String cutted = new String(str.getBytes(), 0, byteSize);
		char lst = cutted.charAt(cutted.length() - 1);

		if ('A' <= lst && lst <= 'z') {
			return cutted;
		}
		return cutted.substring(0, cutted.length() - 1);
	}

	public String cut(String str, int byteSize) {
		// shortage counts bytes beyond one per char; for divisors 4, 3 and 2 the loop trims
		// ceil(shortage/divisor) chars and keeps the candidate nearest byteSize, falling back to
		// str.
		int shortage = str.getBytes().length - str.length();
		int sub = shortage;

		String ret = str;
		for (int divisor = 4; divisor > 1; divisor--) {
			int req = getSubtrahend(shortage, divisor);

			String cutted = str.substring(0, str.length() - req);
			int approaching = Math.abs(byteSize - cutted.getBytes().length);
			System.out.println("difference: " + approaching);
			if (approaching < sub) {
				sub = approaching;
				ret = cutted;
			}
			System.out.printf("Cutted:[%-10s] Bytes:[%2d] String Length[%2d]\n", cutted, cutted.getBytes().length,
					cutted.length());
		}

		return ret;
	}

	private int getSubtrahend(int shortage, int divisor) {
		int sub = shortage / divisor;
		int rem = shortage % divisor;

		if (rem > 0) {
			sub++;
		}

		return sub;
	}
}

/*
 * Computes MD5 digests of a string's UTF-8 bytes or of a file's contents and returns them through
 * Code.hex_encode, or an empty string when any step throws.
 */
package com.torrenex.sdk.crypt;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

public class Md5 {

	public static String encrypt(String source) {
		String result = "";

		byte[] out;
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.reset();
			md5.update(source.getBytes("UTF-8"));
			out = md5.digest();
		} catch (Exception e) {
			out = null;
		}

		if (null != out) {
			result = Code.hex_encode(out);
		}
		return result;
	}

	public static String encryptFile(File source) {
		String result = "";

		byte[] out;
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.reset();
			FileInputStream in = new FileInputStream(source);
			byte[] buffer = new byte[1024];
			int len;
			// The file is read in 1024-byte chunks, so large files are hashed without being loaded
			// whole; the loop ends when read returns -1 at end of stream.
			while ((len = in.read(buffer)) > 0) {
				md5.update(buffer, 0, len);
			}
			in.close();
			out = md5.digest();
		} catch (Exception e) {
			out = null;
		}

		if (null != out) {
			result = Code.hex_encode(out);
		}
		return result;
	}

}

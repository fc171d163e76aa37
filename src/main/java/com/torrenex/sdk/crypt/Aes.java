package com.torrenex.sdk.crypt;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Aes {

	private IvParameterSpec iv = null;
	private SecretKey key = null;

	public Aes(String key, String iv) {
		this.iv = new IvParameterSpec(iv.getBytes());
		this.key = new SecretKeySpec(key.getBytes(), "AES");
	}

	public String encrypt(String data) {
		String result = null;

		int length = data.getBytes(java.nio.charset.StandardCharsets.UTF_8).length % 16;
		if (length > 0) {
			StringBuilder sb = new StringBuilder(data);
			for (int i = length; i < 16; i++) {
				sb.append('\0');
			}
			data = sb.toString();
		}

		try {
			byte[] in = data.getBytes("UTF-8");
			byte[] out = doFinal(Cipher.ENCRYPT_MODE, in);

			if (out != null) {
				result = Code.hex_encode(out);
			}
		} catch (Exception e) {
		}

		return result;
	}

	public String decrypt(String data) {
		String result = null;

		try {
			byte[] in = Code.hex_decode(data);
			byte[] out = doFinal(Cipher.DECRYPT_MODE, in);

			if (out != null) {
				result = new String(out, "UTF-8").replaceAll("\\u0000+$", "");
			}
		} catch (Exception e) {
		}

		return result;
	}

	private byte[] doFinal(int mode, byte[] data) throws Exception {
		byte[] result = null;

		if (key != null && iv != null) {
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			cipher.init(mode, key, iv);
			result = cipher.doFinal(data);
		}

		return result;
	}

}

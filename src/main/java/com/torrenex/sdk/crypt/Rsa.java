/*
 * Encrypts strings with an RSA public key and decrypts them with a private key, using PKCS#1 v1.5
 * padding, with ciphertext carried as Base64 through Code.base64_encode and base64_decode. Keys
 * are held as Base64 text, given directly or read from PEM streams, and are parsed on first use
 * and then cached in the key fields. The public text must be X.509 encoded and the private text
 * PKCS#8. Failures give null rather than an exception.
 */
package com.torrenex.sdk.crypt;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class Rsa {

	private PublicKey publicKey = null;
	private PrivateKey privateKey = null;
	private String strPubKey = null;
	private String strPriKey = null;

	public Rsa(String publicKey, String privateKey) {
		strPubKey = publicKey;
		strPriKey = privateKey;
	}

	/**
	 * If the first stream throws, the private key text is never read and stays null, so decrypt
	 * later returns null.
	 */
	public Rsa(InputStream publicKey, InputStream privateKey) {
		try {
			strPubKey = readPem(publicKey);
			strPriKey = readPem(privateKey);
		} catch (Exception e) {
		}
	}

	public String encrypt(String data) {
		String result = null;
		PublicKey key = getPublicKey();

		// A missing or unparsable public key skips encryption and returns null.
		if (key != null) {
			try {
				byte[] in = data.getBytes("UTF-8");
				byte[] out = doFinal(Cipher.ENCRYPT_MODE, key, in);

				if (out != null) {
					result = Code.base64_encode(out);
				}
			} catch (Exception e) {
			}
		}

		return result;
	}

	public String decrypt(String data) {
		String result = null;
		PrivateKey key = getPrivateKey();

		if (key != null) {
			try {
				byte[] in = Code.base64_decode(data);
				byte[] out = doFinal(Cipher.DECRYPT_MODE, key, in);

				if (out != null) {
					result = new String(out, "UTF-8");
				}
			} catch (Exception e) {
			}
		}

		return result;
	}

	/**
	 * The key is parsed once and cached; if parsing fails the field stays null, so the next call
	 * parses again.
	 */
	private PublicKey getPublicKey() {
		if (publicKey != null) {
			return publicKey;
		}

		if (strPubKey == null) {
			return null;
		}

		try {
			byte[] buf = Base64.decode(strPubKey, Base64.DEFAULT);
			X509EncodedKeySpec keySpec = new X509EncodedKeySpec(buf);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			publicKey = keyFactory.generatePublic(keySpec);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return publicKey;
	}

	private PrivateKey getPrivateKey() {
		if (privateKey != null) {
			return privateKey;
		}

		if (strPriKey == null) {
			return null;
		}

		try {
			byte[] buf = Base64.decode(strPriKey, Base64.DEFAULT);
			PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(buf);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			privateKey = keyFactory.generatePrivate(keySpec);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return privateKey;
	}

	private byte[] doFinal(int mode, Key key, byte[] data) throws Exception {
		// PKCS1 padding limits one plaintext to the key size in bytes minus 11; longer input makes
		// doFinal throw, which encrypt turns into null.
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(mode, key);
		return cipher.doFinal(data);
	}

	/**
	 * Drops each line starting with a dash, which removes the BEGIN and END armour lines, and
	 * joins the Base64 body lines with newlines, which Android Base64 decoding skips.
	 */
	private String readPem(InputStream in) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		StringBuilder sb = new StringBuilder();

		String line;
		while ((line = reader.readLine()) != null) {
			if (!line.startsWith("-")) {
				sb.append(line).append('\n');
			}
		}

		return sb.toString();
	}

}

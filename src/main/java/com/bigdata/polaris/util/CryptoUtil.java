package com.bigdata.polaris.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Rule files are DES-encrypted streams; job output values are AES-encrypted strings in Base64.
 * Only the key is kept, so instances travel to the executors; a Cipher is made per call.
 */
public class CryptoUtil implements Serializable {
	private static final long serialVersionUID = 4417260394851L;
	private byte[] key;

	// A 128-bit AES key derived from key and salt with PBKDF2WithHmacSHA1, 1000 iterations.
	public CryptoUtil(String key, String salt) throws Exception {
		PBEKeySpec spec = new PBEKeySpec(key.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), 1000, 128);
		this.key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
	}

	// The key's bytes are the DES key, so it must be 8 characters.
	public static InputStream streamDecrypt(InputStream in, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "DES"));
		return new CipherInputStream(in, cipher);
	}

	private byte[] crypt(int mode, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "AES"));
		return cipher.doFinal(data);
	}

	private String encrypt(byte[] data) throws Exception {
		return Base64.getEncoder().encodeToString(crypt(Cipher.ENCRYPT_MODE, data));
	}

	public String stringEncrypt(String input) throws Exception {
		return encrypt(input.getBytes(StandardCharsets.UTF_8));
	}

	public String stringDecrypt(String input) throws Exception {
		return new String(crypt(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(input)), StandardCharsets.UTF_8);
	}

	// Gzips the UTF-8 bytes, then encrypts them as stringEncrypt does.
	public String stringCompressEncrypt(String input) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(bytes);
		gzip.write(input.getBytes(StandardCharsets.UTF_8));
		gzip.close();
		return encrypt(bytes.toByteArray());
	}
}

/*
 * Decrypts one file with a cipher transformation chosen by the caller and a key built into the
 * code. The result is streamed in 4096-byte chunks into a sibling file named with a ".dec" suffix,
 * and that file is returned.
 */
package com.calletro.ocvpnaio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;

public class FileDecryptor {
	private String transformation;
	private File file;

	public FileDecryptor(String transform, String path) {
		this.transformation = transform;
		this.file = new File(path);
	}

	public File decrypt() throws Exception {
		FileInputStream fileInStream = new FileInputStream(this.file);
		// The field is replaced before returning, so a second call would read the ".dec" output
		// and write a ".dec.dec" file.
		this.file = new File(this.file.getAbsolutePath() + ".dec");
		FileOutputStream fileOutStream = new FileOutputStream(this.file);
		
		byte[] keyData = new StringBuilder("KEY_PLACEHOLDER").append("").toString().getBytes();
		// The key is tagged RC4, so the transformation passed to the constructor must accept an
		// RC4 key.
		SecretKeySpec secretKey = new SecretKeySpec(keyData, "RC4");
		Cipher cipher = Cipher.getInstance(this.transformation);
		cipher.init(Cipher.DECRYPT_MODE, secretKey);
		CipherInputStream cipherInStream = new CipherInputStream(fileInStream, cipher);
		byte[] buffer = new byte[4096];
		while (true) {
			int byteCount = cipherInStream.read(buffer);
			if (byteCount == -1) {
				break;
			} else {
				fileOutStream.write(buffer, 0, byteCount);
			}
		}
		cipherInStream.close();
		fileOutStream.flush();
		fileOutStream.close();
		return this.file;
	}
}

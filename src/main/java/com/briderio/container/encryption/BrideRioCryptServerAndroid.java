/*
 * Encrypts and decrypts text with password-based PBEWithMD5AndDES at 20 iterations, passing
 * ciphertext around as Base64 through the Base64 class. The cipher, key and parameter spec are
 * static, so the constructor and setpass on any instance set them for all instances, and setpass
 * must run before encrypt or decrypt. The file helpers read bytes from disk or from app assets and
 * hand them to encrypt or decrypt, and main runs the same steps as a command-line tool over
 * input.txt and output.txt.
 */
package com.briderio.container.encryption;

import android.content.Context;

import com.briderio.container.general.L;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class BrideRioCryptServerAndroid {
	private static SecretKey pbeKey;
	private static PBEKeySpec pbeKeySpec;
	private static SecretKeyFactory keyFac;
	private static PBEParameterSpec pbeParamSpec;
	private static Cipher pbeCipher;

	/**
	 * The constructor reads this salt and the count when it builds the shared parameter spec.
	 */
	byte[] salt = new byte[] { (byte) 0x00, (byte) 0x00, (byte) 0x00,
			(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00 };
	/**
	 * Holds the last doFinal result: ciphertext after encrypt, plaintext bytes after decrypt.
	 */
	byte[] ciphertext = new byte[0];
	int count = 20;
	Context context;

	public BrideRioCryptServerAndroid(Context context) {
		this.context = context;
		try {
			pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
			pbeParamSpec = new PBEParameterSpec(salt, count);
		} catch (Exception e) {
			System.out.println(e);
		}

	}

	public void setpass(String pass) {
		pbeKeySpec = new PBEKeySpec(pass.toCharArray());
		try {
			keyFac = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
		} catch (NoSuchAlgorithmException e) {
			System.out.println(e);
		}

		try {

			pbeKey = keyFac.generateSecret(pbeKeySpec);

		} catch (InvalidKeySpecException e) {
			System.out.println(e);
		}

	}

	public String encrypt(byte[] bytes) throws Exception {
		try {
			// Init runs on every call to switch the cipher's mode and pick up the current static
			// key; an init failure is only printed, whereas a doFinal failure below is rethrown.
			pbeCipher.init(Cipher.ENCRYPT_MODE, pbeKey, pbeParamSpec);
		} catch (Exception e) {
			System.out.println(e);
		}

		try {
			ciphertext = pbeCipher.doFinal(bytes);
		} catch (Exception e) {
			System.out.println(e);
			throw e;
		}
		return Base64.encode(ciphertext);

	}

	public String decrypt(String string) throws Exception {
		try {
			pbeCipher.init(Cipher.DECRYPT_MODE, pbeKey, pbeParamSpec);
		} catch (Exception e) {
			System.out.println(e);
		}

		try {
			ciphertext = pbeCipher.doFinal(Base64.decode(string));
		} catch (Exception e) {
			System.out.println(e);
			throw e;
		}
		return new String(ciphertext, "UTF-8");
	}

	public static byte[] read(File file) throws IOException {
		// The buffer is sized from file.length() and filled by one read call; an empty file gives
		// an empty array.
		byte[] buffer = new byte[(int) file.length()];
		InputStream ios = null;
		try {
			ios = new FileInputStream(file);
			if (ios.read(buffer) == -1) {
				throw new IOException(
						"EOF reached while trying to read the whole file");
			}
		} finally {
			try {
				if (ios != null)
					ios.close();
			} catch (IOException e) {
			}
		}

		return buffer;
	}

	public String decryptFile(String file) {
		try {
			String string;
			// Asset paths are opened through the Context: "/android_asset//a/b.txt" becomes
			// "/android_asset/a/b.txt", then "a/b.txt".
			if (file.startsWith("/android_asset/")) {
				InputStream in_s;
				StringBuilder buf = new StringBuilder();
				L.d(this,context.getAssets().toString());
				in_s = context.getAssets().open(
						file.replace("//", "/").replaceFirst("/android_asset/",
								""));

				BufferedReader in = new BufferedReader(
						new InputStreamReader(in_s));
				String str;

				// Lines are joined without separators, so Base64 text split over several lines is
				// decoded as one block.
				while ((str = in.readLine()) != null) {
					buf.append(str);
				}

				in.close();
				string = buf.toString();
			} else {
				string = new String(read(new File(file)), "UTF8");
			}
			return decrypt(string);
		} catch (Exception e) {
			return "";
		}

	}

	public String encryptFile(String file) {
		try {
			return encrypt(read(new File(file)));
		} catch (Exception e) {
			return "";
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 1 && args.length != 2) {
			System.out
					.println("Usage: java BrideRioCryptServerAndroid <password> [1 for decrypt]");
			return;
		}
		byte[] bytes = read(new File("input.txt"));
		String pass = args[0];
		boolean decrypt = false;
		if (args.length == 2 && args[1].equals("1")) {
			decrypt = true;
		}
		Writer writer = null;
		// A null Context is enough here because encrypt and decrypt never use it.
		BrideRioCryptServerAndroid crypt = new BrideRioCryptServerAndroid(null);
		crypt.setpass(pass);
		String text;
		if (decrypt) {
			text = crypt.decrypt(new String(bytes, "utf-8"));
		} else {
			text = crypt.encrypt(bytes);
		}
		try {
			writer = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream("output.txt"), "utf-8"));
			writer.write(text);
		} catch (IOException ex) {
			throw ex;
		} finally {
			try {
				writer.close();
			} catch (Exception ex) {
			}
		}
	}
}

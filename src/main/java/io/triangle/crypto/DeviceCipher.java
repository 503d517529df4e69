/*
 * Encrypts and decrypts strings with password-based PBEWithMD5AndDES, salted with the device's
 * Settings.Secure ANDROID_ID, so reading text back needs both the same password and the same
 * ANDROID_ID. encrypt turns UTF-8 bytes into unwrapped Base64 text, and decrypt reverses both
 * steps. Each call rebuilds the key factory, key and cipher from the stored Application and
 * password, so an instance keeps no state between calls. Every checked crypto or encoding failure
 * is rethrown as TriangleRuntimeException with the original exception as its cause.
 */
package io.triangle.crypto;

import android.app.Application;
import android.provider.Settings;
import android.util.Base64;

import io.triangle.TriangleRuntimeException;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public final class DeviceCipher {

	/**
	 * Used to reach the content resolver that supplies ANDROID_ID on every call.
	 */
	private Application application;
	/**
	 * Source of every derived key; it must be non-null, since both encrypt and decrypt call
	 * toCharArray on it.
	 */
	private String password;
	
	public DeviceCipher(Application application, String password) {
		this.application = application;
		this.password = password;
	}
	
	/**
	 * Returns null for null input; otherwise returns the Base64 text of the ciphertext, with no
	 * line breaks because of NO_WRAP.
	 */
	public String encrypt(String str) {
		if(str == null) return null;
		
		String result = null;
		try {

			byte[] decoded = str != null ? str.getBytes("utf-8") : new byte[0];
	        
	        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
			SecretKey key = factory.generateSecret(new PBEKeySpec(password.toCharArray()));
	
	        Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
	        // The salt is the UTF-8 bytes of ANDROID_ID and the iteration count is 20; decrypt
	        // builds the identical pair, and any difference in either makes the derived key
	        // differ.
	        cipher.init(Cipher.ENCRYPT_MODE, key, new PBEParameterSpec(Settings.Secure.getString(application.getContentResolver(),
                    Settings.Secure.ANDROID_ID).getBytes("utf-8"), 20));
	        byte[] encrypted = cipher.doFinal(decoded);

	        // Base64 so the result can be stored as text
	        result = new String(Base64.encode(encrypted, Base64.NO_WRAP),"utf-8");
	        
		} catch( NoSuchAlgorithmException nsae ) {
			throw new TriangleRuntimeException("The encryption algorithm is not supported on your device.", nsae);
		} catch( NoSuchPaddingException nspe ) {
			throw new TriangleRuntimeException("The encryption algorithm with the requested padding is not supported on your device.", nspe);
		} catch( InvalidAlgorithmParameterException iape ) {
			throw new TriangleRuntimeException("The encryption algorithm parameters are not supported on your device.", iape);
		} catch( UnsupportedEncodingException uee ) {
			throw new TriangleRuntimeException("The string encoding is not supported on your device.", uee);
		} catch( IllegalBlockSizeException ibse ) {
			throw new TriangleRuntimeException("Encryption block size is not supported on your device.", ibse);
		} catch( BadPaddingException bpe ) {
			throw new TriangleRuntimeException("Invalid padding detected for input string.", bpe);
		} catch( InvalidKeyException ike ) {
			throw new TriangleRuntimeException("Invalid key detected for encryption algorithm.", ike);
		} catch( InvalidKeySpecException ikse ) {
			throw new TriangleRuntimeException("Invalid key specified for the encryption algorithm.", ikse);
		}
		return result;
	}
	
	/**
	 * Reverses encrypt: it Base64-decodes the text, decrypts it with the same password and
	 * ANDROID_ID salt, and reads the plaintext bytes as UTF-8; null input returns null.
	 */
	public String decrypt(String str) {
		if(str == null) return null;

		String result = null;
		try {

			// DEFAULT decoding also reads the NO_WRAP output of encrypt; malformed Base64 makes
			// Base64.decode throw IllegalArgumentException, which none of the catch clauses below
			// handle.
			byte[] encrypted = str != null ? Base64.decode(str, Base64.DEFAULT) : new byte[0];

			SecretKeyFactory factory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
			SecretKey key = factory.generateSecret(new PBEKeySpec(password.toCharArray()));
	
	        Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
	        cipher.init(Cipher.DECRYPT_MODE, key, new PBEParameterSpec(Settings.Secure.getString(application.getContentResolver(),
                    Settings.Secure.ANDROID_ID).getBytes("utf-8"), 20));
			// A wrong password or a different ANDROID_ID usually surfaces here as
			// BadPaddingException, reported below as an invalid-padding error rather than a key
			// error.
			result = new String(cipher.doFinal(encrypted),"utf-8");
			        
		} catch( NoSuchAlgorithmException nsae ) {
			throw new TriangleRuntimeException("The encryption algorithm is not supported on your device.", nsae);
		} catch( NoSuchPaddingException nspe ) {
			throw new TriangleRuntimeException("The encryption algorithm with the requested padding is not supported on your device.", nspe);
		} catch( InvalidAlgorithmParameterException iape ) {
			throw new TriangleRuntimeException("The encryption algorithm parameters are not supported on your device.", iape);
		} catch( UnsupportedEncodingException uee ) {
			throw new TriangleRuntimeException("The string encoding is not supported on your device.", uee);
		} catch( IllegalBlockSizeException ibse ) {
			throw new TriangleRuntimeException("Encryption block size is not supported on your device.", ibse);
		} catch( BadPaddingException bpe ) {
			throw new TriangleRuntimeException("Invalid padding detected for input string.", bpe);
		} catch( InvalidKeyException ike ) {
			throw new TriangleRuntimeException("Invalid key detected for encryption algorithm.", ike);
		} catch( InvalidKeySpecException ikse ) {
			throw new TriangleRuntimeException("Invalid key specified for the encryption algorithm.", ikse);
		}
		return result;		
	}
}

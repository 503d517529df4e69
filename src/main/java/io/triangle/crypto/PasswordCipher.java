/*
 * Encrypts and decrypts strings with the PBEWithMD5AndDES password-based cipher and carries the
 * ciphertext as Base64 text. Both methods derive the key from the stored password and salt it with
 * this device's Settings.Secure ANDROID_ID bytes at 20 iterations, so text encrypted here only
 * decrypts with the same password and the same ANDROID_ID value. Every checked crypto or encoding
 * exception is rethrown as TriangleRuntimeException with the cause attached, so callers only see
 * unchecked failures. A null argument returns null in both directions.
 */
package io.triangle.crypto;

import android.app.Application;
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

public class PasswordCipher {

    /**
     * Held only to reach the content resolver when the salt is looked up on each call.
     */
    private Application application;
    /**
     * Converted to a char array on every call; a null password makes both methods fail with
     * NullPointerException at toCharArray.
     */
    private String password;

    public PasswordCipher(final Application application, final String password) {
        this.application = application;
        this.password = password;
    }

    /**
     * The result is single-line Base64 of the ciphertext, which decrypt accepts as input.
     */
    public String encrypt(final String toEncrypt) {
        if (toEncrypt == null)
            return null;

        try {
            byte[] input = toEncrypt != null ? toEncrypt.getBytes("utf-8") : new byte[0];

            // Create the password
            SecretKeyFactory keyFact = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
            // Only the password goes into the key spec; the salt and iteration count are given to
            // the cipher at init instead.
            SecretKey key = keyFact.generateSecret(new PBEKeySpec(password.toCharArray()));

            Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
            // Salt is the ANDROID_ID string as UTF-8 bytes with 20 iterations; decrypt must use
            // the identical salt and count, or the derived key differs and decryption fails.
            cipher.init(Cipher.ENCRYPT_MODE, key, new PBEParameterSpec(
                    android.provider.Settings.Secure.getString(this.application.getContentResolver(),
                            android.provider.Settings.Secure.ANDROID_ID).getBytes("utf-8"), 20));

            byte[] finalBuff = cipher.doFinal(input);
            // NO_WRAP keeps the output on one line so it can be stored as a single string value;
            // decrypt's DEFAULT mode also reads unwrapped input.
            byte[] base64 = Base64.encode(finalBuff, Base64.NO_WRAP);

            return new String(base64, "utf-8");

        } catch (NoSuchAlgorithmException e) {
            throw new TriangleRuntimeException("The encryption algorithm is not supported on your device.", e);
        } catch (NoSuchPaddingException e) {
            throw new TriangleRuntimeException("The encryption algorithm with the requested padding is not supported on your device.", e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new TriangleRuntimeException("The encryption algorithm parameters are not supported on your device.", e);
        } catch (UnsupportedEncodingException e) {
            throw new TriangleRuntimeException("The string encoding is not supported on your device.", e);
        } catch (IllegalBlockSizeException e) {
            throw new TriangleRuntimeException("Encryption block size is not supported on your device.", e);
        } catch (BadPaddingException e) {
            throw new TriangleRuntimeException("Invalid padding detected for input string.", e);
        } catch (InvalidKeyException e) {
            throw new TriangleRuntimeException("Invalid key detected for encryption algorithm.", e);
        } catch (InvalidKeySpecException e) {
            throw new TriangleRuntimeException("Invalid key specified for the encryption algorithm.", e);
        }
    }

    /**
     * Reverses encrypt: Base64 text in, original UTF-8 string out.
     */
    public String decrypt(final String toDecrypt) {
        if (toDecrypt == null)
            return null;

        try {
            // Malformed Base64 raises IllegalArgumentException from Base64.decode, which is
            // unchecked and so escapes unwrapped.
            byte[] input = toDecrypt != null ? Base64.decode(toDecrypt, Base64.DEFAULT) : new byte[0];

            // Create the password
            SecretKeyFactory keyFact = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
            SecretKey key = keyFact.generateSecret(new PBEKeySpec(password.toCharArray()));

            Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
            // Must mirror the salt and iteration count used in encrypt exactly.
            cipher.init(Cipher.DECRYPT_MODE, key, new PBEParameterSpec(
                    android.provider.Settings.Secure.getString(this.application.getContentResolver(),
                            android.provider.Settings.Secure.ANDROID_ID).getBytes("utf-8"), 20));

            // A wrong password or text produced on another device usually surfaces here as
            // BadPaddingException and is rethrown below.
            byte[] finalBuff = cipher.doFinal(input);

            // Decoded as UTF-8, matching how encrypt turned the plaintext into bytes.
            return new String(finalBuff, "utf-8");

        } catch (NoSuchAlgorithmException e) {
            throw new TriangleRuntimeException("The encryption algorithm is not supported on your device.", e);
        } catch (NoSuchPaddingException e) {
            throw new TriangleRuntimeException("The encryption algorithm with the requested padding is not supported on your device.", e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new TriangleRuntimeException("The encryption algorithm parameters are not supported on your device.", e);
        } catch (UnsupportedEncodingException e) {
            throw new TriangleRuntimeException("The string encoding is not supported on your device.", e);
        } catch (IllegalBlockSizeException e) {
            throw new TriangleRuntimeException("Encryption block size is not supported on your device.", e);
        } catch (BadPaddingException e) {
            throw new TriangleRuntimeException("Invalid padding detected for input string.", e);
        } catch (InvalidKeyException e) {
            throw new TriangleRuntimeException("Invalid key detected for encryption algorithm.", e);
        } catch (InvalidKeySpecException e) {
            throw new TriangleRuntimeException("Invalid key specified for the encryption algorithm.", e);
        }
    }
}

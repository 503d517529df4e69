/*
 * Builds RSA keys from Base64 encoded big-endian components and encrypts strings with the public
 * key under PKCS#1 v1.5 padding, returning Base64 text. The constructor decides which keys exist:
 * the public key only when an exponent is passed, the private key only when a private exponent is
 * passed, both sharing one modulus. Checked key and cipher exceptions are rethrown as
 * TriangleRuntimeException.
 */
package io.triangle.crypto;

import android.util.Base64;

import io.triangle.TriangleRuntimeException;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RsaCipher {

    private PublicKey publicKey;

    private PrivateKey privateKey;

    /**
     * Each component is read as an unsigned magnitude (signum 1), so a decoded byte 0x80 means
     * 128, not -128. The modulus must be non-null whenever either exponent is given.
     */
    public RsaCipher(final String exponent, final String modulus, final String privateExponent) {
        try {
            KeyFactory factory = KeyFactory.getInstance("RSA");

            // Only the exponent is checked for null; a null modulus fails inside Base64.decode.
            if (exponent != null)
                this.publicKey = factory.generatePublic(
                        new RSAPublicKeySpec(
                                new BigInteger(1, Base64.decode(modulus, Base64.NO_WRAP)),
                                new BigInteger(1, Base64.decode(exponent, Base64.NO_WRAP))
                        ));

            if (privateExponent != null)
                this.privateKey = factory.generatePrivate(
                        new RSAPrivateKeySpec(
                                new BigInteger(1, Base64.decode(modulus, Base64.NO_WRAP)),
                                new BigInteger(1, Base64.decode(privateExponent, Base64.NO_WRAP))
                        ));

        } catch (NoSuchAlgorithmException e) {
            throw new TriangleRuntimeException("The encryption algorithm is not supported on your device.", e);
        } catch (InvalidKeySpecException e) {
            throw new TriangleRuntimeException("Invalid key specification supplied to encryption algorithm.", e);
        }
    }

    /**
     * Requires the instance to have been built with a public exponent.
     */
    public String encrypt(final String toEncrypt) {
        try {
            // Unlike PasswordCipher, a null argument throws NullPointerException here rather than
            // returning null.
            byte[] input = toEncrypt.getBytes("UTF-8");
            // PKCS#1 padding takes 11 bytes of the block: with a 2048-bit (256-byte) modulus at
            // most 245 UTF-8 bytes fit, and longer input raises IllegalBlockSizeException.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, this.publicKey);
            // NO_WRAP yields the ciphertext as a single-line Base64 string.
            return Base64.encodeToString(cipher.doFinal(input), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new TriangleRuntimeException("The encryption algorithm is not supported on your device.", e);
        } catch (NoSuchPaddingException e) {
            throw new TriangleRuntimeException("The encryption algorithm with the requested padding is not supported on your device.", e);
        } catch (UnsupportedEncodingException e) {
            throw new TriangleRuntimeException("The string encoding is not supported on your device.", e);
        } catch (IllegalBlockSizeException e) {
            throw new TriangleRuntimeException("Encryption block size is not supported on your device.", e);
        } catch (BadPaddingException e) {
            throw new TriangleRuntimeException("Invalid padding detected for input string.", e);
        } catch (InvalidKeyException e) {
            throw new TriangleRuntimeException("Invalid key detected for encryption algorithm.", e);
        }
    }
}

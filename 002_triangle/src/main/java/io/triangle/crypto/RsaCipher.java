package io.triangle.crypto;

import android.util.Base64;

import io.triangle.TriangleRuntimeException;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public final class RsaCipher {

	private PublicKey publicKey;
	
	public RsaCipher(String exponent, String modulus, String d) {
		try {
			KeyFactory kf = KeyFactory.getInstance("RSA");
			
			// Get the public key
			if( exponent != null ) {
				RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(
															new BigInteger(1, Base64.decode(modulus, Base64.NO_WRAP)),
															new BigInteger(1, Base64.decode(exponent, Base64.NO_WRAP)));
				publicKey = kf.generatePublic(rsaPublicKeySpec);
			}
			
			// Get the private key
			if( d != null ) {
				RSAPrivateKeySpec pvtKey = new RSAPrivateKeySpec(
						new BigInteger(1, Base64.decode(modulus, Base64.NO_WRAP)),
						new BigInteger(1, Base64.decode(d, Base64.NO_WRAP)));
				kf.generatePrivate(pvtKey);
			}
			
		} catch( NoSuchAlgorithmException nsae ) {
			throw new TriangleRuntimeException("The encryption algorithm is not supported on your device.", nsae);
		} catch( InvalidKeySpecException ikse ) {
			throw new TriangleRuntimeException("Invalid key specification supplied to encryption algorithm.", ikse);
		}
	}
	
	public String encrypt(String str) {
		String returnStr = null;
		try {
			byte[] payload = str.getBytes("UTF-8");
	        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
	        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
	        byte[] result = cipher.doFinal(payload);
			returnStr = Base64.encodeToString(result, Base64.NO_WRAP);
	        
		} catch( NoSuchAlgorithmException nsae ) {
			throw new TriangleRuntimeException("The encryption algorithm is not supported on your device.", nsae);
		} catch( NoSuchPaddingException nspe ) {
			throw new TriangleRuntimeException("The encryption algorithm with the requested padding is not supported on your device.", nspe);
		} catch( UnsupportedEncodingException uee ) {
			throw new TriangleRuntimeException("The string encoding is not supported on your device.", uee);
		} catch( IllegalBlockSizeException ibse ) {
			throw new TriangleRuntimeException("Encryption block size is not supported on your device.", ibse);
		} catch( BadPaddingException bpe ) {
			throw new TriangleRuntimeException("Invalid padding detected for input string.", bpe);
		} catch( InvalidKeyException ike ) {
			throw new TriangleRuntimeException("Invalid key detected for encryption algorithm.", ike);
		}
		return returnStr;
	}
}

/*
 * Holds one account's credentials: the RSA exponent, modulus and private exponent, the Element
 * account identifiers, the package name the credentials were issued for, and four feature flags.
 * They are built either from the JSON the credential fetch returns or from SharedPreferences that
 * saveTo wrote earlier. In the preferences each string is encrypted by a PasswordCipher and the
 * flags are plain booleans, so the loading constructor and saveTo must use the same keys. Two
 * static helpers convert between an int and its shortest little-endian byte form.
 */
package io.triangle;

import android.content.SharedPreferences;

import io.triangle.crypto.PasswordCipher;

import org.json.JSONException;
import org.json.JSONObject;

public class Credentials {
    public String exponent;
    public String modulus;
    public String privateExponent;
    public String platformName;

    public String accountId;
    public String applicationId;
    public String accountToken;
    public String acceptorId;

    public boolean hasEmvFeature;
    public boolean hasWhiteLabelFeature;
    public boolean hasSecurityFeature;
    public boolean hasMagneticStripeFeature;

    /**
     * All twelve keys must be present with the right type. A missing or mistyped key makes
     * getString or getBoolean throw JSONException, which is rethrown as TriangleRuntimeException;
     * a null or blank string is refused with IllegalArgumentException before parsing. The private
     * exponent is read from the key "D".
     */
    public Credentials(final String json) {
        if (json == null || json.trim().equals(""))
            throw new IllegalArgumentException("Can't parse null or empty string");

        try {
            JSONObject jObj = new JSONObject(json);
            this.exponent = jObj.getString("Exponent");
            this.modulus = jObj.getString("Modulus");
            this.privateExponent = jObj.getString("D");
            this.platformName = jObj.getString("ApplicationPlatformName");
            this.acceptorId = jObj.getString("ElementAcceptorId");
            this.accountId = jObj.getString("ElementAccountId");
            this.accountToken = jObj.getString("ElementAccountToken");
            this.applicationId = jObj.getString("ElementApplicationId");
            this.hasSecurityFeature = jObj.getBoolean("HasSecurityFeature");
            this.hasEmvFeature = jObj.getBoolean("HasEMVFeature");
            this.hasMagneticStripeFeature = jObj.getBoolean("HasMagneticStripeFeature");
            this.hasWhiteLabelFeature = jObj.getBoolean("HasWhiteLabelFeature");

        } catch (JSONException e) {
            throw new TriangleRuntimeException("JSON parser exception", e);
        }
    }

    /**
     * Reverses saveTo, using the same keys and a PasswordCipher built the same way. platformName
     * is never stored, so it stays null here. An absent string key passes null to decrypt, and an
     * absent flag reads as false.
     */
    public Credentials(SharedPreferences sp, PasswordCipher pwCipher) {
        this.acceptorId = pwCipher.decrypt(sp.getString("ElementAcceptorId", null));
        this.accountId = pwCipher.decrypt(sp.getString("ElementAccountId", null));
        this.accountToken = pwCipher.decrypt(sp.getString("ElementAccountToken", null));
        this.applicationId = pwCipher.decrypt(sp.getString("ElementApplicationId", null));

        this.exponent = pwCipher.decrypt(sp.getString("Exponent", null));
        this.privateExponent = pwCipher.decrypt(sp.getString("D", null));
        this.modulus = pwCipher.decrypt(sp.getString("Modulus", null));

        this.hasSecurityFeature = sp.getBoolean("HasSecurityFeature", false);
        this.hasWhiteLabelFeature = sp.getBoolean("HasWhiteLabelFeature", false);
        this.hasMagneticStripeFeature = sp.getBoolean("HasMagneticStripeFeature", false);
        this.hasEmvFeature = sp.getBoolean("HasEMVFeature", false);

        // Make sure we have all the keys for encrypting/decrypting messages.
        // Otherwise default to null.
        if (this.exponent == null || this.privateExponent == null || this.modulus == null) {
            // The three parts are cleared together, so callers such as Session.getCredentials can
            // test exponent alone to know whether the key loaded.
            this.exponent = this.privateExponent = this.modulus = null;
        }
    }

    /**
     * Only stages the values: the caller must commit or apply the editor, as Session.initialize
     * does with commit. platformName is not written.
     */
    public void saveTo(final SharedPreferences.Editor edit, final PasswordCipher pwCipher) {
        edit
                .putString("ElementAcceptorId", pwCipher.encrypt(this.acceptorId))
                .putString("ElementAccountId", pwCipher.encrypt(this.accountId))
                .putString("ElementAccountToken", pwCipher.encrypt(this.accountToken))
                .putString("ElementApplicationId", pwCipher.encrypt(this.applicationId))
                .putString("Exponent", pwCipher.encrypt(this.exponent))
                .putString("D", pwCipher.encrypt(this.privateExponent))
                .putString("Modulus", pwCipher.encrypt(this.modulus))
                .putBoolean("HasEMVFeature", this.hasEmvFeature)
                .putBoolean("HasMagneticStripeFeature", this.hasMagneticStripeFeature)
                .putBoolean("HasSecurityFeature", this.hasSecurityFeature)
                .putBoolean("HasWhiteLabelFeature", this.hasWhiteLabelFeature);
    }

    /**
     * Reads little-endian, shifting byte i by 8*i: {0x78, 0x56, 0x34, 0x12} gives 0x12345678, and
     * an empty array gives 0. It takes up to four bytes, as intToBytes returns. The & 0xff keeps a
     * byte such as 0x80 from sign-extending.
     */
    public static int bytesToInt(byte[] bytes) {
        int result = 0;
        for (int i=0; i<bytes.length; i++) {
            result += (bytes[i] & 0xff) << (8 * i);
        }
        return result;
    }
    
    /**
     * Writes the int little-endian and drops zero bytes from the high end only. 0x0100 gives
     * {0x00, 0x01}, 0x7F gives one byte, and a negative value keeps all four bytes because its top
     * byte is non-zero.
     */
    public static byte [] intToBytes(int value) {
    	byte [] bytes = new byte [4];
    	bytes[0] = (byte)value;
    	bytes[1] = (byte)(value >> 8);
    	bytes[2] = (byte)(value >> 16);
    	bytes[3] = (byte)(value >>> 24);
    	// Count the zero bytes at the most significant end
    	int filled = 0;
    	// Stops at the first non-zero byte from the top, so zeros in the middle are kept. For 0
    	// all four bytes are zero and the result is an empty array, which bytesToInt reads back as
    	// 0.
    	for(int i=3; i>=0 && bytes[i] == 0; i--) {
    		filled++;
    	}
    	
    	if(filled == 0)
    		return bytes;

    	byte [] returnBytes = new byte[4-filled];
    	for(int i=0; i<4-filled; i++) {
    		returnBytes[i] = bytes[i];
    	}
    	return returnBytes;
    }
}

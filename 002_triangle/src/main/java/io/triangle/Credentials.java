package io.triangle;

import android.content.SharedPreferences;

import io.triangle.crypto.DeviceCipher;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * This class is used to extract and hold the returned XML. Additionally, it holds other useful
 * application based credentials.
 */
public class Credentials {
	public String exponent;
	public String modulus;
	public String privateExponent; // D
	public String applicationPlatformName;
	public String elementAccountId;
	public String elementAccountToken;
	public String elementApplicationId;
	public String elementAcceptorId;

    public Credentials(String xml) {
		if( xml == null || xml.trim().equals("") ) {
			throw new IllegalArgumentException("Can't parse null or empty string");
		}

		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(new StringReader(xml));

			for (int evt = parser.getEventType(); evt != XmlPullParser.END_DOCUMENT; evt = parser.next()) {
		        if(evt == XmlPullParser.START_TAG) {
		        	if( "Exponent".equals( parser.getName() )) {
		        		exponent = parser.nextText();
		        	} else if( "Modulus".equals( parser.getName() )) {
		        		modulus = parser.nextText();
		        	} else if( "D".equals( parser.getName() )) {
		        		privateExponent = parser.nextText();
		        	} else if( "ApplicationPlatformName".equals( parser.getName() )) {
		        		applicationPlatformName = parser.nextText();
		        	}  else if( "ElementAccountId".equals( parser.getName() )) {
		        		elementAccountId = parser.nextText();
		        	} else if( "ElementAccountToken".equals( parser.getName() )) {
			        	elementAccountToken = parser.nextText();
		        	} else if( "ElementApplicationId".equals( parser.getName() )) {
		        		elementApplicationId = parser.nextText();
		        	} else if( "ElementAcceptorId".equals( parser.getName() )) {
				        elementAcceptorId = parser.nextText();
		        	}
		        }
		    }

		} catch( XmlPullParserException xppe ) {
			throw new TriangleRuntimeException("Xml parser exception", xppe);
		} catch( IOException ioe ) {
			throw new TriangleRuntimeException("IO Exception", ioe);
		}
	}
    
    public Credentials(SharedPreferences preferences, DeviceCipher cipher) {
		elementAcceptorId = cipher.decrypt(preferences.getString("ElementAcceptorId", null));
		elementAccountId = cipher.decrypt(preferences.getString("ElementAccountId", null));
		elementAccountToken = cipher.decrypt(preferences.getString("ElementAccountToken", null));
		elementApplicationId = cipher.decrypt(preferences.getString("ElementApplicationId", null));
		exponent = cipher.decrypt(preferences.getString("Exponent", null));
		privateExponent = cipher.decrypt(preferences.getString("D", null));
		modulus = cipher.decrypt(preferences.getString("Modulus", null));
		if( exponent == null || privateExponent == null || modulus == null ) {

			// If any one of the keys is missing, it must be reset and all credentials are lost.
			exponent = privateExponent = modulus = null;
		}
    }
    
    public static int bytesToInt(byte[] bytes) {
        int result = 0;
        for (int i=0; i<bytes.length; i++) {
            result += (bytes[i] & 0xff) << (8 * i);
        }
        return result;
    }
    
    public static byte [] intToBytes(int value) {
    	byte [] bytes = new byte [4];
    	bytes[0] = (byte)value;
    	bytes[1] = (byte)(value >> 8);
    	bytes[2] = (byte)(value >> 16);
    	bytes[3] = (byte)(value >>> 24);
    	// Count the zero bytes at the most significant end
    	int filled = 0;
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

/*
 * Collects the EMV tag values from the card's responses into a map from tag number to raw bytes.
 * CardDataUtil.readTlv fills the map through the package-private put, and TapProcessor reads
 * values back by tag. The getters decode values on request as UTF-8 text, BCD digit strings or
 * yyMMdd dates, and give null for a tag that was never read.
 */
package io.triangle.card;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The tags read from a contactless EMV card; where a tag is given twice, the first one stands.
 */
public final class CardData {

	private final Map<Integer, byte[]> values = new HashMap<Integer, byte[]>();

	void put(int tag, byte[] value) {
		if(!values.containsKey(tag)) {
			values.put(tag, value);
		}
	}

	public byte[] getValue(int tag) {
		return values.get(tag);
	}

	public String getBrand() throws UnsupportedEncodingException {
		return getText(0x50);
	}

	public String getPreferredName() throws UnsupportedEncodingException {
		return getText(0x9F12);
	}

	public String getText(int tag) throws UnsupportedEncodingException {
		byte[] value = values.get(tag);
		return value == null ? null : new String(value, "UTF-8");
	}

	/**
	 * Gets the BCD digits of the tag, without the F padding.
	 */
	public String getDigits(int tag) {
		byte[] value = values.get(tag);
		// Removes every F nibble, not only trailing ones, and keeps the D separator: {0x12, 0x34,
		// 0x5F} gives "12345".
		return value == null ? null : toHex(value).replace("F", "");
	}

	/**
	 * Gets the YYMMDD BCD date of the tag.
	 */
	public Date getDate(int tag) {
		String digits = getDigits(tag);
		if(digits == null) {
			return null;
		}
		try {
			// SimpleDateFormat is lenient by default, so an out-of-range month or day rolls over
			// instead of failing; a missing tag or digits that do not parse give null.
			return new SimpleDateFormat("yyMMdd").parse(digits);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * Gets the Track 2 Equivalent Data as hex digits with its D separator, the F padding dropped.
	 */
	public String getTrack2() {
		return getDigits(0x57);
	}

	public String getTrack1() throws UnsupportedEncodingException {
		return getText(0x56);
	}

	private static String toHex(byte[] value) {
		StringBuilder sb = new StringBuilder();
		for(byte b : value) {
			// Prints each byte as two uppercase hex digits; the mask makes negative bytes print as
			// 80 to FF.
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}
}

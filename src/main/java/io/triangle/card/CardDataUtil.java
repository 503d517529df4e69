/*
 * Parses BER-TLV byte arrays. readTlv reads tag, length and value in turn, stores each value in
 * CardData and recurses into constructed values. getDolLength reads a data object list, which has
 * tags and lengths but no values. Both share readTag and readLength, which advance a one-element
 * position array passed between them.
 */
package io.triangle.card;

/**
 * Reads the BER-TLV encoded data that a contactless EMV card answers with.
 */
public final class CardDataUtil {

	private CardDataUtil() {
	}

	/**
	 * Gets the tag number of the given tag bytes, read big-endian.
	 */
	public static int toTag(byte[] tagBytes) {
		// Builds the same numbers readTag produces: {0x9F, 0x38} gives 0x9F38.
		int tag = 0;
		for(byte b : tagBytes) {
			tag = (tag << 8) | (b & 0xFF);
		}
		return tag;
	}

	/**
	 * Reads every TLV of the data into the card data, descending into constructed tags.
	 */
	public static void readTlv(byte[] data, CardData cardData) {
		int[] position = {0};
		while(position[0] < data.length) {
			int tagStart = position[0];
			int tag = readTag(data, position);
			int length = readLength(data, position);
			// A length that runs past the end of data makes arraycopy throw
			// IndexOutOfBoundsException.
			byte[] value = new byte[length];
			System.arraycopy(data, position[0], value, 0, length);
			position[0] += length;

			cardData.put(tag, value);
			// Bit 0x20 of the tag's first byte marks a constructed value, which is stored whole
			// and whose children are stored too. For 6F 03 84 01 AA, tag 0x6F gets {84 01 AA} and
			// the recursion adds tag 0x84 with {AA}.
			if((data[tagStart] & 0x20) != 0) {
				readTlv(value, cardData);
			}
		}
	}

	/**
	 * Sums the lengths that a data object list (such as the PDOL) asks for.
	 */
	public static int getDolLength(byte[] dol) {
		int[] position = {0};
		int total = 0;
		while(position[0] < dol.length) {
			readTag(dol, position);
			// For 9F 66 04 9F 02 06 the total is 4 + 6 = 10.
			total += readLength(dol, position);
		}
		return total;
	}

	private static int readTag(byte[] data, int[] position) {
		int tag = data[position[0]++] & 0xFF;
		// When the low five bits are all set, more tag bytes follow, each with bit 0x80 set except
		// the last: 9F 38 reads as 0x9F38.
		if((tag & 0x1F) == 0x1F) {
			int next;
			do {
				next = data[position[0]++] & 0xFF;
				tag = (tag << 8) | next;
			} while((next & 0x80) != 0);
		}
		return tag;
	}

	private static int readLength(byte[] data, int[] position) {
		int length = data[position[0]++] & 0xFF;
		// A first byte of 0x81 or 0x82 is followed by one or two big-endian length bytes; any
		// other first byte is the length itself.
		if(length == 0x81) {
			length = data[position[0]++] & 0xFF;
		} else if(length == 0x82) {
			length = ((data[position[0]] & 0xFF) << 8) | (data[position[0] + 1] & 0xFF);
			position[0] += 2;
		}
		return length;
	}
}

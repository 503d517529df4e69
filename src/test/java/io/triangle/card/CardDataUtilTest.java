/*
 * Feeds CardDataUtil.readTlv one buffer holding a constructed template, a two-byte tag with a
 * long-form length and a one-byte tag. It then checks where the parsed values land in CardData and
 * tests two helper computations.
 */
package io.triangle.card;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class CardDataUtilTest {

    @Test
    public void readsTwoByteTagsLongLengthsAndConstructedTags() throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // 6F { A5 { 9F12 "AB" } }, 5F20 with an 81 length, then 50 "C"
        data.write(new byte[]{0x6F, 0x07, (byte) 0xA5, 0x05, (byte) 0x9F, 0x12, 0x02, 0x41, 0x42});
        // 0x81 means one length byte follows, here 130, because lengths above 127 don't fit the
        // short form.
        data.write(new byte[]{0x5F, 0x20, (byte) 0x81, (byte) 130});
        data.write(new byte[130]);
        data.write(new byte[]{0x50, 0x01, 0x43});
        CardData cardData = new CardData();

        CardDataUtil.readTlv(data.toByteArray(), cardData);

        assertEquals(0x9F12, CardDataUtil.toTag(new byte[]{(byte) 0x9F, 0x12}));
        assertEquals("AB", cardData.getPreferredName());
        // The constructed A5 is kept whole, inner tag included, besides having its 9F12 parsed
        // out.
        assertArrayEquals(new byte[]{(byte) 0x9F, 0x12, 0x02, 0x41, 0x42}, cardData.getValue(0xA5));
        assertEquals(130, cardData.getValue(0x5F20).length);
        assertEquals("C", cardData.getBrand());
        // A DOL lists tag-length pairs without values, so its total is the sum of the lengths: 4 +
        // 6 + 2 = 12.
        assertEquals(12, CardDataUtil.getDolLength(new byte[]{(byte) 0x9F, 0x66, 0x04, (byte) 0x9F, 0x02, 0x06, 0x5F, 0x2A, 0x02}));
    }
}

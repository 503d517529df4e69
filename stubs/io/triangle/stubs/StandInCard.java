/*
 * Stand-in for a contactless EMV payment card, which can't be had here: a Robolectric shadow of
 * android.nfc.tech.IsoDep that plays the one card a run puts on the reader. From the card's data
 * it builds its PPSE answer, its application's answer with a PDOL, a GPO answer with its AFL and
 * its records, and answers each command by what it asks.
 */
package io.triangle.stubs;

import android.nfc.tech.IsoDep;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.YearMonth;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

@Implements(IsoDep.class)
public class StandInCard extends ShadowIsoDep {

    private static final byte[] AID = hex("A0000000041010");
    private static final byte[] OK = {(byte) 0x90, 0x00};

    /** The answers to SELECT by the name's hex, and to READ RECORD by (SFI << 8) | record. */
    private static final Map<String, byte[]> selectAnswers = new HashMap<>();
    private static final Map<Integer, byte[]> records = new HashMap<>();
    private static byte[] gpoAnswer;

    /**
     * Puts a card on the reader: expiry as YYMM, effective as YYMMDD; without the 5A and 5F24
     * tags, its account number and expiry stand only in its track 2.
     */
    public static void put(String pan, String expiry, String effective, String name, String label,
                           String preferred, boolean withPanAndExpiryTags) {
        takeAway();
        byte[] pdol = concat(hex("9F6604"), hex("9F0206"), hex("5F2A02"));
        selectAnswers.put("325041592E5359532E4444463031", tlv(0x6F,
                tlv(0x84, "2PAY.SYS.DDF01".getBytes(StandardCharsets.US_ASCII)),
                tlv(0xA5, tlv(0xBF0C, tlv(0x61, tlv(0x4F, AID), tlv(0x50, text(label)), tlv(0x87, hex("01")))))));
        selectAnswers.put(toHex(AID), tlv(0x6F, tlv(0x84, AID),
                tlv(0xA5, tlv(0x50, text(label)), tlv(0x9F12, text(preferred)), tlv(0x9F38, pdol))));
        gpoAnswer = tlv(0x77, tlv(0x82, hex("1980")), tlv(0x94, hex("0801010010010100")));

        String track2 = pan + "D" + expiry + "201" + "0000000000";
        String lastDay = YearMonth.of(2000 + Integer.parseInt(expiry.substring(0, 2)),
                Integer.parseInt(expiry.substring(2))).atEndOfMonth().toString().replace("-", "").substring(2);
        byte[] record1 = tlv(0x57, hex(track2.length() % 2 == 0 ? track2 : track2 + "F"));
        if (withPanAndExpiryTags) {
            record1 = concat(record1, tlv(0x5A, hex(pan.length() % 2 == 0 ? pan : pan + "F")), tlv(0x5F24, hex(lastDay)));
        }
        records.put(0x0101, tlv(0x70, record1));
        records.put(0x0201, tlv(0x70, tlv(0x5F25, hex(effective)), tlv(0x5F20, text(name))));
    }

    /** Takes the card away: what stays on the reader knows no name and answers 6A82 to every SELECT. */
    public static void takeAway() {
        selectAnswers.clear();
        records.clear();
        gpoAnswer = null;
    }

    @Implementation
    @Override
    protected byte[] transceive(byte[] command) {
        int instruction = command[1] & 0xFF;
        if (command[0] == 0x00 && instruction == 0xA4) {
            byte[] answer = selectAnswers.get(toHex(Arrays.copyOfRange(command, 5, 5 + (command[4] & 0xFF))));
            return answer == null ? hex("6A82") : concat(answer, OK);
        } else if ((command[0] & 0xFF) == 0x80 && instruction == 0xA8 && gpoAnswer != null) {
            return concat(gpoAnswer, OK);
        } else if (command[0] == 0x00 && instruction == 0xB2) {
            byte[] record = records.get(((command[3] & 0xFF) >> 3) << 8 | (command[2] & 0xFF));
            return record == null ? hex("6A83") : concat(record, OK);
        }
        return hex("6D00");
    }

    private static byte[] tlv(int tag, byte[]... values) {
        byte[] value = concat(values);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (tag > 0xFF) {
            out.write(tag >> 8);
        }
        out.write(tag & 0xFF);
        if (value.length > 0x7F) {
            out.write(0x81);
        }
        out.write(value.length);
        out.write(value, 0, value.length);
        return out.toByteArray();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private static byte[] text(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] hex(String digits) {
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}

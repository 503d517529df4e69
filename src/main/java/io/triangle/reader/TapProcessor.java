/*
 * Reads a contactless payment card while its activity is in the foreground. resume and pause turn
 * NFC foreground dispatch for IsoDep tags on and off, and dispatch routes each tap back to the
 * same activity as a new intent, which the activity passes to processIntent. The card is read on
 * an AsyncTask by a fixed command sequence: SELECT PPSE, SELECT application, GET PROCESSING
 * OPTIONS, then READ RECORD for each listed record. Every response is parsed into one CardData,
 * and the TapListener hears of the tap and then of a PaymentCard or an exception on the main
 * thread.
 */
package io.triangle.reader;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.AsyncTask;

import io.triangle.TriangleException;
import io.triangle.card.CardData;
import io.triangle.card.CardDataUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Reads a contactless payment card that is tapped on the phone while the activity is in the foreground.
 */
public final class TapProcessor {

	private final Activity activity;
	private final NfcAdapter nfcAdapter;
	private final PendingIntent pendingIntent;
	private TapListener tapListener;

	public TapProcessor(Activity activity, int requestCode) {
		this.activity = activity;
		this.nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
		// Targets the activity's own class with SINGLE_TOP, so a tap reaches the running instance
		// through onNewIntent instead of starting a new one; the mutable flag lets the system add
		// the tag extras.
		this.pendingIntent = PendingIntent.getActivity(activity, requestCode,
				new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
				PendingIntent.FLAG_MUTABLE);
	}

	public void setTapListener(TapListener tapListener) {
		this.tapListener = tapListener;
	}

	public void resume() {
		// On a device without NFC, getDefaultAdapter returns null and both resume and pause do
		// nothing. Foreground dispatch must be enabled while the activity is resumed and disabled
		// when it pauses.
		if(nfcAdapter != null) {
			nfcAdapter.enableForegroundDispatch(activity, pendingIntent,
					new IntentFilter[]{new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED)},
					new String[][]{new String[]{IsoDep.class.getName()}});
		}
	}

	public void pause() {
		if(nfcAdapter != null) {
			nfcAdapter.disableForegroundDispatch(activity);
		}
	}

	public void processIntent(Intent intent) {
		// Intents without a tag, such as the activity's launch intent, are ignored.
		final Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		if(tag == null) {
			return;
		}

		// A listener must be set before a tag arrives; onTapDetect runs before the read starts.
		tapListener.onTapDetect();
		new AsyncTask<Void, Void, Object>() {
			@Override
			protected Object doInBackground(Void... params) {
				try {
					return new PaymentCard(readCard(tag));
				} catch (Exception e) {
					return e;
				}
			}

			@Override
			protected void onPostExecute(Object result) {
				if(result instanceof PaymentCard) {
					tapListener.onTapSuccess((PaymentCard) result);
				} else {
					tapListener.onTapError((Exception) result);
				}
			}
		}.execute();
	}

	private static CardData readCard(Tag tag) throws IOException, TriangleException {
		IsoDep isoDep = IsoDep.get(tag);
		if(isoDep == null) {
			throw new TriangleException("The card is not a contactless payment card.");
		}

		CardData cardData = new CardData();
		isoDep.connect();
		try {
			// Every response is merged into the same CardData, and put keeps the first value per
			// tag, so later responses cannot replace the application id read here.
			CardDataUtil.readTlv(transceive(isoDep, select("2PAY.SYS.DDF01".getBytes("US-ASCII")), "SELECT PPSE"), cardData);
			byte[] applicationId = cardData.getValue(0x4F);
			if(applicationId == null) {
				throw new TriangleException("The card has no payment application.");
			}
			CardDataUtil.readTlv(transceive(isoDep, select(applicationId), "SELECT application"), cardData);

			// GET PROCESSING OPTIONS with zero bytes for each PDOL entry
			byte[] pdol = cardData.getValue(0x9F38);
			int pdolLength = pdol == null ? 0 : CardDataUtil.getDolLength(pdol);
			ByteArrayOutputStream gpo = new ByteArrayOutputStream();
			// Lc is pdolLength + 2, covering the 0x83 byte and its length byte; after them come
			// the zero bytes and a final 0x00. A PDOL of 9F 66 04 9F 02 06 gives pdolLength 10, Lc
			// 12 and an 18-byte command.
			gpo.write(new byte[]{(byte) 0x80, (byte) 0xA8, 0x00, 0x00, (byte) (pdolLength + 2), (byte) 0x83, (byte) pdolLength});
			gpo.write(new byte[pdolLength]);
			gpo.write(0x00);
			CardDataUtil.readTlv(transceive(isoDep, gpo.toByteArray(), "GET PROCESSING OPTIONS"), cardData);

			byte[] afl = cardData.getValue(0x94);
			if(afl == null) {
				// When tag 0x94 is absent, the first two bytes of the tag 0x80 value are skipped
				// and the rest is read as the record list. A value shorter than two bytes gives an
				// empty list.
				byte[] format1 = cardData.getValue(0x80);
				afl = format1 == null || format1.length < 2 ? new byte[0] : Arrays.copyOfRange(format1, 2, format1.length);
			}
			// Each four-byte entry holds the SFI in the top five bits of its first byte and the
			// first and last record numbers in the next two; the fourth byte is not used and a
			// trailing partial entry is skipped. Entry 08 01 03 00 reads records 1 to 3 of SFI 1
			// with P2 0x0C.
			for(int i = 0; i + 3 < afl.length; i += 4) {
				int sfi = (afl[i] & 0xFF) >> 3;
				for(int record = afl[i + 1] & 0xFF; record <= (afl[i + 2] & 0xFF); record++) {
					byte[] readRecord = {0x00, (byte) 0xB2, (byte) record, (byte) ((sfi << 3) | 4), 0x00};
					CardDataUtil.readTlv(transceive(isoDep, readRecord, "READ RECORD"), cardData);
				}
			}
		} finally {
			// The connection is closed even when a command fails.
			isoDep.close();
		}
		return cardData;
	}

	private static byte[] select(byte[] name) {
		// The command is the header, one length byte, the name and a trailing 0x00 left by array
		// initialisation. The 14-byte PPSE name gives a 20-byte command, and the single length
		// byte limits names to 255 bytes.
		byte[] command = new byte[name.length + 6];
		command[0] = 0x00;
		command[1] = (byte) 0xA4;
		command[2] = 0x04;
		command[3] = 0x00;
		command[4] = (byte) name.length;
		System.arraycopy(name, 0, command, 5, name.length);
		return command;
	}

	private static byte[] transceive(IsoDep isoDep, byte[] command, String commandName) throws IOException, TriangleException {
		byte[] response = isoDep.transceive(command);
		int length = response.length;
		// Only a trailing 90 00 counts as success, and those two status bytes are stripped from
		// the returned data. Otherwise the exception names the command and the status, for example
		// "READ RECORD failed with status 6A83.", or "none" when fewer than two bytes came back.
		if(length < 2 || response[length - 2] != (byte) 0x90 || response[length - 1] != 0x00) {
			String status = length < 2 ? "none" : String.format("%02X%02X", response[length - 2], response[length - 1]);
			throw new TriangleException(commandName + " failed with status " + status + ".");
		}
		return Arrays.copyOf(response, length - 2);
	}
}

/*
 * Drives ScanActivity through whole card reads under Robolectric. StandInCard shadows IsoDep, so
 * the APDUs the activity sends get a scripted card's answers, and TestAccount supplies a session
 * tied to the local account server. Each test first puts a card on the reader or takes it away.
 * Then tap() builds the activity, delivers an NFC tech-discovered intent carrying a mock ISO-DEP
 * tag, and idles the main looper so the read and its result are done before the assertions.
 */
package io.triangle.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.triangle.Session;
import io.triangle.TestAccount;
import io.triangle.stubs.StandInCard;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInCard.class)
public class ScanActivityTest {
    private static final String PAN = "5413330089010434";

    @Before
    public void setUp() throws Exception {
        TestAccount.initializeSession();
        // Runs AsyncTask bodies inline on the calling thread, so the read finishes inside tap's
        // looper idle instead of waiting on a background executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Opens the scan screen as an app would, taps the card on the reader and lets the read finish. */
    static ActivityController<ScanActivity> tap(Intent intent) {
        ActivityController<ScanActivity> controller = Robolectric.buildActivity(ScanActivity.class, intent).setup();
        // Only ISO_DEP is listed, the technology StandInCard shadows.
        Tag tag = Tag.createMockTag(new byte[]{1, 2, 3, 4}, new int[]{TagTechnology.ISO_DEP}, new Bundle[]{new Bundle()}, 0L);
        controller.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        // Flushes work posted to the main thread, such as setting the result and finishing, before
        // the caller inspects the activity.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void tapReturnsPaymentCard() throws Exception {
        StandInCard.put(PAN, "2712", "230115", "DOE/JANE", "MASTERCARD", "Jane's Card", true);
        ShadowActivity activity = shadowOf(tap(new Intent()).get());

        assertEquals(Activity.RESULT_OK, activity.getResultCode());
        PaymentCard card = activity.getResultIntent().getParcelableExtra(ScanActivity.INTENT_EXTRA_PAYMENT_CARD);
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd");
        assertEquals("MASTERCARD", card.getCardBrand());
        assertEquals("Jane's Card", card.getCardPreferredName());
        // The card's DOE/JANE comes back with the slash turned into a space.
        assertEquals("DOE JANE", card.getCardholderName());
        // Effective date 230115, read as YYMMDD, gives 15 January 2023.
        assertEquals("2023-01-15", date.format(card.getActivationDate()));
        // Expiry 2712 from tag 5F24 is the last day of the month: 31 December 2027.
        assertEquals("2027-12-31", date.format(card.getExpiryDate()));
        assertEquals("0434", card.getLastFourDigits());
        assertEquals(PAN, TestAccount.decrypt(card.getEncryptedAccountNumber()));
        // Track 2 is refused while the credentials lack the magnetic-stripe feature, which
        // AccountServer always answers as false; the next line turns the feature on by hand.
        assertThrows(IllegalStateException.class, card::getEncryptedTrack2);

        Session.getInstance().getCredentials().hasMagneticStripeFeature = true;
        // Track 2 as StandInCard builds it: 16 digits of account number, separator D, expiry 2712,
        // 201 and ten zeros, 34 digits in all, so no F pad was added.
        assertEquals(PAN + "D2712201" + "0000000000", TestAccount.decrypt(card.getEncryptedTrack2()));
        // The card has no track 1, which gives null rather than an exception.
        assertNull(card.getEncryptedTrack1());

        Parcel parcel = Parcel.obtain();
        card.writeToParcel(parcel, 0);
        // Rewinds the parcel so CREATOR reads from the first field written.
        parcel.setDataPosition(0);
        PaymentCard copy = PaymentCard.CREATOR.createFromParcel(parcel);
        assertEquals(card.getCardholderName(), copy.getCardholderName());
        assertEquals(card.getExpiryDate(), copy.getExpiryDate());
        assertEquals(card.getActivationDate(), copy.getActivationDate());
        // PKCS#1 padding is random, so these equalities hold only if the ciphertext is kept and
        // carried through the parcel rather than produced anew on each call.
        assertEquals(card.getEncryptedAccountNumber(), copy.getEncryptedAccountNumber());
        assertEquals(card.getEncryptedTrack2(), copy.getEncryptedTrack2());
    }

    @Test
    public void cardWithTrack2OnlyGivesAccountNumberAndExpiryFromIt() throws Exception {
        // false leaves out tags 5A and 5F24, so the account number and expiry can come only from
        // track 2.
        StandInCard.put("4761739001010119", "2502", "200301", "SMITH/JOHN", "VISA", "Visa Debit", false);
        PaymentCard card = shadowOf(tap(new Intent()).get()).getResultIntent()
                .getParcelableExtra(ScanActivity.INTENT_EXTRA_PAYMENT_CARD);

        assertEquals("0119", card.getLastFourDigits());
        assertEquals("4761739001010119", TestAccount.decrypt(card.getEncryptedAccountNumber()));
        // Track 2 expiry 2502 gives the last day of February 2025, the 28th.
        assertEquals("2025-02-28", new SimpleDateFormat("yyyy-MM-dd").format(card.getExpiryDate()));
    }

    @Test
    public void cardErrorIsReturnedOrShown() {
        // With no card, every SELECT gets 6A82, so the read fails at its first step, the PPSE
        // select named in the message.
        StandInCard.takeAway();
        String message = "SELECT PPSE failed with status 6A82.";

        // With RETRY_ON_ERROR false, the activity finishes with RESULT_SCAN_ERROR and returns the
        // messages as a string list.
        ShadowActivity returned = shadowOf(tap(new Intent().putExtra(ScanActivity.INTENT_EXTRA_RETRY_ON_ERROR, false)).get());
        assertEquals(ScanActivity.RESULT_SCAN_ERROR, returned.getResultCode());
        ArrayList<String> errors = returned.getResultIntent().getStringArrayListExtra(ScanActivity.INTENT_EXTRA_SCAN_ERRORS);
        assertEquals(message, errors.get(0));

        // Without the extra the activity stays open and shows the same message on screen instead.
        ScanActivity retrying = tap(new Intent()).get();
        assertFalse(retrying.isFinishing());
        assertTrue(showsText(retrying.getWindow().getDecorView(), message));
    }

    /**
     * Searches the view tree depth first for a TextView whose text equals the given text exactly.
     */
    private static boolean showsText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}

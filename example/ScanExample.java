/*
 * Runs one complete card scan under Robolectric, the way an app would do it. A local AccountServer
 * issues credentials and an RSA key pair, and Session.initialize fetches and stores those
 * credentials. A plain Activity then starts ScanActivity for a result, and a mock ISO-DEP tag is
 * delivered to ScanActivity as a new intent. The background card read is forced to run inline and
 * the main looper is drained, so the result intent can be read straight away. The card fields are
 * printed, and the account number is decrypted with the private key from register.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import io.triangle.Session;
import io.triangle.reader.PaymentCard;
import io.triangle.reader.ScanActivity;
import io.triangle.stubs.AccountServer;
import io.triangle.stubs.StandInCard;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.PrivateKey;
import java.util.Properties;

import javax.crypto.Cipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * A whole scan, as an app does it: set up the session, open ScanActivity for a result and tap a card.
 * Run with: mvn -B -Pexample test [-Dcard=path/to/card.properties]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInCard.class)
public class ScanExample {

    @Test
    public void scan() throws Exception {
        // The card file path comes from the "card" system property and defaults to
        // example/card.properties; its pan, expiry, effective, name, label and preferred entries
        // are passed to StandInCard.put below.
        Properties card = new Properties();
        try (InputStream in = new FileInputStream(System.getProperty("card", "example/card.properties"))) {
            card.load(in);
        }

        // The account server's stand-in, with an account for this package
        AccountServer server = new AccountServer();
        // The fourth argument is the package name that Session.initialize compares with the
        // application's package, so it must be io.triangle here or initialize throws
        // IllegalStateException. The returned private key is kept to decrypt the account number at
        // the end.
        PrivateKey privateKey = server.register("example-account", "example-token", "example-application", "io.triangle",
                "example-acceptor", "example-element-account", "example-element-token", "example-element-application");
        // Set before Session.initialize, because that call fetches the credentials while it runs.
        System.setProperty("triangle.api", server.getBaseUrl());

        // The device, and the app's session
        Application application = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "e1a2b3c4");
        // Marks the device as having NFC in the shadow package manager, for any code that checks
        // the system feature.
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        Session.getInstance().initialize("example-application", "example-account", "example-token", application);

        // The app opens the scan screen for a result
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        // Robolectric records this start instead of launching it. The recorded intent is then used
        // to build ScanActivity, so ScanActivity receives exactly what the app sent, and setup()
        // takes it through create, start and resume.
        app.startActivityForResult(new Intent(app, ScanActivity.class), 1);
        ActivityController<ScanActivity> scan = Robolectric.buildActivity(ScanActivity.class,
                shadowOf(app).getNextStartedActivityForResult().intent).setup();

        // The card is tapped on the phone
        StandInCard.put(card.getProperty("pan"), card.getProperty("expiry"), card.getProperty("effective"),
                card.getProperty("name"), card.getProperty("label"), card.getProperty("preferred"), true);
        // Makes AsyncTask background work run on the calling thread, so the card read finishes
        // inside newIntent; only onPostExecute is left queued on the main looper, and idle() then
        // runs it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Tag tag = Tag.createMockTag(new byte[]{1, 2, 3, 4}, new int[]{TagTechnology.ISO_DEP}, new Bundle[]{new Bundle()}, 0L);
        // Delivered through onNewIntent, which is how a single-top activity that is already
        // resumed receives a tag; the card data has to be put before this call.
        scan.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        shadowOf(Looper.getMainLooper()).idle();

        // The result code and result intent are whatever ScanActivity passed to setResult, read
        // back through its shadow.
        ShadowActivity result = shadowOf(scan.get());
        Intent data = result.getResultIntent();
        System.out.println("result code:      " + result.getResultCode() + (result.getResultCode() == Activity.RESULT_OK ? " (RESULT_OK)" : ""));
        System.out.println("scan errors:      " + data.getStringArrayListExtra(ScanActivity.INTENT_EXTRA_SCAN_ERRORS));
        PaymentCard paymentCard = data.getParcelableExtra(ScanActivity.INTENT_EXTRA_PAYMENT_CARD);
        // When the result holds no card, only the result code and the scan errors are printed.
        if (paymentCard == null) {
            return;
        }
        System.out.println("brand:            " + paymentCard.getCardBrand());
        System.out.println("preferred name:   " + paymentCard.getCardPreferredName());
        System.out.println("cardholder name:  " + paymentCard.getCardholderName());
        System.out.println("last four digits: " + paymentCard.getLastFourDigits());
        System.out.println("activation date:  " + paymentCard.getActivationDate());
        System.out.println("expiry date:      " + paymentCard.getExpiryDate());
        System.out.println("account number:   " + paymentCard.getEncryptedAccountNumber());
        // The encrypted account number is decoded from Base64 without line wrapping, decrypted
        // with RSA PKCS#1 using the private key that register returned, and read as UTF-8.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        System.out.println("  decrypted:      " + new String(cipher.doFinal(Base64.decode(paymentCard.getEncryptedAccountNumber(), Base64.NO_WRAP)), "UTF-8"));
        // getEncryptedTrack2 can throw IllegalStateException; its message is printed in place of a
        // value so the example still finishes.
        try {
            System.out.println("track 2:          " + paymentCard.getEncryptedTrack2());
        } catch (IllegalStateException e) {
            System.out.println("track 2:          " + e.getMessage());
        }
        server.stop();
    }
}

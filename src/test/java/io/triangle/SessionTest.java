/*
 * Tests Session against the account server that TestAccount prepares on the device. It covers a
 * successful initialize with its listener, the fetched credentials and their encrypted copy in
 * SharedPreferences, and refusals for a wrong token and for credentials issued to another package.
 * It also covers the guard on an uninitialized session and the Credentials byte helpers.
 */
package io.triangle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.content.SharedPreferences;

import io.triangle.crypto.PasswordCipher;
import io.triangle.crypto.RsaCipher;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private Application application;

    @Before
    public void setUp() throws Exception {
        application = TestAccount.prepareDevice();
    }

    @Test
    public void initializeFetchesCredentialsAndKeepsThemEncrypted() throws Exception {
        AtomicInteger told = new AtomicInteger();
        Session session = Session.getInstance();
        // Set before initialize, so initialize itself notifies it.
        session.setOnInitializeListener(told::incrementAndGet);

        session.initialize(TestAccount.APPLICATION_ID, TestAccount.ACCOUNT_ID, TestAccount.ACCOUNT_TOKEN, application);

        assertEquals(1, told.get());
        Credentials credentials = session.getCredentials();
        assertEquals("io.triangle", credentials.platformName);
        assertEquals("element-token-1", credentials.accountToken);
        String secret = "4111";
        // Encrypting with the fetched exponent and modulus and decrypting with the test account's
        // key shows the public key arrived intact.
        assertEquals(secret, TestAccount.decrypt(new RsaCipher(credentials.exponent, credentials.modulus, null).encrypt(secret)));

        SharedPreferences prefs = application.getSharedPreferences("TriangleSharedPref", 0);
        // The stored strings must differ from the plain values, showing saveTo encrypted them;
        // reading them back with a PasswordCipher built from the same application and id must
        // restore them.
        assertNotEquals(credentials.modulus, prefs.getString("Modulus", null));
        assertNotEquals(credentials.accountToken, prefs.getString("ElementAccountToken", null));
        Credentials stored = new Credentials(prefs, new PasswordCipher(application, TestAccount.APPLICATION_ID));
        assertEquals(credentials.modulus, stored.modulus);
        assertEquals(credentials.privateExponent, stored.privateExponent);
        assertEquals("element-token-1", stored.accountToken);

        // The session is already initialized, so this listener fires at once and the count reaches
        // 2.
        session.setOnInitializeListener(told::incrementAndGet);
        assertEquals(2, told.get());
        assertFalse(session.hasEMVLicense() || session.hasMagneticStripeLicense()
                || session.hasWhitelabelLicense() || session.hasFraudDetectionLicense());
    }

    @Test
    public void initializeRefusesWrongTokenAndOtherPackage() throws Exception {
        Session session = Session.getInstance();
        // A wrong token fails in the credential fetch, before the package check runs.
        assertThrows(TriangleException.class, () -> session.initialize(TestAccount.APPLICATION_ID,
                TestAccount.ACCOUNT_ID, "wrong-token", application));

        // This account's credentials are issued for com.example.other, so initialize from this app
        // fails the package check. That check comes before any field is set, so the session stays
        // uninitialized.
        TestAccount.server().register("account-2", "token-2", "application-2", "com.example.other",
                "acceptor-2", "element-account-2", "element-token-2", "element-application-2");
        assertThrows(IllegalStateException.class, () -> session.initialize("application-2", "account-2", "token-2", application));
        assertFalse(session.isInitialized());
    }

    @Test
    public void uninitializedSessionRefusesCredentials() {
        assertThrows(IllegalStateException.class, () -> Session.getInstance().getCredentials());
    }

    @Test
    public void intToBytesDropsZeroHighBytesAndBytesToIntReadsThemBack() {
        // 0x7F keeps one byte because its three high bytes are zero; 0x12345678 has no zero high
        // bytes to drop.
        assertEquals(1, Credentials.intToBytes(0x7F).length);
        assertEquals(0x7F, Credentials.bytesToInt(Credentials.intToBytes(0x7F)));
        assertEquals(4, Credentials.intToBytes(0x12345678).length);
        assertEquals(0x12345678, Credentials.bytesToInt(Credentials.intToBytes(0x12345678)));
    }
}

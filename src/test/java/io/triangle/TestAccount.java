/*
 * Sets up what the tests share: one AccountServer with a single registered account, a device with
 * a fixed ANDROID_ID and NFC, and a Session reset to its uninitialized state. server() starts the
 * server, registers the account, stores the private key and sets the system property triangle.api
 * to the server's base URL. prepareDevice calls server() before anything else, and
 * initializeSession builds on prepareDevice. The server and key are static, so every test in one
 * JVM shares one server and one key pair.
 */
package io.triangle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Base64;

import io.triangle.stubs.AccountServer;

import java.security.PrivateKey;

import javax.crypto.Cipher;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device and the account that the tests run with: an 8-character ANDROID_ID, NFC, and an
 * account registered with the account-server stand-in for the package io.triangle.
 */
public final class TestAccount {
    public static final String APPLICATION_ID = "application-1";
    public static final String ACCOUNT_ID = "account-1";
    public static final String ACCOUNT_TOKEN = "token-1";

    private static AccountServer server;
    private static PrivateKey privateKey;

    public static AccountServer server() throws Exception {
        // The server is created once per JVM, so registration and key generation happen only on
        // the first call; later calls return the same server.
        if (server == null) {
            server = new AccountServer();
            privateKey = server.register(ACCOUNT_ID, ACCOUNT_TOKEN, APPLICATION_ID, "io.triangle",
                    "acceptor-1", "element-account-1", "element-token-1", "element-application-1");
            System.setProperty("triangle.api", server.getBaseUrl());
        }
        return server;
    }

    /** Readies the device and starts with a session that was never initialized. */
    public static Application prepareDevice() throws Exception {
        server();
        Application application = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // Clears the Session singleton by reflection because the static field outlives each test;
        // without this, a later test would see the session an earlier one initialized.
        ReflectionHelpers.setStaticField(Session.class, "instance", null);
        return application;
    }

    public static void initializeSession() throws Exception {
        Application application = prepareDevice();
        Session.getInstance().initialize(APPLICATION_ID, ACCOUNT_ID, ACCOUNT_TOKEN, application);
    }

    /** Decrypts what the library encrypted, with the stand-in server's private key. */
    public static String decrypt(String encrypted) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        // privateKey is set only inside server(), so decrypt depends on server() having run
        // already, as prepareDevice and initializeSession ensure.
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        // The input is Base64 without line breaks (NO_WRAP), and the decrypted bytes are read as
        // UTF-8.
        return new String(cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP)), "UTF-8");
    }
}

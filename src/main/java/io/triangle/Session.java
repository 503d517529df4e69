/*
 * Keeps the process-wide session. initialize fetches credentials for an application id, account id
 * and token, and checks that they were issued for this app's package. It then stores them
 * encrypted in private SharedPreferences, preloads the tap animation frames and fires a one-shot
 * initialization listener. isInitialized depends only on the stored Application, which initialize
 * sets after the package check, so a failed initialize leaves the session uninitialized. Every
 * getter requires initialization first; getCredentials serves the in-memory credentials or reloads
 * them through a PasswordCipher keyed by the same application and id.
 */
package io.triangle;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import io.triangle.api.CredentialsClient;
import io.triangle.crypto.PasswordCipher;
import io.triangle.reader.TapAnimations;

/**
 * Represents a single session of using the Triangle API. This associates both an
 * Android Application and the credentials issued for it.
 * Session is used as a singleton to maintain session state between your web based Triangle service
 * and your mobile application.
 */
public final class Session {

    private static final String SHARED_PREF = "TriangleSharedPref";
    private static Session instance;
    private Credentials credentials;
    private Application application;
    private String applicationId;

    /** A listener which can be filled to get a signal when the application has fully initialized. */
    private OnInitializeListener onInitializeListener;

    private Session() { }

    /**
     * Gets or creates the current instance of this object.
     * @return The current instance of the Session.
     */
    public static Session getInstance() {
        // Created lazily on the first call and held in a private static field set only here, so
        // its state lasts as long as the process.
        if (instance == null)
            instance = new Session();

        return instance;
    }

    /**
     * Listener which will be notified once the session has been initialized.
     * @param onInitializeListener The listener which will be notified once the application
     *                             has finished initializing.
     */
    public void setOnInitializeListener(final OnInitializeListener onInitializeListener) {
        // A listener set after initialization fires at once and is then cleared, so each listener
        // is notified at most once.
        if (onInitializeListener == null)
            throw new IllegalArgumentException("onInitializeListener");

        this.onInitializeListener = onInitializeListener;
        if (isInitialized()) {
            notifyOnInitializedListener();
        }
    }

    /**
     * This method MUST be called when your application starts to ensure your credentials are persisted locally
     * and stored encrypted.
     *
     * @param applicationId The application id sent as credentials and used to protect the stored keys.
     * @param accountId The account id that will be used to access this application.
     * @param accountToken The token of the account.
     * @param application The android application object from within your application.
     */
    public void initialize(final String applicationId, final String accountId, final String accountToken,
                           final Application application) throws IllegalStateException, TriangleException {
        // A failed fetch, such as one with a wrong token, throws here before any field is set.
        Credentials credentials = CredentialsClient.fetchCredentials(applicationId, accountId, accountToken);

        // Compares the package with the platform name issued with the credentials. An account
        // registered for com.example.other, used from the io.triangle app, is refused with
        // IllegalStateException, and application stays null.
        if (!application.getPackageName().equals(credentials.platformName)) {
            throw new IllegalStateException("The API is being used in an application it was not intended for. Please make sure you " +
                    "are initializing the API with an account that has keys specific for this application");
        }

        // Must be set before getSharedPref below, which reads this.application. The PasswordCipher
        // is keyed by the same application and id that getCredentials uses later.
        this.application = application;
        this.applicationId = applicationId;

        this.credentials = credentials;
        PasswordCipher pwCipher = new PasswordCipher(application, applicationId);
        SharedPreferences.Editor editor = getSharedPref().edit();
        this.credentials.saveTo(editor, pwCipher);
        // commit writes synchronously, so the encrypted credentials are in storage before
        // initialize returns.
        editor.commit();

        // Parses the two tap frames now, so the scan screen's help animation can reuse them
        // instead of parsing them when it is shown.
        TapAnimations.start();

        // Notify the listeners that we are initialized.
        notifyOnInitializedListener();
    }

    /**
     * The listener is dropped after one call, so a second initialize does not notify it again.
     */
    private void notifyOnInitializedListener() {
        if (this.onInitializeListener != null) {
            this.onInitializeListener.onInitialized();
        }

        this.onInitializeListener = null;
    }

    /**
     * Retrieves credentials for use in calling the Triangle API.
     * @return The currently set credentials.
     */
    public Credentials getCredentials() {
        throwIfNotInitialized();

        // Runs only when nothing is held in memory. The loaded credentials are adopted only if the
        // RSA parts came back, because the preferences constructor clears all three together;
        // otherwise null is returned and the next call tries again.
        if (this.credentials == null) {
            final Credentials credentials = new Credentials(getSharedPref(), new PasswordCipher(this.application, this.applicationId));
            // If the exponent is set, we've loaded successfully.
            if (credentials.exponent != null)
                this.credentials = credentials;
        }

        return this.credentials;
    }

    /**
     * Retrieves the application id for use in calling the Triangle API.
     * @return The currently set application id.
     */
    public String getApplicationId() throws IllegalStateException {
        throwIfNotInitialized();

        return applicationId;
    }

    /**
     * Checks if the session has been initialized yet or not.
     * @return True if the Session has been initialized, otherwise false.
     */
    public boolean isInitialized() {
        // Only initialize sets application, and only after the package check passes.
        return this.application != null;
    }

    private SharedPreferences getSharedPref() {
        // Needs application, so it may only run once initialize has stored it.
        return application.getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE);
    }

    private void throwIfNotInitialized() throws IllegalStateException {
        if (!isInitialized())
            throw new IllegalStateException("Session has not been initialized. Please ensure you call " +
                    "exchangeKeys first before attempting to interact with the Session object.");
    }

    /**
     * The four license checks read the feature flags of the current credentials, which
     * getCredentials reloads from preferences if needed.
     */
    public boolean hasEMVLicense() {
        throwIfNotInitialized();
        return getCredentials().hasEmvFeature;
    }

    public boolean hasMagneticStripeLicense() {
        throwIfNotInitialized();
        return getCredentials().hasMagneticStripeFeature;
    }

    public boolean hasWhitelabelLicense() {
        throwIfNotInitialized();
        return getCredentials().hasWhiteLabelFeature;
    }

    public boolean hasFraudDetectionLicense() {
        throwIfNotInitialized();
        return getCredentials().hasSecurityFeature;
    }

    /**
     * Listens for the completion of the session initialization.
     */
    public interface OnInitializeListener {
        /**
         * Called once, on the thread that runs initialize or setOnInitializeListener.
         */
        void onInitialized();
    }
}

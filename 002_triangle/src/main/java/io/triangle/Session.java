package io.triangle;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import io.triangle.crypto.DeviceCipher;
import io.triangle.net.ApiRequest;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Session is used as a singleton to maintain session state between your web based Triangle service
 * and your mobile application.
 */
public final class Session {

	private static Session instance = null;
	private Credentials credentials;
	private Application application;
	private String applicationId;
	
	private Session() {
	}
	
	public static Session getInstance() {
		if( instance == null ) {
			instance = new Session();
		}
		return instance;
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
	public void initialize(String applicationId, String accountId, String accountToken, Application application) {
		ApiRequest request = new ApiRequest();
		ArrayList<NameValuePair> headers = new ArrayList<NameValuePair>();
		headers.add(new BasicNameValuePair("Credentials", applicationId));
		
		request.send(accountId,
				  accountToken,
				  ApiRequest.HttpMethod.GET,
				  "https://www.triangle.io/api/accounts",
				  new ArrayList<NameValuePair>(),
				  headers);
		
		Credentials creds = new Credentials(request.response);
		
		if(!application.getPackageName().equals(creds.applicationPlatformName)) {
			throw new IllegalStateException("The API is being used in an application it was not intended for. Please make sure you are initializing the API with an account that has keys specific for this application");
		}

		// Set in-memory
		this.application = application;
		this.applicationId = applicationId;
		this.credentials = creds;
		
		// Store the credentials encrypted
		DeviceCipher cipher = new DeviceCipher(application, applicationId);
		SharedPreferences.Editor preferences = preferences().edit();
		preferences.putString("ElementAcceptorId", cipher.encrypt(creds.elementAcceptorId))
			.putString("ElementAccountId", cipher.encrypt(creds.elementAccountId))
			.putString("ElementAccountToken", cipher.encrypt(creds.elementAccountToken))
			.putString("ElementApplicationId", cipher.encrypt(creds.elementApplicationId))
			.putString("Exponent", cipher.encrypt(creds.exponent))
			.putString("D", cipher.encrypt(creds.privateExponent))
			.putString("Modulus", cipher.encrypt(creds.modulus));
		preferences.commit();
	}
	
	/**
	 * Retrieves credentials for use in calling the Triangle API.
	 * @return The currently set credentials.
	 */
	public Credentials getCredentials() {
		checkInitialized();

		if(credentials == null) {
			Credentials creds = new Credentials(preferences(),
					new DeviceCipher(application, applicationId));
			if (creds.exponent != null) {
				credentials = creds;
			}
		}
		
		return credentials;
	}
	
	/**
	 * Retrieves the application id for use in calling the Triangle API.
	 * @return The currently set application id.
	 */
	public String getApplicationId() {
		checkInitialized();
		return applicationId;
	}
	
	/**
	 * Determines whether the session has been initialized with keys
	 * and an application.
	 * @return True will be returned if the session is initialized and ready to use.
	 */
	public boolean isInitialized() {
		return application != null ? true : false;
	}
	
	private SharedPreferences preferences() {
		return application.getSharedPreferences("TriangleSharedPref", Context.MODE_PRIVATE);
	}
	
	private void checkInitialized() {
		if(!isInitialized()) {
			throw new IllegalStateException("Session has not been initialized. Please ensure you call exchangeKeys first before attempting to interact with the Session object.");
		}
	}
}

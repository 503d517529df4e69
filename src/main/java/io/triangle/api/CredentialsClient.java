/*
 * Fetches an application's credentials with a signed GET to the credentials endpoint and turns the
 * response body into a Credentials object. The endpoint's base comes from a system property, with
 * a built-in default, and any status other than 200 raises a TriangleException.
 */
package io.triangle.api;

import io.triangle.Credentials;
import io.triangle.TriangleException;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class CredentialsClient {
	public static Credentials fetchCredentials(String applicationId, String accessKey, String secretKey) throws TriangleException {
		ApiRequest credentialsRequest = new ApiRequest();
		credentialsRequest.request(accessKey, secretKey, ApiRequest.HttpMethod.GET, System.getProperty("triangle.api", "https://www.sdk-vendor.example") + "/api/accounts/Credentials/" + applicationId, new ArrayList<NameValuePair>(), null);
		if(credentialsRequest.statusCode != 200) {
			throw new TriangleException("Invalid application information provided. Please double check your applicationId, accessKey and other identification information.");
		}
		return new Credentials(credentialsRequest.responseBody);
	}
}

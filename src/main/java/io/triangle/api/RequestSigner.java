/*
 * Signs an Apache HTTP request by adding a date header, an optional MD5 header of the JSON body,
 * and an authorization header holding the access key and a Base64 HMAC-SHA256 over a canonical
 * string. The canonical lines are read back from the request's own headers, so those headers must
 * be added before buildSigningLines runs. signWithDate is package-visible so that a fixed date
 * string can replace the current time.
 */
package io.triangle.api;

import android.util.Base64;

import io.triangle.TriangleException;
import io.triangle.TriangleRuntimeException;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpRequestBase;

public class RequestSigner {
	public void sign(String accessKey, String secretKey, HttpRequest request, List<NameValuePair> caninocalizedQueryParameterList, String canonicalizedJson) throws TriangleException {
		signWithDate(accessKey, secretKey, formatDate(new Date()), request, caninocalizedQueryParameterList, canonicalizedJson);
	}

	void signWithDate(String accessKey, String secretKey, String dateString, HttpRequest request, List<NameValuePair> caninocalizedQueryParameterList, String canonicalizedJson) throws TriangleException {
		request.addHeader("x-triangle-date", dateString);

		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// Blank or null JSON adds no MD5 header, which also drops that line from the
			// signature. Base64.DEFAULT ends its output with a line break, and the break stays in
			// the header value.
			if (canonicalizedJson != null && !"".equals(canonicalizedJson.trim())) {
				request.addHeader("ContentMd5", Base64.encodeToString(md.digest(canonicalizedJson.getBytes()), Base64.DEFAULT));
			}
		} catch (NoSuchAlgorithmException e) {
			throw new TriangleRuntimeException("MD5 algorithm is not supported on this device", e);
		}

		List<String> signatureLines = buildSigningLines(request, caninocalizedQueryParameterList, canonicalizedJson);
		String signing = joinLines(signatureLines);

		byte[] rawHmac = null;
		try {
			// The secret's ASCII bytes form the key, while the text being signed is taken as UTF-8
			// bytes.
			byte[] secretBytes = secretKey.getBytes("ASCII");
			Mac mac = Mac.getInstance("hmacSHA256");
			mac.init(new SecretKeySpec(secretBytes, "hmacSHA256"));

			rawHmac = mac.doFinal(signing.getBytes("UTF8"));
		}
		catch (NoSuchAlgorithmException e) {
			throw new TriangleRuntimeException("HMACSHA256 algorithm is not supported on this device.", e);
		}
		catch (UnsupportedEncodingException e) {
			throw new TriangleRuntimeException("UTF8 encoding is not supported on this device", e);
		} catch (InvalidKeyException e) {
			// A rejected key becomes a checked exception the caller must handle, unlike the
			// algorithm and encoding failures above.
			throw new TriangleException("Invalid secret key provided. Please verify the value of secretKey parameter.");
		}


		// NO_WRAP keeps the signature on one line with no trailing break, unlike the MD5 value.
		String signature = Base64.encodeToString(rawHmac, Base64.NO_WRAP);
		request.addHeader("x-triangle-authorization", accessKey + ":" + signature);

	}

	/**
	 * Puts \r\n between lines and none after the last: [GET, abc, date] gives GET\r\nabc\r\ndate,
	 * and an empty list gives an empty string.
	 */
	private String joinLines(List<String> signatureLines) {
		String signing = "";
		String lineInjector = "";
		for (String line : signatureLines) {
			signing += lineInjector + line;
			lineInjector = "\r\n";
		}
		return signing;
	}

	/**
	 * Lines come in a fixed order: the method (only for HttpRequestBase), the last path segment,
	 * the date, the content type if present, the MD5 if present, then each parameter as name=value
	 * in list order, neither sorted nor encoded.
	 */
	private List<String> buildSigningLines(HttpRequest request, List<NameValuePair> parameters, String canonicalizedJson) {
		List<String> signature = new ArrayList<String>();

		// Add http method to signature
		if (request instanceof HttpRequestBase) {
			signature.add(((HttpRequestBase)request).getMethod());
		}

		// Add request url to signature
		String requestUri =	request.getRequestLine().getUri();
		// Only the text after the last slash is kept, so .../Credentials/abc yields abc.
		requestUri = requestUri.substring(requestUri.lastIndexOf("/") + 1);
		signature.add(requestUri);

		// Add date to signature
		Header dateHeader = request.getFirstHeader("x-triangle-date");
		// The date header must already be set; signWithDate adds it before calling here.
		signature.add(dateHeader.getValue());

		// Add content-type to signature
		Header contentTypeHeader = request.getFirstHeader("Content-Type");
		if (contentTypeHeader != null) {
			signature.add(contentTypeHeader.getValue());
		}

		// Set content md5 to signature
		Header contentMd5 = request.getFirstHeader("ContentMd5");
		if (contentMd5 != null && contentMd5.getValue() != null && !"".equals(contentMd5.getValue().trim())) {
			signature.add(contentMd5.getValue());
		}

		// If query parameters present, sign them too
		if (parameters != null && parameters.size() > 0) {
			for (int i = 0; i < parameters.size(); i++) {
				NameValuePair parameter = parameters.get(i);
				signature.add(parameter.getName() + "=" + parameter.getValue());
			}
		}

		return signature;
	}

	/**
	 * Uses the default locale and time zone, so the day and month names and the zone abbreviation
	 * follow the device settings.
	 */
	public static String formatDate(Date date) {
		final String pattern = "EEE, dd MMM yyyy HH:mm:ss zzz";

		SimpleDateFormat formatter = new SimpleDateFormat(pattern);
		return formatter.format(date);
	}
}

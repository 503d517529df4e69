/*
 * Sends one HTTP GET or POST through a new Apache client and leaves the status code, reason phrase
 * and body text in public fields for the caller to read after request returns. A GET gets the JSON
 * Content-Type header and is signed by RequestSigner, and only then are its parameters appended to
 * the query string. A POST gets the same header and its parameters as a UTF-8 form body.
 * performRequest creates the client for that one call and shuts it down afterwards.
 */
package io.triangle.api;

import android.net.Uri;

import io.triangle.TriangleException;
import io.triangle.TriangleRuntimeException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class ApiRequest {
	public enum HttpMethod {
		GET, POST
	}

	/**
	 * Stays 0 until a response arrives. Each performRequest overwrites all three fields, except
	 * that responseBody keeps its earlier value when a response has no entity.
	 */
	public int statusCode = 0;
	public String reasonPhrase;
	public String responseBody;

	/**
	 * Reads line by line and ends every line with \n, the last one included, so a body of a\r\nb
	 * comes back as a\nb\n; the stream is closed here.
	 */
	private static String readStream(InputStream is) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line;
		while ((line = reader.readLine()) != null) {
			sb.append(line + "\n");
		}
		is.close();
		return sb.toString();
	}

	public void request(String accessKey, String secretKey, HttpMethod method, String url, ArrayList<NameValuePair> headers, ArrayList<NameValuePair> parameters) throws TriangleException {
		RequestSigner requestSigner = new RequestSigner();

		switch (method) {
			case GET: {
				HttpGet getRequest = new HttpGet(url);
				// A null list skips headers entirely; any other list, even an empty one, gets
				// Content-Type added.
				if (headers != null) {
					// Add json headers to the request
					for (NameValuePair header : addJsonHeader(headers)) {
						getRequest.addHeader(header.getName(), header.getValue());
					}
				}

				// Set signature for the request
				requestSigner.sign(accessKey, secretKey, getRequest, parameters, null);

				// Parameters are appended after signing, so the signed request line carries no
				// query string; the signer covers them as separate name=value lines instead.
				if (parameters != null && parameters.size() > 0) {
					Uri.Builder uriBuilder = Uri.parse(getRequest.getURI().toString()).buildUpon();
					for (NameValuePair par : parameters) {
						uriBuilder.appendQueryParameter(par.getName(), par.getValue());
					}
					getRequest.setURI(URI.create(uriBuilder.build().toString()));
				}

				performRequest(getRequest);

				break;
			}
			case POST: {
				HttpPost postRequest = new HttpPost(url);
				if (headers != null) {
					// Add json headers to the request
					for (NameValuePair header : addJsonHeader(headers)) {
						postRequest.addHeader(header.getName(), header.getValue());
					}
				}

				// UrlEncode the parameters into the body
				if (parameters != null) {
					try {
						UrlEncodedFormEntity entity = new UrlEncodedFormEntity(parameters, "UTF-8");
						postRequest.setEntity(entity);
					} catch (UnsupportedEncodingException e) {
						throw new TriangleRuntimeException("UTF-8 Encoding is not supported your machine", e);
					}
				}

				performRequest(postRequest);

				break;
			}
		}
	}
	
	/**
	 * Appends to the caller's own list and returns that list, so each call adds another
	 * Content-Type entry to it.
	 */
	private ArrayList<NameValuePair> addJsonHeader(ArrayList<NameValuePair> headers) {
		headers.add(new BasicNameValuePair("Content-Type", "application/json"));
		return headers;
	}

	/**
	 * ClientProtocolException is a subclass of IOException, so it has to be caught first to keep
	 * its own message. The finally block shuts the connection manager down whether execute
	 * succeeds or throws.
	 */
	private void performRequest(HttpUriRequest request) {
		HttpClient client = new DefaultHttpClient();
		try
		{
		    HttpResponse response = client.execute(request);
		    // Record status code and description
		    statusCode = response.getStatusLine().getStatusCode();
			reasonPhrase = response.getStatusLine().getReasonPhrase();
		    // Read body stream.
		    HttpEntity entity = response.getEntity();
		    if (entity != null)
		    {
				InputStream instream = entity.getContent();
				responseBody = readStream(instream);
				instream.close();
		    }
		}
		catch (ClientProtocolException e)
		{
		    throw new TriangleRuntimeException("Http protocol not supported on this device.", e);
		}
		catch (IOException e)
		{
		    throw new TriangleRuntimeException("IO exception", e);
		}
		finally
		{
		    client.getConnectionManager().shutdown();
		}
	}
}

/*
 * Wraps an Apache HttpClient around one base URL to send JSON requests and multipart uploads and
 * return response bodies as strings. webInvoke builds a POST, GET, DELETE or PATCH request with
 * JSON headers and executes it with a shared context. It copies the server Date header into
 * sharedRespository. On a 401 it calls ReLogin, which posts stored credentials to the login
 * endpoint, saves the new key and replays the original call once. Instance fields keep the latest
 * request of each kind, the last response and StatusCode, which abort and callers read after a
 * call.
 */
package com.valtarex.sync;

import android.net.Uri;
import android.util.Log;

import com.valtarex.adapters.Multipart;
import com.valtarex.db.DatabaseHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class WebService
{
	/**
	 * Last response seen by webInvoke or webGet; webInvoke resets it to null when it builds a
	 * request.
	 */
	HttpResponse response = null;
	/**
	 * Latest request object of each method, kept so abort can cancel it; each is replaced only
	 * when a call of that method is built.
	 */
	HttpPost httpPost = null;
	HttpGet httpGet = null;
	HttpDelete httpDelete = null;
	HttpPatch httpPatch = null;
	public DefaultHttpClient httpClient;
	/**
	 * Single context reused by every webInvoke execution; webGet runs without it.
	 */
	HttpContext localContext;
	/**
	 * Holds webGet's result; webInvoke only clears it and returns its own builder text.
	 */
	private String ret;
	/**
	 * Set while ReLogin runs, so a 401 from the login call or from the replayed call does not
	 * start another re-login; recovery is limited to one attempt.
	 */
	private boolean reLoggingIn = false;
	/**
	 * Full target for webInvoke and uploads and the prefix for webGet; ReLogin swaps it briefly
	 * for the login endpoint.
	 */
	String webServiceUrl;
	/**
	 * Sent as the ApiKey header on POST and PATCH when non-null; GET and DELETE take the key from
	 * their data argument instead.
	 */
	public String ApiKey = null;
	public String site = null;
	public String DELETEBODY = null;

	/**
	 * HTTP status of the last webInvoke response; starts at 200 before any call and becomes -1
	 * when execution or reading throws.
	 */
	public int StatusCode = 200;

	public WebService(String actionUrl)
	{
		HttpParams myParams = new BasicHttpParams();

		// Both values are in milliseconds: 20000 allows 20 seconds to connect and 20 seconds of
		// socket inactivity while reading.
		HttpConnectionParams.setConnectionTimeout(myParams, 20000);
		HttpConnectionParams.setSoTimeout(myParams, 20000);

		httpClient = new DefaultHttpClient(myParams);
		localContext = new BasicHttpContext();

		webServiceUrl = actionUrl;
		if (!sharedRespository.SSLEnabled)
		{
			try
			{
				SSLSocketFactory sf = new SimpleSSLSocketFactory(null);
				sf.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
				HttpParams params = new BasicHttpParams();
				HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
				HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
				SchemeRegistry registry = new SchemeRegistry();
				registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
				registry.register(new Scheme("https", sf, 443));

				ClientConnectionManager ccm = new ThreadSafeClientConnManager(
						params, registry);
				httpClient = new DefaultHttpClient(ccm, params);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	private void disableSSLCertificateChecking()
	{
		TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager()
		{
			public X509Certificate[] getAcceptedIssuers()
			{
				return new X509Certificate[0];
			}

			@Override
			public void checkClientTrusted(X509Certificate[] arg0, String arg1)
					throws CertificateException
			{
				// Not implemented
			}

			@Override
			public void checkServerTrusted(X509Certificate[] arg0, String arg1)
					throws CertificateException
			{
				// Not implemented
			}
		} };

		try
		{
			SSLContext sc = SSLContext.getInstance("TLS");

			sc.init(null, trustAllCerts, new java.security.SecureRandom());

			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
			HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier()
			{
				@Override
				public boolean verify(String arg0, SSLSession arg1)
				{
					return true;
				}
			});

		} catch (KeyManagementException | NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Serializes any object to JSON text with Gson and sends it as application/json.
	 */
	public String webInvoke(String methodName, Object data)
	{
		return webInvoke(methodName, new Gson().toJson(data), "application/json");
	}

	/**
	 * Sends an already built string; for GET and DELETE this string is the API key rather than a
	 * body.
	 */
	public String webInvoke(String methodName, String data)
	{
		return webInvoke(methodName, data, "application/json");
	}

	/**
	 * Returns the body text, the result of ReLogin after a 401, or an empty string on failure;
	 * methodName is matched case-sensitively against POST, GET, DELETE and PATCH.
	 */
	private String webInvoke(String methodName, String data, String contentType)
	{
		ret = null;
		StringBuilder builder = new StringBuilder();

		// Only the request for the matching method is rebuilt; the other request fields keep their
		// earlier objects.
		if (methodName.equals("POST"))
		{
			httpPost = new HttpPost(webServiceUrl);
			response = null;

			httpPost.addHeader("Accept", "application/json");
			httpPost.addHeader("Accept-Charset", "utf-8");
			httpPost.setHeader("Content-Type", contentType);

			if (ApiKey != null)
				httpPost.setHeader("ApiKey", ApiKey);

			if (site != null)
				httpPost.setHeader("site", site);

			StringEntity tmp = null;

			try
			{
				// The body is encoded as UTF-8; if construction fails, tmp stays null and
				// setEntity receives null.
				tmp = new StringEntity(data, "UTF-8");
			} catch (UnsupportedEncodingException e)
			{
				Log.e("Asset Register", "HttpUtils : UnsupportedEncodingException : " + e);
			}

			httpPost.setEntity(tmp);
		} else if (methodName.equals("GET"))
		{
			httpGet = new HttpGet(webServiceUrl);
			response = null;

			httpGet.addHeader("Accept", "application/json");
			httpGet.addHeader("Accept-Charset", "utf-8");
			httpGet.setHeader("Content-Type", contentType);
			// GET carries no body, so data travels in the ApiKey header; this is why ReLogin puts
			// the new key into data for GET and DELETE.
			httpGet.setHeader("ApiKey", data);
			if (site != null)
				httpGet.setHeader("site", site);
		} else if (methodName.equals("DELETE"))
		{
			httpDelete = new HttpDelete(webServiceUrl);
			response = null;

			httpDelete.addHeader("Accept", "application/json");
			httpDelete.addHeader("Accept-Charset", "utf-8");
			httpDelete.setHeader("Content-Type", contentType);
			httpDelete.setHeader("ApiKey", data);

			if (site != null)
				httpDelete.setHeader("site", site);

		} else if (methodName.equals("PATCH"))
		{
			httpPatch = new HttpPatch(webServiceUrl);
			response = null;

			httpPatch.addHeader("Accept", "application/json");
			httpPatch.addHeader("Accept-Charset", "utf-8");
			httpPatch.setHeader("Content-Type", contentType);
			if (ApiKey != null)
				httpPatch.setHeader("ApiKey", ApiKey);

			if (site != null)
				httpPatch.setHeader("site", site);

			StringEntity tmp = null;

			try
			{
				tmp = new StringEntity(data, "UTF-8");
			} catch (UnsupportedEncodingException e)
			{
				Log.e("Asset Register", "HttpUtils : UnsupportedEncodingException : " + e);
			}
			httpPatch.setEntity(tmp);
		}
		try
		{
			// Each execution shares localContext with earlier calls on this instance.
			if (methodName.equals("POST"))
			{
				response = httpClient.execute(httpPost, localContext);
			} else if (methodName.equals("GET"))
			{
				response = httpClient.execute(httpGet, localContext);
			} else if (methodName.equals("DELETE"))
			{
				response = httpClient.execute(httpDelete, localContext);
			} else if (methodName.equals("PATCH"))
			{
				response = httpClient.execute(httpPatch, localContext);
			}
			// Remember the server's Date header
			if (response != null)
			{
				// Only the first Date header is kept; a response without one leaves the previous
				// sharedRespository value in place.
				Header[] headers = response.getHeaders("Date");
				if (headers.length != 0)
					sharedRespository.mDateHeader = headers[0].getValue();

				// Lines are joined with no separator because readLine drops terminators, so a body
				// "a\nb" comes back as "ab"; the stream is closed even if reading fails.
				InputStream inputStream = response.getEntity().getContent();
				try
				{
					BufferedReader reader = new BufferedReader(new InputStreamReader(
							inputStream));
					String line;
					while ((line = reader.readLine()) != null)
					{
						builder.append(line);
					}
				} finally
				{
					inputStream.close();
				}

				// On a 401 the body already read is discarded and replaced by what ReLogin
				// returns; the finally clears the flag even if ReLogin throws.
				StatusCode = response.getStatusLine().getStatusCode();
				if (StatusCode == 401 && !reLoggingIn)
				{
					builder = new StringBuilder();
					reLoggingIn = true;
					try
					{
						builder.append(ReLogin(webServiceUrl, methodName, data,
								contentType));
					} finally
					{
						reLoggingIn = false;
					}
				}
			}
		} catch (Exception e)
		{
			// A failure in executing or reading sets StatusCode to -1 and returns what the builder
			// holds so far; an SSLPeerUnverifiedException returns the fixed text "Invalid
			// Certificate Exception" instead.
			Log.e("Asset Register", "HttpUtils: " + e);
			StatusCode = -1;
			if (e instanceof SSLPeerUnverifiedException)
			{
				builder = new StringBuilder();
				builder.append("Invalid Certificate Exception");

			}

		}

		return builder.toString();

	}

	public String webGet(String urlAddr, Map<String, String> dataMap)
	{
		String url = webServiceUrl + urlAddr;
		int i = 0;
		String val = "";
		for (Map.Entry<String, String> entry : dataMap.entrySet())
		{
			// The entry count decides the separator: "?" before the first pair, "&" before every
			// later one.
			if (i == 0)
			{
				val = "?";
			} else
			{
				val = "&";
			}
			try
			{
				url += val + entry.getKey() + "="
						+ URLEncoder.encode(entry.getValue(), "UTF-8");
			} catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			i++;
		}
		httpGet = new HttpGet(url);
		Log.e("WebGetURL: ", url);
		try
		{
			response = httpClient.execute(httpGet);
		} catch (Exception ex)
		{
			Log.e("Asset Register:", "" + ex.getMessage());
			response = null;
			ret = null;
		}
		if (response != null)
		{
			try
			{
				ret = EntityUtils.toString(response.getEntity());
			} catch (IOException ex)
			{
				Log.e("Asset Register:", "" + ex.getMessage());
			}
		}

		return ret;
	}

	/**
	 * Converts an object to an org.json JSONObject by going through Gson's JSON text; it returns
	 * null when that text is not a JSON object, for example when data is null, an array or a
	 * string.
	 */
	public static JSONObject Object(Object data)
	{
		try
		{
			return new JSONObject(new Gson().toJson(data));
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Opens a plain GET through URLConnection, outside the Apache client and its headers, and
	 * follows redirects. It returns the body stream only for status 200; other statuses disconnect
	 * and return null. Non-HTTP URLs and connection errors become IOException, and the caller must
	 * close the returned stream.
	 */
	public InputStream getHttpStream(String urlString) throws IOException
	{
		InputStream in = null;
		int response = -1;

		URL url = new URL(urlString);
		URLConnection conn = url.openConnection();

		if (!(conn instanceof HttpURLConnection))
			throw new IOException("Not an HTTP connection");

		try
		{
			HttpURLConnection httpConn = (HttpURLConnection) conn;
			httpConn.setAllowUserInteraction(false);
			httpConn.setInstanceFollowRedirects(true);
			httpConn.setRequestMethod("GET");
			httpConn.connect();
			response = httpConn.getResponseCode();
			if (response == HttpURLConnection.HTTP_OK)
				in = httpConn.getInputStream();
			else
				httpConn.disconnect();
		} catch (Exception ex)
		{
			throw new IOException("Error connecting");
		}
		return in;
	}

	/**
	 * Posts a multipart form to the base URL with MemberRowId and the file at the Uri's path as
	 * part "file-1". It returns the reply text, or the exception message on IOException; a null
	 * reply becomes the string "null".
	 */
	public String uploadFile(String memberId, Uri fileUri)
	{
		String requestURL = webServiceUrl;
		try
		{
			java.io.File uploadFile1 = new java.io.File(fileUri.getPath());
			Multipart multipart = new Multipart(requestURL);
			multipart.addFormField("MemberRowId", memberId);
			multipart.addFilePart("file-1", uploadFile1);
			String response = multipart.finish();
			System.out.println("SERVER REPLIED:");
			System.out.println(response);
			return "" + response;
		} catch (IOException e)
		{
			System.err.println(e);
			return e.getMessage();
		}
	}

	/**
	 * Same multipart upload with Token, ItemRowId and the clock type's toString as fields; here
	 * fileUri is a plain file path, not a Uri, and type must be non-null.
	 */
	public String uploadFile(String token, String itemRowId,
			ClockRequest.ClockInOutType type, String fileUri)
	{
		String requestURL = webServiceUrl;
		try
		{
			java.io.File uploadFile = new java.io.File(fileUri);
			Multipart multipart = new Multipart(requestURL);
			multipart.addFormField("Token", token);
			multipart.addFormField("ItemRowId", itemRowId);
			multipart.addFormField("clockInOutType", type.toString());
			multipart.addFilePart("file-1", uploadFile);
			String response = multipart.finish();
			System.out.println("SERVER REPLIED:");
			System.out.println(response);
			return "" + response;
		} catch (IOException e)
		{
			System.err.println(e);
			return e.getMessage();
		}
	}

	/**
	 * Same multipart upload keyed by RowId and TableName instead of a member id.
	 */
	public String uploadFile(String rowId, String tableName, Uri fileUri)
	{
		String requestURL = webServiceUrl;
		try
		{
			java.io.File uploadFile1 = new java.io.File(fileUri.getPath());
			Multipart multipart = new Multipart(requestURL);
			multipart.addFormField("RowId", rowId);
			multipart.addFormField("TableName", tableName);
			multipart.addFilePart("file-1", uploadFile1);
			String response = multipart.finish();
			System.out.println("SERVER REPLIED:");
			System.out.println(response);
			return "" + response;
		} catch (IOException e)
		{
			System.err.println(e);
			return e.getMessage();
		}
	}

	public String uploadFile(String rowId, String tableName, List<String> Contacts,
			String subj, String body, Uri fileUri)
	{
		String requestURL = webServiceUrl;
		try
		{
			String ContactsList = "";
			// Joins contacts with commas, so [a, b, c] gives "a,b,c"; Contacts must be non-null.
			for (String contact : Contacts)
				if (ContactsList.equals(""))
					ContactsList += contact; 
				else 
					ContactsList += "," + contact;
			java.io.File uploadFile1 = new java.io.File(fileUri.getPath());
			Multipart multipart = new Multipart(requestURL);
			multipart.addFormField("RowId", rowId);
			multipart.addFormField("TableName", tableName);
			// Contacts, subject and body are sent only for a non-empty list, so an empty list
			// uploads just the row fields and the file.
			if (Contacts.size() != 0)
			{
				multipart.addFormField("ContactsList", ContactsList);
				multipart.addFormField("Subject", subj);
				multipart.addFormField("Body", body);
			}
			multipart.addFilePart("file-1", uploadFile1);
			String response = multipart.finish();
			System.out.println("SERVER REPLIED:");
			System.out.println(response);
			return "" + response;
		} catch (IOException e)
		{
			System.err.println(e);
			return e.getMessage();
		}
	}

	/**
	 * Logs in again with the server URL, user name, password and handheld id stored through
	 * DatabaseHelper, saves the returned key and replays the original request. It returns an empty
	 * string when the login reply is unusable or refused.
	 */
	public String ReLogin(String url, String methodName, String data,
			String contentType)
	{
		DatabaseHelper db = new DatabaseHelper(sharedRespository.appContext);
		String ServerURL = db.getValue(DatabaseHelper.SettingKey.ServerURL) + "/api/login/login/";
		// webInvoke always targets webServiceUrl, so the instance points at the login endpoint for
		// this one call and is restored right after it.
		this.webServiceUrl = ServerURL;
		GeneralRequest request = new GeneralRequest();
		request.Username = db.getValue(DatabaseHelper.SettingKey.ServerUserName);
		request.Password = db.getValue(DatabaseHelper.SettingKey.ServerPassword);
		// The stored HHID must be a decimal integer string.
		request.HandheldId = Integer.valueOf(db.getValue(DatabaseHelper.SettingKey.HHID));
		// This runs with reLoggingIn already true, so a 401 here is returned as text instead of
		// recursing; it also overwrites StatusCode.
		String output = webInvoke("POST", request);
		this.webServiceUrl = url;
		// A reply containing "File or directory not found", or equal to "{}", is treated as a
		// failed login.
		if (output.contains("File or directory not found")) return "";
		if (output.equals("{}")) return "";

		Type listType = new TypeToken<GeneralRequest>() {
		}.getType();
		GeneralRequest response = new Gson().fromJson(output, listType);
		if (response == null) return "";
		// The status is compared as text, so only the exact string "200" counts as success.
		if (!response.status.equals("200"))
		{
			String errorMsg = "*" + response.message;
			return "";
		} else
		{
			// The new key becomes this instance's ApiKey header and is persisted under APIKey. A
			// returned foreman row id is stored, and SubContractorId is set to "-1".
			ApiKey = response.apiKey;
			db.setValue(DatabaseHelper.SettingKey.APIKey, ApiKey);
			if (response.ForemanRowId != null)
			{
				db.setValue(DatabaseHelper.SettingKey.ForemanId,
						String.valueOf(response.ForemanRowId.longValue()));
				db.setValue(DatabaseHelper.SettingKey.SubContractorId, "-1");

			}
			this.webServiceUrl = url;

			// GET and DELETE carry the key in data, so the stale key is swapped for the new one;
			// POST and PATCH read the ApiKey field instead.
			if (methodName.equals("GET") || methodName.equals("DELETE"))
			{
				data = ApiKey;
			}
			// The replay still runs with reLoggingIn true, so a second 401 returns that response
			// body rather than trying again.
			return webInvoke(methodName, data, contentType);
		}
	}

	/**
	 * Removes every cookie from the current client's cookie store, so later requests send none of
	 * them.
	 */
	public void clearCookies()
	{
		// Clear cookies			 
		httpClient.getCookieStore().clear();
	}

	/**
	 * Aborts every request object this instance has built, which may be running on another thread;
	 * exceptions are only printed.
	 */
	public void abort()
	{
		try
		{
			if (httpClient != null)
			{
				System.out.println("Abort.");
				if (httpPost != null)
					httpPost.abort();
				if (httpGet != null)
					httpGet.abort();
				if (httpDelete != null)
					httpDelete.abort();
				if (httpPatch != null)
					httpPatch.abort();
			}
		} catch (Exception e)
		{
			System.out.println("Your App Name Here" + e);
		}
	}
}

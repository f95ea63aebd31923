/*
 * Sends HTTP GET, DELETE, POST and PUT requests through HttpURLConnection and packs each outcome
 * into a new LookupEntry holding the status code, the success body as label and the error text as
 * description. Every method sets 7000 ms connect and read timeouts, adds the map entries as
 * request headers, optionally writes a string body, and then reads the response. For statuses of
 * 400 and above, the error stream is read, and a JSON body with an "error" object holding "code"
 * and "message" overrides the entry's code and description. Failures of the connection itself come
 * back as ApiException, and no state is shared between calls.
 */
package com.kk.zhubojie.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.kk.zhubojie.db.entity.LookupEntry;
import com.zaltatro.framework.component.base.ApiException;

public class HttpHelper {

	/**
	 * Returns the body as label only for status 200, so codes such as 204 or 302 return an entry
	 * with just the code set. Every header map value must be a String, because the cast would
	 * throw ClassCastException otherwise.
	 */
	public static LookupEntry get(String path, Map<String, Object> args)
			throws ApiException {
		LookupEntry entry;
		URL url;
		BufferedReader in = null;
		HttpURLConnection request;
		String line = "";
		StringBuilder sb = new StringBuilder();
		entry = new LookupEntry();
		try {
			url = new URL(path);
			request = (HttpURLConnection) url.openConnection();
			// 7 * 1000 gives 7000 ms, the same value held in TIMEOUT_CONNECTTION and
			// TIMEOUT_SOCKET below.
			request.setConnectTimeout(7 * 1000);
			request.setReadTimeout(7 * 1000);
			if (args != null) {
				for (Iterator<String> iterator = args.keySet().iterator(); iterator
						.hasNext();) {
					String key = iterator.next();
					// addRequestProperty appends a value rather than replacing an earlier one for
					// the same key.
					request.addRequestProperty(key, (String) args.get(key));
				}
			}
			request.connect();
			int nCode = request.getResponseCode();
			entry.setCode(nCode);
			if (nCode == 200) {
				in = new BufferedReader(new InputStreamReader(
						request.getInputStream()));
				sb = new StringBuilder();
				// readLine strips line terminators, so a body of "a\nb" is stored as "ab".
				while ((line = in.readLine()) != null) {
					sb.append(line);
				}
				entry.setLabel(sb.toString());
			} else if (nCode >= 400) {
				in = new BufferedReader(new InputStreamReader(
						request.getErrorStream()));
				sb = new StringBuilder();
				while ((line = in.readLine()) != null) {
					sb.append(line);
				}
				String exBody = sb.toString();
				// The raw body is kept first, so the caller still gets the server text when the
				// JSON parse below fails.
				entry.setDescription(exBody);
				// the error body may carry a JSON error code and message
				try {
					JSONObject json = new JSONObject(exBody);
					// A missing "error", "code" or "message" throws JSONException before either
					// setter runs, so a partial match leaves the HTTP status and raw body in
					// place.
					final int code = json.getJSONObject("error").getInt("code");
					final String message = json.getJSONObject("error")
							.getString("message");
					entry.setCode(code);
					entry.setDescription(message);
				} catch (JSONException jex) {
					jex.printStackTrace();
				}
			}

		} catch (final MalformedURLException ex) {
			// The specific catches must come before IOException because all three are its
			// subclasses, and Java rejects a catch that can never be reached.
			throw ApiException.wrap(ex);
		} catch (final UnknownHostException ex) {
			throw ApiException.wrap(ex);
		} catch (final ConnectException ex) {
			throw ApiException.wrap(ex);
		} catch (final IOException ex) {
			ex.printStackTrace();
			throw ApiException.wrap(ex);
		} finally {
			// Only the reader is closed here, and the connection is not disconnected.
			if (in != null)
				try {
					in.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
		}
		return entry;
	}

	/**
	 * Timeouts in milliseconds, used by delete, post and put.
	 */
	static final int TIMEOUT_CONNECTTION = 7 * 1000;
	static final int TIMEOUT_SOCKET = 7 * 1000;

	/**
	 * Never reads a success body, so a successful delete yields an entry carrying only the status
	 * code.
	 */
	public static LookupEntry delete(String path, Map<String, Object> args)
			throws ApiException {
		URL url;
		HttpURLConnection request = null;
		LookupEntry entry;
		entry = new LookupEntry();
		try {
			url = new URL(path);
			request = (HttpURLConnection) url.openConnection();
			request.setConnectTimeout(TIMEOUT_CONNECTTION);
			request.setReadTimeout(TIMEOUT_SOCKET);
			if (args != null) {
				for (Iterator<String> iterator = args.keySet().iterator(); iterator
						.hasNext();) {
					String key = iterator.next();
					request.addRequestProperty(key,
							(String) args.get(key));
				}
			}
			// The method must be set before getResponseCode, because that call is what sends the
			// request.
			request.setRequestMethod("DELETE");
			int nCode = request.getResponseCode();
			entry.setCode(nCode);
			if (nCode >= 400) {
				BufferedReader in = new BufferedReader(new InputStreamReader(
						request.getErrorStream()));
				String line = "";
				StringBuilder sb = new StringBuilder();
				while ((line = in.readLine()) != null) {
					sb.append(line);
				}
				String exBody = sb.toString();
				entry.setDescription(exBody);
				try {
					JSONObject json = new JSONObject(exBody);
					final int code = json.getJSONObject("error").getInt("code");
					final String message = json.getJSONObject("error")
							.getString("message");
					entry.setCode(code);
					entry.setDescription(message);
				} catch (JSONException jex) {
					jex.printStackTrace();
				}
			}
			// A 403 status forces the code back to 403, overriding any code taken from the JSON
			// error body.
			if (nCode == 403) {
				entry.setCode(403);
			}
		} catch (final MalformedURLException ex) {
			throw ApiException.wrap(ex);
		} catch (final UnknownHostException ex) {
			throw ApiException.wrap(ex);
		} catch (final ConnectException ex) {
			throw ApiException.wrap(ex);
		} catch (final IOException ex) {
			ex.printStackTrace();
			throw ApiException.wrap(ex);
		} finally {
			// Disconnect runs on both normal and exceptional exits, once the connection object
			// exists.
			if (request != null) {
				request.disconnect();
			}
		}
		return entry;
	}

	/**
	 * Unlike get, this method also declares IOException, but every IOException raised inside the
	 * try is wrapped in ApiException.
	 */
	public static LookupEntry post(String path, Map<String, Object> args,
								   String jsonstring) throws IOException,
			ApiException {
		LookupEntry entry;
		URL url;
		HttpURLConnection connection = null;
		entry = new LookupEntry();
		try {
			url = new URL(path);
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(TIMEOUT_CONNECTTION);
			connection.setReadTimeout(TIMEOUT_SOCKET);
			if (args != null) {
				for (Iterator<String> iterator = args.keySet().iterator(); iterator
						.hasNext();) {
					String key = iterator.next();
					connection.addRequestProperty(key, (String) args.get(key));
				}
			}
			connection.setRequestMethod("POST");
			connection.setDoInput(true);
			connection.setDoOutput(true);
			// With a null body, nothing is written and connect is skipped, and getResponseCode
			// then sends a POST with an empty body.
			if (jsonstring != null) {
				connection.connect();
				// PrintWriter encodes with the platform default charset, so non-ASCII JSON depends
				// on the runtime's setting.
				PrintWriter writer = new PrintWriter(connection
						.getOutputStream());
				writer.write(jsonstring);
				writer.flush();
				writer.close();
			}
			int nCode = connection.getResponseCode();
			entry.setCode(nCode);
			// Only 200 fills the label, so a 201 reply is returned with just its code.
			if (nCode == 200) {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(connection.getInputStream()));
				String line;
				StringBuilder sb = new StringBuilder();
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
				String tmp = sb.toString();
				entry.setLabel(tmp);
			}
			if (nCode >= 400) {
				BufferedReader in = new BufferedReader(new InputStreamReader(
						connection.getErrorStream()));
				String line = "";
				StringBuilder sb = new StringBuilder();
				while ((line = in.readLine()) != null) {
					sb.append(line);
				}
				// Unlike the other methods, the raw error text is not stored, so description stays
				// unset unless the JSON parse succeeds.
				String exBody = sb.toString();
				try {
					JSONObject json = new JSONObject(exBody);
					final int code = json.getJSONObject("error").getInt("code");
					final String message = json.getJSONObject("error")
							.getString("message");
					entry.setCode(code);
					entry.setDescription(message);
				} catch (JSONException jex) {
					jex.printStackTrace();
				}
			}
		} catch (final MalformedURLException ex) {
			throw ApiException.wrap(ex);
		} catch (final UnknownHostException ex) {
			throw ApiException.wrap(ex);
		} catch (final ConnectException ex) {
			throw ApiException.wrap(ex);
		} catch (final IOException ex) {
			ex.printStackTrace();
			throw ApiException.wrap(ex);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return entry;
	}

	/**
	 * The argument order differs from post: URL, then body, then headers.
	 */
	public static LookupEntry put(String urlString, String jsonString,
								  Map<String, Object> args) throws ApiException,
			IOException {
		HttpURLConnection conn = null;
		BufferedReader in = null;
		PrintWriter wr = null;
		String line = "";
		StringBuilder sb = new StringBuilder();
		LookupEntry entry = new LookupEntry();
		try {
			final URL url = new URL(urlString);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(TIMEOUT_CONNECTTION);
			conn.setReadTimeout(TIMEOUT_SOCKET);
			if (args != null) {
				for (Iterator<String> iterator = args.keySet().iterator(); iterator
						.hasNext();) {
					String key = iterator.next();
					conn.addRequestProperty(key,
							(String) args.get(key));
				}
			}
			conn.setRequestMethod("PUT");
			if (jsonString != null) {
				// Output is enabled only when there is a body, so a PUT without one sends no
				// request body.
				conn.setDoOutput(true);
				wr = new PrintWriter(conn.getOutputStream());
				wr.write(jsonString);
				wr.flush();
				wr.close();
			}
			int nCode = conn.getResponseCode();
			entry.setCode(nCode);
			if (nCode == 200) {
				in = new BufferedReader(new InputStreamReader(
						conn.getInputStream()));
				sb = new StringBuilder();
				while ((line = in.readLine()) != null) {
					sb.append(line);
				}
				// As in get, only 200 yields a label, and other 2xx and 3xx codes carry just the
				// status.
				entry.setLabel(sb.toString());
			} else if (nCode >= 400) {
				in = new BufferedReader(new InputStreamReader(
						conn.getErrorStream()));
				sb = new StringBuilder();
				while ((line = in.readLine()) != null) {
					sb.append(line);
				}
				String exBody = sb.toString();
				entry.setDescription(exBody);
				try {
					JSONObject json = new JSONObject(exBody);
					final int code = json.getJSONObject("error").getInt("code");
					final String message = json.getJSONObject("error")
							.getString("message");
					entry.setCode(code);
					entry.setDescription(message);
				} catch (JSONException jex) {
					jex.printStackTrace();
				}
			}
		} catch (final MalformedURLException ex) {
			throw ApiException.wrap(ex);
		} catch (final UnknownHostException ex) {
			throw ApiException.wrap(ex);
		} catch (final ConnectException ex) {
			throw ApiException.wrap(ex);
		} catch (final IOException ex) {
			ex.printStackTrace();
			throw ApiException.wrap(ex);
		} finally {
			if (wr != null) {
				wr.close();
			}
			// An IOException from this close is not caught here and reaches the caller as the
			// declared IOException.
			if (in != null) {
				in.close();
			}
		}
		return entry;

	}

	/**
	 * A POST variant that treats 201 Created as success, while post treats 200 as success.
	 */
	public static LookupEntry create(String path, String body,
									 Map<String, Object> headers) throws ApiException {

		LookupEntry entry;
		URL url;
		BufferedReader in = null;
		PrintWriter wr = null;
		HttpURLConnection request;
		entry = new LookupEntry();
		try {
			url = new URL(path);
			request = (HttpURLConnection) url.openConnection();
			request.setConnectTimeout(7 * 1000);
			request.setReadTimeout(7 * 1000);
			if (headers != null) {
				for (Iterator<String> iterator = headers.keySet().iterator(); iterator
						.hasNext();) {
					String key = iterator.next();
					request.addRequestProperty(key, (String) headers.get(key));
				}
			}
			request.setDoOutput(true);
			request.setDoInput(true);
			request.setRequestMethod("POST");
			// Caches are disabled, and redirects are followed automatically before the final
			// status is read.
			request.setUseCaches(false);
			request.setInstanceFollowRedirects(true);
			// Connecting before getOutputStream is allowed, since doOutput and the method are
			// already set.
			request.connect();
			if (body != null) {
				wr = new PrintWriter(request.getOutputStream());
				wr.write(body);
				wr.flush();
				wr.close();
			}
			int nCode = request.getResponseCode();
			entry.setCode(nCode);
			// A 200 reply does not fill the label here, because only 201 is read as a success
			// body.
			if (nCode == 201) {
				in = new BufferedReader(new InputStreamReader(
						request.getInputStream()));
				String line = "";
				StringBuilder sb = new StringBuilder();
				while ((line = in.readLine()) != null) {
					sb.append(line);
				}
				String tmp = sb.toString();
				entry.setLabel(tmp);
			} else if (nCode >= 400) {
				in = new BufferedReader(new InputStreamReader(
						request.getErrorStream()));
				String line = "";
				StringBuilder sb = new StringBuilder();
				while ((line = in.readLine()) != null) {
					sb.append(line);
				}
				String exBody = sb.toString();
				entry.setDescription(exBody);
				try {
					JSONObject json = new JSONObject(exBody);
					final int code = json.getJSONObject("error").getInt("code");
					final String message = json.getJSONObject("error")
							.getString("message");
					entry.setCode(code);
					entry.setDescription(message);
				} catch (JSONException jex) {
					jex.printStackTrace();
				}
			}
		} catch (final MalformedURLException ex) {
			throw ApiException.wrap(ex);
		} catch (final UnknownHostException ex) {
			throw ApiException.wrap(ex);
		} catch (final ConnectException ex) {
			throw ApiException.wrap(ex);
		} catch (final IOException ex) {
			ex.printStackTrace();
			throw ApiException.wrap(ex);
		} finally {
			if (wr != null) {
				wr.close();
			}
			if (in != null) {
				// Unlike put, a failure while closing the reader is printed and swallowed, so the
				// built entry is still returned.
				try {
					in.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		return entry;
	}

}

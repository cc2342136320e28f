/* Stand-in for xUtils 2 (not served by any reachable registry), written from the app's callers. */
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.ResponseStream;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;

/** HTTP over HttpURLConnection; send() works on a background thread and answers on the main thread. */
public class HttpUtils {
	private static final int TIMEOUT = 15000;

	/**
	 * The only place that knows the system property server.address (e.g. http://127.0.0.1:8089): when it is
	 * set, the scheme and host (with port) of an http(s) url are replaced by it, path and query kept. Any
	 * other string (a file path) is returned as it is.
	 */
	public static String resolve(String url) {
		String address = System.getProperty("server.address");
		if (url == null || address == null || address.isEmpty()) {
			return url;
		}
		address = address.replaceAll("/+$", "");
		return url.replaceFirst("^(?i)https?://[^/?#]*", Matcher.quoteReplacement(address));
	}

	/** No cache is kept by this stand-in, so every request reaches the server; the value is ignored. */
	public HttpUtils configCurrentHttpCacheExpiry(long expiry) {
		return this;
	}

	public <T> void send(HttpRequest.HttpMethod method, String url, RequestCallBack<T> callBack) {
		send(method, url, null, callBack);
	}

	/** onSuccess gets the body text of a 2xx answer; any other answer or no answer goes to onFailure. */
	@SuppressWarnings("unchecked")
	public <T> void send(final HttpRequest.HttpMethod method, final String url, final RequestParams params,
			final RequestCallBack<T> callBack) {
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection conn = open(method, url, params);
					final int code = conn.getResponseCode();
					if (code / 100 == 2) {
						final ResponseInfo<T> info = new ResponseInfo<T>(code, (T) readText(conn.getInputStream()));
						main.post(new Runnable() {
							public void run() {
								callBack.onSuccess(info);
							}
						});
					} else {
						final String msg = conn.getResponseMessage();
						conn.disconnect();
						main.post(new Runnable() {
							public void run() {
								callBack.onFailure(new HttpException(code, msg), msg);
							}
						});
					}
				} catch (final Exception e) {
					main.post(new Runnable() {
						public void run() {
							callBack.onFailure(new HttpException(e), e.toString());
						}
					});
				}
			}
		}, "xUtils-http").start();
	}

	/** Blocks until the answer starts; a non-2xx answer or no answer throws. */
	public ResponseStream sendSync(HttpRequest.HttpMethod method, String url) throws HttpException {
		try {
			HttpURLConnection conn = open(method, url, null);
			int code = conn.getResponseCode();
			if (code / 100 != 2) {
				String msg = conn.getResponseMessage();
				conn.disconnect();
				throw new HttpException(code, msg);
			}
			return new ResponseStream(conn.getInputStream());
		} catch (IOException e) {
			throw new HttpException(e);
		}
	}

	private static HttpURLConnection open(HttpRequest.HttpMethod method, String url, RequestParams params)
			throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(resolve(url)).openConnection();
		conn.setRequestMethod(method.name());
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		conn.setUseCaches(false);
		if (params != null && (method == HttpRequest.HttpMethod.POST || method == HttpRequest.HttpMethod.PUT)) {
			params.writeTo(conn);
		}
		return conn;
	}

	private static String readText(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}
}

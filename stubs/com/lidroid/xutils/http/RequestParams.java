/* Stand-in for xUtils 2 (not served by any reachable registry), written from the app's callers. */
package com.lidroid.xutils.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The body of a request: a JSON text when setBodyContent was called (the form fields are then not sent),
 * otherwise the form fields and files as multipart/form-data.
 */
public class RequestParams {
	private final List<Object[]> parts = new ArrayList<Object[]>();
	private String bodyContent;

	public void addBodyParameter(String name, String value) {
		parts.add(new Object[] { name, value });
	}

	public void addBodyParameter(String name, File file) {
		parts.add(new Object[] { name, file });
	}

	public void setBodyContent(String json) {
		bodyContent = json;
	}

	/** Writes the body into the connection (called by HttpUtils before the request is sent). */
	public void writeTo(HttpURLConnection conn) throws IOException {
		if (bodyContent == null && parts.isEmpty()) {
			return;
		}
		String boundary = "xUtilsBoundary" + System.nanoTime();
		conn.setRequestProperty("Content-Type", bodyContent != null ? "application/json;charset=UTF-8"
				: "multipart/form-data; boundary=" + boundary);
		conn.setDoOutput(true);
		try (OutputStream out = conn.getOutputStream()) {
			if (bodyContent != null) {
				out.write(bodyContent.getBytes(StandardCharsets.UTF_8));
				return;
			}
			for (Object[] part : parts) {
				StringBuilder head = new StringBuilder("--").append(boundary)
						.append("\r\nContent-Disposition: form-data; name=\"").append(part[0]).append('"');
				if (part[1] instanceof File) {
					File file = (File) part[1];
					head.append("; filename=\"").append(file.getName())
							.append("\"\r\nContent-Type: application/octet-stream\r\n\r\n");
					out.write(head.toString().getBytes(StandardCharsets.UTF_8));
					try (InputStream in = new FileInputStream(file)) {
						byte[] buf = new byte[8192];
						for (int n; (n = in.read(buf)) > 0;) {
							out.write(buf, 0, n);
						}
					}
				} else {
					head.append("\r\n\r\n").append(part[1] == null ? "" : part[1]);
					out.write(head.toString().getBytes(StandardCharsets.UTF_8));
				}
				out.write("\r\n".getBytes(StandardCharsets.UTF_8));
			}
			out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		}
	}
}

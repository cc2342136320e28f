/* Stand-in for xUtils 2 (not served by any reachable registry), written from the app's callers. */
package com.lidroid.xutils.http;

import java.io.IOException;
import java.io.InputStream;

/** The body of a HttpUtils.sendSync answer; closing it closes the connection's stream. */
public class ResponseStream extends InputStream {
	private final InputStream in;

	public ResponseStream(InputStream in) {
		this.in = in;
	}

	@Override
	public int read() throws IOException {
		return in.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return in.read(b, off, len);
	}

	@Override
	public int available() throws IOException {
		return in.available();
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}

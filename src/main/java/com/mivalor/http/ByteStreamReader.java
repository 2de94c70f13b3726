/*
 * Adapts a byte InputStream to the Reader interface by turning each byte into the char with the
 * same value (ISO-8859-1), so no multi-byte decoding takes place.
 */
package com.mivalor.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

public final class ByteStreamReader extends Reader {

	private final InputStream stream;
	
	
	public ByteStreamReader(InputStream in) {
		this.stream = in;
	}
	
	@Override
	public final void close() throws IOException {
		stream.close();
	}
	
	@Override
	public final int read() throws IOException {
	   // Returns the raw byte as 0–255 or -1 at end of stream, which already equals its ISO-8859-1
	   // char value.
	   return stream.read();
	}
	
	@Override
	public final int read(char[] cbuf) throws IOException {
		return read(cbuf, 0, cbuf.length);
	}
	
	@Override
	public final int read(char[] cbuf, int off, int len) throws IOException {
		final byte[] bytebuffer = new byte[len];
		final int in = stream.read(bytebuffer, 0, len);
		// At end of stream in is -1; Math.max turns that into an empty string, so nothing is
		// copied and -1 is passed on.
		final char[] charbuf = new String(bytebuffer, 0, Math.max(in, 0), StandardCharsets.ISO_8859_1).toCharArray();
		System.arraycopy(charbuf, 0, cbuf, off, charbuf.length);
		return in;
	}
	
}

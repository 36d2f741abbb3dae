package de.ixnelin.dc.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {
	/**
	 * Reads to end of stream; the stream is not closed.
	 */
	public static byte[] stream2abyte(InputStream in) throws IOException {
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		copy(in, out);
		return out.toByteArray();
	}

	public static void copy(InputStream in, OutputStream out) throws IOException {
		final byte[] buf=new byte[8192];

		int len=in.read(buf);
		// read() may return fewer bytes than requested before the end of the stream
		while(len>0) {
			out.write(buf, 0, len);
			len=in.read(buf);
		}
	}
	
	/**
	 * Read a resource
	 *
	 * @throws NullPointerException if not found
	 */
	public static String readRessource(String resName) {
		// A missing resource yields null, and copy() then throws NullPointerException. Names
		// without a leading '/' resolve against this package.
		return read(StreamUtils.class.getResourceAsStream(resName));
	}

	public static String read(InputStream s) {
		try (InputStream in = s) {
			// Bytes are decoded as UTF-8, and I/O failures are rethrown unchecked. The stream is closed.
			return new String(StreamUtils.stream2abyte(in), "UTF-8");
		} catch(IOException e) {
			throw new RuntimeException(e);
		}
	}

}

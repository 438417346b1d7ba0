/*
 * Reads one line from a raw input stream byte by byte, so the stream stays positioned right after
 * the '\n' and the bytes that follow remain for the caller.
 */
package com.welsaza.sytanor.httpserver;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class IOUtils {

	/**
	 * Liest eine Zeile Byte für Byte, damit nach dem '\n' nichts verbraucht wird.
	 * 
	 * @return die Zeile ohne "\r\n" bzw. "\n", als UTF-8 gelesen
	 * @throws EOFException wenn der Stream vor dem ersten Byte der Zeile endet
	 */
	public static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b = in.read();
		// Only a stream already at its end throws, while an empty line still returns "".
		if (b < 0) {
			throw new EOFException("end of stream before line");
		}
		// bis '\n' oder Ende des Streams
		while (b >= 0 && b != '\n') {
			line.write(b);
			b = in.read();
		}
		// If the stream ends without '\n', the bytes collected so far are returned as the last
		// line.
		byte[] bytes = line.toByteArray();
		int len = bytes.length;
		// '\r' vor dem '\n' abschneiden
		if (len > 0 && bytes[len - 1] == '\r') {
			len--;
		}
		return new String(bytes, 0, len, "UTF-8");
	}
}

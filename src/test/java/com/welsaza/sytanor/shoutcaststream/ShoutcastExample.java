/*
 * Manual example run as a JUnit test that opens a ShoutcastInputStream on the URL in the system
 * property url. It prints the station and title callbacks, copies up to bytes (default 100000)
 * audio bytes to the file named by out, and finally prints the mime type and byte count.
 */
package com.welsaza.sytanor.shoutcaststream;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Beispiel: mvn -q test -Dtest=ShoutcastExample -Durl=URL -Dout=FILE -Dbytes=N
 * Robolectric steht für Android (android.util.Log).
 */
@RunWith(RobolectricTestRunner.class)
public class ShoutcastExample {

	@Test
	public void listen() throws Exception {
		URL url = new URL(System.getProperty("url"));
		int bytes = Integer.parseInt(System.getProperty("bytes", "100000"));
		IShoutcastListener listener = new IShoutcastListener() {
			public void handleInitialMetaData(String icyName, String icyGenre, boolean hasMetaint, Map<String,String> headers) {
				System.out.println("station: " + icyName + ", genre: " + icyGenre + ", titles: " + hasMetaint);
			}
			public void metadataReceived(String streamTitle, Map<String,String> metadata) {
				System.out.println(metadata == null ? "refused: " + streamTitle : "title: " + streamTitle);
			}
		};
		ShoutcastInputStream in;
		try {
			in = new ShoutcastInputStream(url, listener);
		} catch (Exception e) {
			System.out.println(e);
			return;
		}
		// Audio ohne Metadaten in die Datei kopieren
		int written = 0;
		try (OutputStream out = new FileOutputStream(System.getProperty("out"))) {
			byte[] buf = new byte[4096];
			int n;
			// Each read asks only for the bytes still wanted, so with bytes=10000 the third read
			// asks for 1808 instead of 4096, and a read returning 0 or -1 also ends the loop.
			while (written < bytes && (n = in.read(buf, 0, Math.min(buf.length, bytes - written))) > 0) {
				out.write(buf, 0, n);
				written += n;
			}
		} finally {
			// Closed in finally so the connection is released even if writing the file fails.
			in.close();
		}
		System.out.println("mime type: " + in.getMimeType() + ", bytes written: " + written);
	}
}

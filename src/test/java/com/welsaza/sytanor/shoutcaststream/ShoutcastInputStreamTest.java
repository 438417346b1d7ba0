/*
 * Tests ShoutcastInputStream against a local ServerSocket that replays canned byte answers, one
 * per incoming connection, while the listener's callbacks are recorded as strings in heard. Each
 * test queues answers with serve, opens the stream via open, and then checks the audio bytes read
 * back, the mime type and the order of the recorded callbacks. Metadata blocks come from block, so
 * they match the interval sent in icy-metaint and a length byte that counts 16-byte units.
 */
package com.welsaza.sytanor.shoutcaststream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShoutcastInputStreamTest {

	private static final String OK = "ICY 200 OK\r\n";

	private ServerSocket server;
	private String base;
	/** was der Listener bekommt, als Text */
	private final List<String> heard = new ArrayList<String>();
	/**
	 * Records each callback as one string, where "refused" marks a null metadata map, and
	 * headers.get("x-extra") checks that a header sent as X-Extra arrives with a lowercase key.
	 */
	private final IShoutcastListener listener = new IShoutcastListener() {
		public void metadataReceived(String streamTitle, Map<String,String> metadata) {
			heard.add(metadata == null ? "refused " + streamTitle : "title " + streamTitle + " " + metadata);
		}
		public void handleInitialMetaData(String icyName, String icyGenre, boolean hasMetaint, Map<String,String> headers) {
			heard.add("station " + icyName + " " + icyGenre + " " + hasMetaint + " " + headers.get("x-extra"));
		}
	};

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system choose a free port, and base holds the matching URL prefix.
		server = new ServerSocket(0);
		base = "http://localhost:" + server.getLocalPort();
	}

	@After
	public void stopServer() throws IOException {
		server.close();
	}

	/** beantwortet jede Verbindung der Reihe nach mit einer der Antworten */
	private void serve(final byte[]... answers) {
		// One background thread serves the answers in order, so the n-th connection the stream
		// opens gets the n-th answer; an IOException, such as accept failing once stopServer
		// closes the socket, ends the thread.
		new Thread() {
			public void run() {
				for (byte[] answer : answers) {
					try (Socket s = server.accept()) {
						// Anfrage bis zur Leerzeile lesen
						InputStream in = s.getInputStream();
						// Counts consecutive '\n' and skips '\r', so "\r\n\r\n" ends the request
						// header; any other byte resets the count, and end of stream also stops
						// the loop.
						for (int c = 0, nl = 0; nl < 2 && c >= 0; ) {
							c = in.read();
							nl = c == '\n' ? nl + 1 : (c == '\r' ? nl : 0);
						}
						// The socket is closed after writing, which ends the response for the
						// reader.
						s.getOutputStream().write(answer);
					} catch (IOException e) {
						return;
					}
				}
			}
		}.start();
	}

	/** Strings als UTF-8, byte[] wie sie sind */
	private static byte[] bytes(Object... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Object p : parts) {
			// A part that is neither a String nor a byte[] fails with ClassCastException.
			byte[] b = p instanceof String ? ((String) p).getBytes(StandardCharsets.UTF_8) : (byte[]) p;
			out.write(b, 0, b.length);
		}
		return out.toByteArray();
	}

	/** Icy-Metadatenblock: Längenbyte, Text mit Null-Bytes auf 16 aufgefüllt */
	private static byte[] block(String text) {
		byte[] t = text.getBytes(StandardCharsets.UTF_8);
		// Rounds the text up to whole 16-byte units, so 25 bytes of text give a length byte of 2
		// and 33 bytes in all, zero-padded.
		byte[] b = new byte[1 + (t.length + 15) / 16 * 16];
		b[0] = (byte) ((t.length + 15) / 16);
		System.arraycopy(t, 0, b, 1, t.length);
		return b;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Asks for at most 7 bytes at a time so that requests straddle the metadata blocks; with
		// metaint 10, the second request covers bytes 7 to 13.
		byte[] buf = new byte[7];
		for (int n; (n = in.read(buf)) > 0; )
			out.write(buf, 0, n);
		in.close();
		return out.toByteArray();
	}

	private static String text(byte[] b) {
		return new String(b, StandardCharsets.UTF_8);
	}

	private ShoutcastInputStream open(String path) throws IOException {
		return new ShoutcastInputStream(new URL(base + path), listener);
	}

	@Test
	public void listenHandsBackAudioWithoutMetadataAndReportsTitles() throws IOException {
		serve(bytes(OK, "icy-name: Radio Eins\r\nIcy-Genre: Pop\r\nX-Extra: yes\r\n",
				"Content-Type: audio/aacp\r\nicy-metaint: 10\r\n\r\n",
				"0123456789", block("StreamTitle='Erster - Titel';"),
				"abcdefghij", block("StreamTitle='Zweiter';StreamUrl='x';"), "ABCDE"));
		ShoutcastInputStream in = open("/live");
		// The station callback arrives during construction, before any audio is read.
		assertEquals("[station Radio Eins Pop true yes]", heard.toString());
		assertEquals("audio/aacp", in.getMimeType());
		// Both blocks are removed, leaving the audio as 10 bytes, 10 bytes and the 5-byte tail
		// before end of stream.
		assertEquals("0123456789abcdefghijABCDE", text(readAll(in)));
		assertEquals("[station Radio Eins Pop true yes, title Erster - Titel {StreamTitle=Erster - Titel}, "
				+ "title Zweiter {StreamTitle=Zweiter, StreamUrl=x}]", heard.toString());
	}

	@Test
	public void redirectIsFollowed() throws IOException {
		// Same local server under https, used to check that a redirect to https is refused and not
		// fetched.
		String secure = base.replace("http:", "https:") + "/stream";
		// Four answers for two opens: a redirect and then the stream for the first, and a redirect
		// to https for the second, whose OK is never requested.
		serve(bytes("HTTP/1.0 302 Found\r\nLocation: " + base + "/stream\r\n\r\n"),
				bytes(OK, "icy-name: Ziel\r\n\r\n", "audio"),
				bytes("HTTP/1.0 302 Found\r\nLocation: " + secure + "\r\n\r\n"), bytes(OK, "\r\n"));
		ShoutcastInputStream in = open("/");
		assertEquals("[station Ziel null false null]", heard.toString());
		assertEquals("audio", text(readAll(in)));
		// ein https-Ziel wird nicht als http angefragt
		try {
			open("/");
			fail();
		} catch (IOException e) {
			assertEquals(secure + " is not a http URL", e.getMessage());
		}
	}

	@Test
	public void playlistIsFollowedToFirstUrlLine() throws IOException {
		// A comment line, blank and whitespace-only lines and an #EXTINF line come before the
		// first URL; only /live is opened, and no answer is queued for /other.
		serve(bytes("HTTP/1.0 200 OK\r\nContent-Type: audio/x-mpegurl\r\n\r\n",
				"#EXTM3U\r\n\r\n  \n#EXTINF:-1,Radio\r\n" + base + "/live\r\n" + base + "/other\r\n"),
				bytes(OK, "icy-name: Aus der Liste\r\n\r\n", "audio"));
		ShoutcastInputStream in = open("/live.m3u");
		assertEquals("[station Aus der Liste null false null]", heard.toString());
		assertEquals("audio", text(readAll(in)));
	}

	@Test
	public void refusalsReachListenerAndAreThrown() throws IOException {
		// A 404, an ICY code with only two digits, and ICY 200 without a reason phrase all count
		// as refusals.
		serve(bytes("HTTP/1.0 404 Not Found\r\n\r\n"), bytes("ICY 20 OK\r\n\r\n"), bytes("ICY 200\r\n\r\n"));
		for (String line : new String[] { "HTTP/1.0 404 Not Found", "ICY 20 OK", "ICY 200" }) {
			try {
				open("/");
				fail(line);
			} catch (IOException e) {
				assertEquals(line, e.getMessage());
			}
		}
		// Each refusal reaches metadataReceived with the status line and a null map before the
		// IOException is thrown.
		assertEquals("[refused HTTP/1.0 404 Not Found, refused ICY 20 OK, refused ICY 200]", heard.toString());
		try {
			// A non-http scheme throws IllegalArgumentException, so the listener gets no fourth
			// call.
			new ShoutcastInputStream(new URL("ftp://localhost/live"), listener);
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals(3, heard.size());
		}
	}

	@Test
	public void streamWithoutMetaintIsHandedBackAsSent() throws IOException {
		// Without icy-metaint the block-shaped bytes are plain audio and come back unchanged, with
		// no title callback.
		byte[] audio = bytes("0123456789", block("StreamTitle='kein Block';"), "abc");
		serve(bytes(OK, "content-type: audio/mpeg\r\n\r\n", audio));
		ShoutcastInputStream in = open("/");
		assertArrayEquals(audio, readAll(in));
		assertEquals("[station null null false null]", heard.toString());
	}

	@Test
	public void byteReadsAndArrayReadsSkipTheSameBlocks() throws IOException {
		// With interval 4, three single-byte reads are followed by an array read starting one byte
		// before the first block.
		serve(bytes(OK, "icy-metaint: 4\r\n\r\n", "0123", block("StreamTitle='A';"), "4567",
				block("StreamTitle='B';"), "89"));
		ShoutcastInputStream in = open("/");
		StringBuilder got = new StringBuilder();
		got.append((char) in.read()).append((char) in.read()).append((char) in.read());
		byte[] buf = new byte[3];
		int n = in.read(buf, 0, 3);
		got.append(text(buf).substring(0, n));
		for (int c; (c = in.read()) >= 0; )
			got.append((char) c);
		assertEquals("0123456789", got.toString());
		// The station callback plus one title for each of the two blocks.
		assertEquals(3, heard.size());
	}

	@Test
	public void emptyAndZeroPaddedBlocks() throws IOException {
		// Two 16-byte units, 33 bytes in all; the title text is 17 bytes because Ü takes two in
		// UTF-8, and the zeros after it must not reach the value.
		byte[] padded = new byte[33];
		padded[0] = 2;
		System.arraycopy("StreamTitle='Ü';".getBytes(StandardCharsets.UTF_8), 0, padded, 1, 17);
		// A lone zero length byte is an empty block and gives no callback, while a block without
		// key-value pairs still gives a title callback with null and an empty map.
		serve(bytes(OK, "icy-metaint: 3\r\n\r\n", "abc", new byte[] { 0 }, "def", padded, "ghi",
				block("nothing here"), "jkl"));
		ShoutcastInputStream in = open("/");
		assertEquals("abcdefghijkl", text(readAll(in)));
		assertEquals("[station null null true null, title Ü {StreamTitle=Ü}, title null {}]", heard.toString());
	}

	@Test
	public void mimeTypeDropsParametersAndDefaultsToMpeg() throws IOException {
		// The second answer has no Content-Type, so the mime type falls back to audio/mpeg.
		serve(bytes(OK, "Content-Type: audio/ogg; codecs=vorbis\r\n\r\n"), bytes(OK, "\r\n"));
		assertEquals("audio/ogg", open("/").getMimeType());
		assertEquals("audio/mpeg", open("/").getMimeType());
	}

	/**
	 * The timeout ends the test if reading the status line blocks.
	 */
	@Test(timeout = 10000)
	public void streamEndingBeforeStatusLineIsAnError() throws IOException {
		// The server closes the connection without sending a byte.
		serve(new byte[0]);
		try {
			open("/");
			fail();
		} catch (IOException e) {
			// The listener must not be called when no status line was read.
			assertFalse(heard.toString(), heard.size() > 0);
		}
	}
}

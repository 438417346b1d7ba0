package com.welsaza.sytanor.shoutcaststream;

import android.util.Log;

import com.welsaza.sytanor.httpserver.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.SocketFactory;

public class ShoutcastInputStream extends InputStream {

	static final String LOG_TAG = "ACME! ShoutcastInputStream";
	
	public URL url;
	private final IShoutcastListener listener;
	private int metaint;
	// Bytes bis zum nächsten Metadatenblock
	private int bytesToMetadata = -1; // -1: keine Metadaten
	
	private String mimeType;

	private int totalBytesRead;
	
	/** offene Verbindung */
	private Socket socket=null;
	
	/** socket.getInputStream() */
	private InputStream streamedData=null;
	
	/**
	 * Öffnet einen Shoutcast-Stream über http. Weiterleitungen (3xx) und
	 * M3U-Playlisten werden verfolgt, bis ein Datenstrom ankommt.
	 * 
	 * @param url URL
	 * @param listener Der Listener bekommt Callbacks mit den Metadaten
	 * @throws IOException wenn generell eine Exception während des Öffnens auftritt
	 */
	public ShoutcastInputStream(URL url, IShoutcastListener listener) throws IOException {
		
		// prüfe die URL
		if(!"http".equals(url.getProtocol())) { // nur http wird unterstützt
			throw new IllegalArgumentException(url+" is not a http URL");
		}
		
		this.url=url;
		
		this.listener = listener;
		
		try {
			// Ends only when a response is neither a redirect nor a playlist, or when an exception
			// is thrown.
			while(true){
				// Verbindung aufbauen
				streamedData= getServerStream();
				
				// Statuszeile und Header lesen; bei Weiterleitung neu verbinden
				if(!readOpeningMetadata()) {
					return;
				}
				// Closed before the next connect, because getServerStream overwrites socket and
				// streamedData.
				close();
				// auch das Ziel einer Weiterleitung oder Playlist muss http sein
				if(!"http".equals(this.url.getProtocol())) {
					throw new IOException(this.url+" is not a http URL");
				}
			}
		} catch (IOException | RuntimeException e) {
			// kein Objekt entkommt dem Konstruktor, also die Verbindung hier schließen
			close();
			throw e;
		}
	}

	
	/** Liest einen Icy-Metadatenblock aus dem Stream
	 * und meldet den Inhalt dem Listener.
	 * 
	 * @throws IOException 
	 */
	private void readInstreamMetadata() throws IOException
	{
		// nach diesem Block folgen wieder metaint Bytes Nutzdaten
		bytesToMetadata = metaint;
		
		
		// lese das erste byte um die länge der folgenden strings zu bekommen
		int metadataLen=streamedData.read();
		
		// A length byte of 0 means no metadata this time, and the block is just this one byte. -1
		// means end of stream.
		if(metadataLen==0 || metadataLen<0)
		{
			// es gab keinen Metatag weiter machen
			return;
		}
		
		// die Länge wird in 16-Byte-Einheiten angegeben
		metadataLen*=16;
		
		
		
		// Puffer für die Metadaten
		byte[] metadata = new byte[metadataLen];	
		
		//lese data.length bytes aus dem Stream
		for(int pointer = 0; pointer<metadataLen;) {
			
			// A read may return fewer bytes than asked for, so keep reading until the whole block
			// is filled.
			int len = streamedData.read(metadata, pointer, metadataLen-pointer);
			
			// Stream zu Ende
			if(len<0) return;
			
			// increment pointer
			pointer+=len;
			
		}
		
		// entferne abschließende Null-Bytes
		while (metadataLen > 0 && metadata[metadataLen - 1] == 0)
			metadataLen--;
		
		// wandle dazu den string um
		String metadataStr = new String(metadata, 0, metadataLen, "UTF-8");
		
		// E.g. "StreamTitle='A - B';" gives the key StreamTitle with the value "A - B". A length
		// byte of 2 means 32 bytes were read.
		Map<String,String> meta = new HashMap<String, String>();
		
		// zerlege in Paare der Form Name='Wert';
		while (metadataStr.length() > 0) {
			int i = metadataStr.indexOf("='");
			if (i < 0) {
				break;
			}
			String mdName = metadataStr.substring(0, i);
			metadataStr = metadataStr.substring(i + 2);
			i = metadataStr.indexOf("';");
			if (i < 0) {
				break;
			}
			String mdValue = metadataStr.substring(0, i);
			metadataStr = metadataStr.substring(i + 2);
			meta.put(mdName, mdValue);
		}
		
		if(meta.isEmpty()) {
			// keine Metadaten, obwohl metadaten gesendet wurden
			Log.v(LOG_TAG, "keine Metadaten, obwohl metadaten gesendet wurden");
		}

		// Titel an den Listener melden
		String streamTitle = meta.get("StreamTitle");
		// Called for every non-empty block. streamTitle is null when the block has no StreamTitle
		// key.
		listener.metadataReceived(streamTitle, meta);
		
	}
	

	
	// liest Nutzdaten; eingestreute Icy-Metadatenblöcke werden herausgefiltert
	@Override
	public int read(byte[] b, int offset, int length) throws IOException {
		int read;
		// metaint is 0 when the server sent no icy-metaint and -1 when it sent a value below 1.
		// Either way the data has no interleaved blocks.
		if (metaint<=0) {
			// keine Icy-Metadaten im Stream
			
			read = streamedData.read(b, offset, length);
			doCountBytesRead(read);
		} else {
			
			if (bytesToMetadata>0) {
				
				// höchstens bis zum nächsten Metadatenblock lesen
				length = Math.min(bytesToMetadata, length);
				
				// Limiting length keeps this read from running into the metadata block, e.g. with
				// bytesToMetadata=100 and length=4096 at most 100 bytes are read.
				read = streamedData.read(b, offset, length);
				// -1 at end of stream is returned unchanged and leaves the counter as it is.
				if (read > 0) {
					// gelesene Bytes vom Rest bis zu den Metadaten abziehen
					bytesToMetadata-=read;
					doCountBytesRead(read);
				}

			} else {
				// icy metatdaten lesen 
				readInstreamMetadata();
				// The metadata block has just been consumed and bytesToMetadata reset to metaint,
				// so this call reads payload again and the caller never sees metadata bytes.
				return read(b, offset, length); // read next 
			}
		}
		return read;
	}

	@Override
	public int read() throws IOException {

		int read;
		
		if (metaint<=0) {
			
			// nimm ein byte raus
			read = streamedData.read();
			
			if(read>=0) {
				doCountBytesRead(1);
			}
			
		} else {
			// only read that much that until METADATA
			if (bytesToMetadata>0) {
		
				read = streamedData.read();

				if (read>=0) {
					bytesToMetadata--;
					doCountBytesRead(1);
				}
			} else {
				readInstreamMetadata();
				return read(); // read next byte
			}
		}
		return read;
	}
	
	@Override
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}
	
	/**
	 * Diese Methode bekommt dir die Serverdaten als inputstream
	 * @return InputStream des Sockets
	 * @throws IOException
	 */
	private InputStream getServerStream() throws IOException {
		
		// baue Header bis \r\n\r\n
		StringBuilder req = new StringBuilder();
		req.append("GET ");
		if (url.getFile().length() == 0)
			req.append('/');
		else
			req.append(url.getFile());
		req.append(" HTTP/1.0\r\n");
		req.append("User-Agent: www.radio-player.example\r\n");
		// Asks the server to interleave metadata and to announce the interval in icy-metaint.
		req.append("icy-metadata:1").append("\r\n");
		req.append("Host: " + url.getHost());

		int port = url.getPort();
		// getPort() is -1 when the URL names no port, and the default port is left out of Host.
		if (port > -1 && port != 80)
			req.append(":" + port);
		req.append("\r\n");
		req.append("\r\n");
		
		// wandle in byte um
		byte[] reqByte = req.toString().getBytes("UTF-8");
		
		// Without a port in the URL, connect to 80.
		int serverport=80;
		if(port >=0) {
			
			serverport=port;
		}
		
		// erzeuge ein socket über die SocketFactory
		socket = SocketFactory.getDefault().createSocket(url.getHost(),serverport);
		
		// sende die Anfrage an den Server
		OutputStream out = socket.getOutputStream();
		out.write(reqByte);
			
		// gib den InputStream des Servers zurück
		return socket.getInputStream();

	}
	
	/**
	 * Liest eine Zeile aus dem Serverstream
	 * 
	 * @return die gelesene Zeile
	 */
	private String readLine() throws IOException {

		return IOUtils.readLine(streamedData);
	}

	/**
	 * Liest Statuszeile und Header der Serverantwort
	 * 
	 * @return true, wenn auf eine neue URL weitergeleitet wird
	 * @throws IOException
	 */
	private boolean readOpeningMetadata() throws IOException {
		
		// Shoutcast-Response First Line: ICY 200 OK
		String icyStatusLine= readLine();
		
		Log.v(LOG_TAG, "Shoutcast-Response First Line: " + icyStatusLine);
		
		int i = icyStatusLine.indexOf(' ') + 1;
		int j = icyStatusLine.indexOf(' ', i);
		// Status code must be three characters between the first two spaces, e.g. "ICY 200 OK"
		// gives i=4, j=7, so j-i=3.
		if (j - i != 3) {
			
			// Statuscode muss dreistellig sein
			
			// Fehler als Text melden
			listener.metadataReceived(icyStatusLine, null);
			
			// The listener gets the raw status line as text before the exception.
			throw new IOException(icyStatusLine); // IcyStatusLine is readable by human
		}
		// erste Ziffer des Statuscodes
		char status= icyStatusLine.charAt(i);
		
		// erlaubt sind 2xx und 3xx
		if (status != '2' && status != '3') {
			
			// Fehler als Text melden
			listener.metadataReceived(icyStatusLine, null);

			throw new  IOException(icyStatusLine);
		}
		boolean redirectOrPL=false; // standard non-playlist content
		
		// erzeuge puffer für Metadaten
		Map<String,String> metadata = new HashMap<String, String>();
		
		// Header-Zeilen nacheinander in eine MAP parsen
		String metadataRow=readLine();
		// iteriere bis zur Leerzeile
		while (metadataRow.length() != 0)
		{
			// Position des Doppelpunkts
			i = metadataRow.indexOf(':');
			
			// Schluessel ist text bis Doppelpunkt 
			String mdName = metadataRow.substring(0, i);
			
			// wert ist rest des strings
			String mdValue = metadataRow.substring(i+1, metadataRow.length());
			
			// aufnehmen in map , Indizes sind kleingeschrieben. Die Metadaten selber so wie sie sind
			metadata.put(mdName.toLowerCase(), mdValue.trim());
			
			Log.v(LOG_TAG, "Shoutcast-Response Header-Metadata " + mdName + ":" + mdValue);
				
			// nächste Iteration 
			metadataRow=readLine();
		}
		
		
		// status holds the first digit as a char, not a number.
		if (status=='3') {
			// status 3 ist wenn ein weiter leiten erfolgt
			String location = metadata.get("location");
			Log.v(LOG_TAG, "Redirect-URL: " + location);
			
			// aktualisiere url für die neu erkannte server url; ein relativer Pfad gilt zur bisherigen
			url = new URL(url, location);
			
			// gib bescheid dass es weiter gehen muss
			redirectOrPL=true;
		} else {
			this.mimeType = metadata.get("content-type");
			if (mimeType != null) {
				int ci=mimeType.indexOf(';');
				// Parameter nach ';' abschneiden
				if (ci > 0) {
					// E.g. "audio/mpeg; charset=x" becomes "audio/mpeg".
					mimeType = mimeType.substring(0, ci).trim();
				}
			}
		
			
			if (mimeType == null)
			{
				mimeType = "audio/mpeg";
				Log.v(LOG_TAG, "use default mimeType='audio/mpeg'");
			}

			// The body holds the playlist. The first line that is neither empty nor starts with #
			// becomes the new url, and true makes the constructor connect again.
			if (mimeType.equals("audio/x-mpegurl"))
			{
				Log.v(LOG_TAG, "M3U playlist detected");

				// erste Zeile mit einer URL ist das Ziel
				while (true) {
					String line = readLine().trim();		
					if (line.startsWith("#")) {
						// remark wird verworfen
						Log.v(LOG_TAG, "M3U comment(or directive): " + line);
					} else 
					if (line.length()!=0) {
						
						Log.v(LOG_TAG, "Redirect-URL: " + line);
						
						url = new URL(url, line);
						return true;
					} else
						Log.v(LOG_TAG, "M3U empty line");
				}
			}
		
			// endif not redirect
			String icy_name = metadata.get("icy-name");
			String icy_genre = metadata.get("icy-genre");
			String icymi=metadata.get("icy-metaint");

			listener.handleInitialMetaData(icy_name, icy_genre, (icymi!=null), metadata);
			

			// setup instream metadata buffering
			bytesToMetadata=-1;
			if(icymi!=null) {
				// E.g. "icy-metaint: 8192" means 8192 payload bytes before each metadata block.
				metaint=Integer.parseInt(icymi.trim());
				if (metaint<1) {
					// icy metadata disabled 
					metaint=-1;
				}
				bytesToMetadata=metaint;
				
			}
		}
		
		
		// true: mit neuer URL erneut verbinden
		return redirectOrPL;
	}


	@Override
	public void close() throws IOException {
		Log.d(LOG_TAG, "ShoutcastInputStream.close()");
		// versuche die aktuelle verbindung zu killen
		if(streamedData!=null) streamedData.close();
		if(socket!=null) socket.close();
	}

	/**
	 * After the constructor returns this is never null, as it falls back to audio/mpeg.
	 */
	public String getMimeType() {
		return mimeType;
	}
	
	private void doCountBytesRead(int read) {
		// End-of-stream results (-1) are not counted.
		if (read>0) {
			totalBytesRead += read;
		}
	}
}

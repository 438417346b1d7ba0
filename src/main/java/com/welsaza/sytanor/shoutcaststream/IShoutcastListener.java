package com.welsaza.sytanor.shoutcaststream;

import java.util.Map;

/** Callbacks von ShoutcastInputStream; die App reicht den Listener herein. */
public interface IShoutcastListener {

	/**
	 * Ein Icy-Metadatenblock im Stream, oder die Statuszeile einer abgelehnten Antwort.
	 * 
	 * @param streamTitle Wert von StreamTitle, null wenn nicht vorhanden; sonst die Statuszeile
	 * @param metadata alle Paare des Blocks; null bei abgelehnter Antwort
	 */
	void metadataReceived(String streamTitle, Map<String,String> metadata);

	/**
	 * Die Header des Streams sind gelesen.
	 * 
	 * @param icyName icy-name oder null
	 * @param icyGenre icy-genre oder null
	 * @param hasMetaint true, wenn icy-metaint gesendet wurde
	 * @param headers alle Header, Schlüssel kleingeschrieben
	 */
	void handleInitialMetaData(String icyName, String icyGenre, boolean hasMetaint, Map<String,String> headers);
}

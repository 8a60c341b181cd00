/*
 * Holds one immutable snapshot of a stream server's counters and current title. parse builds a
 * snapshot from the page text, and unknown supplies a single shared placeholder.
 */
package com.selnoria.ML.ringtone.aja;

/**
 * Status of a SHOUTCAST server, as its <code>/7.html</code> page reports it.
 */
final class StreamStatus {
	/**
	 * All counters are zero and the title is empty.
	 */
	private static final StreamStatus UNKNOWN = new StreamStatus(0, 0, 0, 0, 0, 0, "");
	
	/** 1 when the stream is up, 0 when it is down. */
	public final int serverStatus;
	public final int currentListeners;
	public final int uniqueListeners;
	public final int peakListeners;
	public final int maxListeners;
	/** In kbit/s. */
	public final int bitrate;
	private final String name;
	
	/**
	 * The parameters follow the page's field order, not the order the fields are declared in, so
	 * serverStatus is the second argument.
	 */
	private StreamStatus(final int currentListeners, final int serverStatus,
	                     final int peakListeners, final int maxListeners,
	                     final int uniqueListeners, final int bitrate, final String name) {
		this.currentListeners = currentListeners;
		this.serverStatus = serverStatus;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.name = name;
	}
	
	/**
	 * @return The shared instance that stands for "no status"; callers compare it by reference.
	 */
	static StreamStatus unknown() {
		return UNKNOWN;
	}
	
	/**
	 * @return The current song title, empty when the server sends none.
	 */
	String getName() {
		return name;
	}
	
	/**
	 * Parses a 7.html page. Its text, once the tags are removed, is one line such as
	 * "12,1,40,100,10,128,Song Title": current listeners, stream status, peak listeners, max
	 * listeners, unique listeners, bitrate, then the song title, which may hold commas itself.
	 *
	 * @return The status, or null when the page is not such a line.
	 */
	static StreamStatus parse(final String page) {
		// Strips the tags, then splits into at most seven parts so commas in the title stay in the
		// last part; for example "<b>12,1,40,100,10,128,Hi, there</b>" gives the title "Hi,
		// there".
		final String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		// Fewer than seven parts, as with an empty page, which splits into one part, means the
		// text is not a status line.
		if (values.length < 7) {
			return null;
		}
		try {
			// Each number is trimmed first, so spaces around commas are accepted; any field that
			// is not an integer makes parse return null instead of throwing.
			return new StreamStatus(
					Integer.parseInt(values[0].trim()),
					Integer.parseInt(values[1].trim()),
					Integer.parseInt(values[2].trim()),
					Integer.parseInt(values[3].trim()),
					Integer.parseInt(values[4].trim()),
					Integer.parseInt(values[5].trim()),
					values[6].trim());
		} catch (final NumberFormatException e) {
			return null;
		}
	}
}

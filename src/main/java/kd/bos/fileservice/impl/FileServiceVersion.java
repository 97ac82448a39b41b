/*
 * Maps a server's reported version to the highest known protocol version not above it, and
 * compares versions by their numbers.
 */
package kd.bos.fileservice.impl;

/**
 * Versions of the file server protocol, in ascending order. toString gives the version number
 * that travels on the wire.
 */
public enum FileServiceVersion {
	VERSION1(1), VERSION2(2), VERSION3(3), VERSION4(4), VERSION5(5);

	private final int number;

	FileServiceVersion(int number) {
		this.number = number;
	}

	/**
	 * Negative when this version is lower than the other, 0 when equal, positive when higher.
	 */
	public int myCompareTo(FileServiceVersion other) {
		return Integer.compare(number, other.number);
	}

	/**
	 * Reads a server's version, as a number ("5", "5.1") or a name ("VERSION5"); a version above
	 * the highest known one is the highest, one that cannot be read is VERSION1.
	 */
	public static FileServiceVersion getValueOf(String data) {
		// data must not be null; "version2" is upper-cased to "VERSION2" and then read as 2.
		String text = data.trim().toUpperCase();
		if (text.startsWith("VERSION")) {
			text = text.substring("VERSION".length());
		}
		int number;
		try {
			// The cast drops the fraction, so "5.1" and "5.9" both give 5.
			number = (int) Double.parseDouble(text);
		} catch (NumberFormatException e) {
			return VERSION1;
		}
		FileServiceVersion result = VERSION1;
		// values() is ascending, so the last version whose number is at most the one read wins:
		// "7" gives VERSION5, "3" gives VERSION3, and "0" or "-2" keep VERSION1.
		for (FileServiceVersion version : values()) {
			if (version.number <= number) {
				result = version;
			}
		}
		return result;
	}

	@Override
	public String toString() {
		return String.valueOf(number);
	}
}

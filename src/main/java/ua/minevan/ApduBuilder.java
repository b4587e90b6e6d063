package ua.minevan;

import java.util.ArrayList;

/**
 * One key slot of a card's slot table: the alias, the key index (headerByte), the index of its
 * certificate (trailerByte) and the indexes of its chain certificates (data); -1 means none.
 */
class ApduBuilder {
	String name;
	byte headerByte;
	byte trailerByte;
	ArrayList<Integer> data = new ArrayList<Integer>();

	ApduBuilder(String name, byte headerByte, byte trailerByte, byte[] data) {
		this.name = name;
		this.headerByte = headerByte;
		this.trailerByte = trailerByte;
		if (data != null)
			for (byte b : data)
				appendByte(b);
	}

	void appendByte(byte b) {
		data.add(Integer.valueOf(b));
	}

	void setTrailerByte(byte b) {
		trailerByte = b;
	}
}

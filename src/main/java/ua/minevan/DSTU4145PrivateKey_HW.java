package ua.minevan;

import java.util.Arrays;

import ua.jalnedex.author.cryptolib.Ecc4145;

/**
 * A private key kept on a card: the reader, the key's index on the card and its public point
 * (X then Y, MSB first). It holds no secret and has no encoding.
 */
public final class DSTU4145PrivateKey_HW extends DSTU4145PrivateKey {
	String ReaderName;
	byte indKey;
	byte[] Qxy;

	DSTU4145PrivateKey_HW(String reader, byte indKey, byte[] Qxy, byte[] uz, Ecc4145 ec) {
		ReaderName = reader;
		this.indKey = indKey;
		this.Qxy = Qxy;
		Uz = uz;
		ecc = ec;
	}

	public String getFormat() {
		return null;
	}

	public byte[] getEncoded() {
		return null;
	}

	public boolean equals(Object o) {
		if (!(o instanceof DSTU4145PrivateKey_HW))
			return false;
		DSTU4145PrivateKey_HW k = (DSTU4145PrivateKey_HW) o;
		return ReaderName.equalsIgnoreCase(k.ReaderName) && indKey == k.indKey && Arrays.equals(Qxy, k.Qxy);
	}

	public int hashCode() {
		return Arrays.hashCode(Qxy) + indKey;
	}
}

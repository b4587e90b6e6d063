package ua.minevan;

import java.security.MessageDigestSpi;

import ua.jalnedex.author.cryptolib.Gost34311;

/**
 * MessageDigest "GOST34311". update(uz, -1, 64) loads the 64-byte S-box (Uz) instead of hashing
 * it; the loaded S-box stays across reset and digest.
 */
public final class GOST34311Digest extends MessageDigestSpi implements Cloneable {
	private Gost34311 md = new Gost34311(null, null);

	protected void engineUpdate(byte input) {
		md.Hash(new byte[] {input}, 1);
	}

	protected void engineUpdate(byte[] input, int offset, int len) {
		if (offset == -1)
			md = new Gost34311(input.clone(), null);
		else
			md.Hash(input, offset, len);
	}

	protected byte[] engineDigest() {
		return md.HashEnd();
	}

	protected void engineReset() {
		md.Clear();
	}

	protected int engineGetDigestLength() {
		return 32;
	}

	public Object clone() throws CloneNotSupportedException {
		GOST34311Digest copy = (GOST34311Digest) super.clone();
		copy.md = (Gost34311) md.clone();
		return copy;
	}
}

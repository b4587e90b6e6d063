package ua.minevan;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

/**
 * "Digest" of NONEwithDSTU: the caller feeds a finished 32-byte hash, which comes back as it is
 * (cut or zero-padded to 32 bytes). The Uz sent at offset -1 is ignored.
 */
class Digest32 extends MessageDigest {
	private ByteArrayOutputStream data = new ByteArrayOutputStream();

	Digest32() {
		super("NONE");
	}

	protected void engineUpdate(byte input) {
		data.write(input);
	}

	protected void engineUpdate(byte[] input, int offset, int len) {
		if (offset != -1)
			data.write(input, offset, len);
	}

	protected byte[] engineDigest() {
		byte[] hash = new byte[32];
		byte[] b = data.toByteArray();
		System.arraycopy(b, 0, hash, 0, Math.min(32, b.length));
		engineReset();
		return hash;
	}

	protected void engineReset() {
		data.reset();
	}

	protected int engineGetDigestLength() {
		return 32;
	}
}

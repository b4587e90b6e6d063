package ua.minevan;

import javax.crypto.SecretKey;

/**
 * A 32-byte GOST 28147 key, the result of the key agreements.
 */
public final class GOST28147Key implements SecretKey {
	byte[] keyData;

	GOST28147Key(byte[] k) {
		keyData = k.clone();
	}

	public String getAlgorithm() {
		return Consts.algorithmGost28147;
	}

	public String getFormat() {
		return "RAW";
	}

	public byte[] getEncoded() {
		return keyData.clone();
	}
}

/*
 * Generates software DSTU 4145 key pairs on a standard curve. initialize only checks that a curve
 * of the given size exists and stores the size. generateKeyPair builds that curve, draws d in [1,
 * n-1] and derives the public point.
 */
package ua.minevan;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.ProviderException;
import java.security.SecureRandom;

import ua.jalnedex.author.cryptolib.EcPoint;
import ua.jalnedex.author.cryptolib.Ecc4145;

/**
 * KeyPairGenerator "DSTU4145": a software key pair on a standard curve (initialize takes its
 * size); Q = -dG, Uz = Consts.defaultKeyBytesA.
 */
public final class DSTU4145KeyPairGenerator extends KeyPairGeneratorSpi {
	/**
	 * This size is used when initialize is never called.
	 */
	private int size = Consts.defaultCurveSize;

	public void initialize(int keysize, SecureRandom random) {
		// A null point means no standard curve of that size exists; on failure the stored size is
		// left as it was.
		if (Consts.getStdCurvePoint(keysize, false) == null)
			throw new InvalidParameterException(Consts.GetMsgError(10));
		size = keysize;
	}

	public KeyPair generateKeyPair() {
		Ecc4145 ecc = KeyCodec.stdCurve(size);
		BigInteger d = ecc.GeneratePrivateKey();
		EcPoint q = ecc.ScalarMul(d, ecc.GetBasePoint());
		// On this curve -P = (x, x + y), so XORing all 16 words of y with x turns dG into Q = -dG,
		// the form that signature checking expects.
		for (int i = 0; i < 16; i++)
			q.y[i] ^= q.x[i];
		try {
			return new KeyPair(new DSTU4145PublicKey(q, ecc, Consts.defaultKeyBytesA),
					new DSTU4145PrivateKey_SW(d, ecc, Consts.defaultKeyBytesA));
		} catch (InvalidKeyException e) {
			// generateKeyPair cannot throw a checked exception, so the key constructors'
			// InvalidKeyException is wrapped.
			throw new ProviderException(e);
		}
	}
}

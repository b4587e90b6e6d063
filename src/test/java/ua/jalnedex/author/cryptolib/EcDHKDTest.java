/*
 * Runs a key exchange on the 163- and 257-bit standard curves. The sender derives two keys and a
 * point to send. The receiver, using the partner private key k, must get the same two keys, which
 * must differ from each other. A sent point with one y bit flipped must be refused with null.
 */
package ua.jalnedex.author.cryptolib;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;

import org.junit.jupiter.api.Test;

class EcDHKDTest {

	@Test
	void bothSidesDeriveTheSameKeys() {
		for (int m : new int[]{163, 257}) {
			Ecc4145 ecc = new Ecc4145();
			assertTrue(ecc.SetStdCurve(m, false));
			EcPoint g = ecc.GetBasePoint();
			BigInteger k = ecc.GeneratePrivateKey();
			EcPoint partner = ecc.ScalarMul(k, g);

			Object[] sent = new EcDHKD(m, false, g).DeriveKeySend(partner);
			Object[] received = new EcDHKD(ecc, null).DeriveKeyReceive((EcPoint)sent[2], k);
			assertArrayEquals((byte[])sent[0], (byte[])received[0]);
			assertArrayEquals((byte[])sent[1], (byte[])received[1]);
			assertFalse(java.util.Arrays.equals((byte[])sent[0], (byte[])sent[1]));

			EcPoint bad = partner.newCopy();
			bad.y[0] ^= 1;
			assertNull(new EcDHKD(ecc, null).DeriveKeyReceive(bad, k));
		}
	}
}

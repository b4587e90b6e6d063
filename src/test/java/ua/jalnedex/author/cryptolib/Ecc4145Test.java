/*
 * Checks Ecc4145 against Bouncy Castle on all ten standard curves: field polynomial, a, b, n,
 * scalar multiples and compressed points. It then runs sign-and-check round trips and fixed
 * known-answer signatures.
 */
package ua.jalnedex.author.cryptolib;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Random;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ua.DSTU4145NamedCurves;
import org.bouncycastle.asn1.ua.DSTU4145PointEncoder;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.math.field.PolynomialExtensionField;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;

class Ecc4145Test {

	/**
	 * Order matches the Bouncy Castle OID arcs 0 to 9 used below.
	 */
	static final int[] SIZES = {163, 167, 173, 179, 191, 233, 257, 307, 367, 431};
	/** GOST 34311 (DSTU default S-box) of "abc", crypto.md §7. */
	static final byte[] HASH = Hex.decode("a34a53504d8ba070cb73a583146167a0a3c226d793440d9cea24465fe02251f2");

	static Ecc4145 curve(int m, Random rnd) {
		Ecc4145 e = new Ecc4145(rnd);
		assertTrue(e.SetStdCurve(m, false));
		return e;
	}

	/**
	 * Returns the coordinate as an unsigned big-endian number. 64 bytes covers the 431-bit field.
	 */
	static BigInteger hex(EcPoint p, boolean x) {
		return new BigInteger(1, BaseField.toByteArrayMSB(x ? p.x : p.y, 64));
	}

	@Test
	void standardCurvesMatchBouncyCastle() {
		Random rnd = new Random(4145);
		for (int i = 0; i < SIZES.length; i++) {
			Ecc4145 e = curve(SIZES[i], rnd);
			ECDomainParameters bc = DSTU4145NamedCurves.getByOID(new ASN1ObjectIdentifier("1.2.804.2.1.1.1.1.3.1.1.2." + i));
			// getExponentsPresent lists ascending exponents including 0, e.g. {0,k,m} for a
			// trinomial. Dropping index 0 and the zero k slots of f leaves {k,m} on both sides.
			int[] f = e.GetBaseField(), exp = ((PolynomialExtensionField)bc.getCurve().getField()).getMinimalPolynomial().getExponentsPresent();
			int[] ours = Arrays.stream(f).filter(k -> k != 0).sorted().toArray();
			assertArrayEquals(Arrays.copyOfRange(exp, 1, exp.length), ours);
			Object[] c = e.GetCurve();
			assertEquals(bc.getCurve().getA().toBigInteger().intValue(), (Integer)c[0]);
			assertEquals(bc.getCurve().getB().toBigInteger(), new BigInteger(1, e.toByteArray((int[])c[1])));
			assertEquals(bc.getN(), c[2]);
			assertTrue(e.VerifyParams(1));

			// A scalar below 2^(m-1), so it is smaller than the roughly m-bit group order.
			BigInteger k = new BigInteger(SIZES[i] - 1, rnd);
			EcPoint p = e.ScalarMul(k, e.GetBasePoint());
			ECPoint q = bc.getG().multiply(k).normalize();
			assertEquals(q.getAffineXCoord().toBigInteger(), hex(p, true));
			assertEquals(q.getAffineYCoord().toBigInteger(), hex(p, false));
			// The shrunk point must encode byte for byte like Bouncy Castle's DSTU encoder and
			// expand back to the same point.
			assertArrayEquals(DSTU4145PointEncoder.encodePoint(q), e.toByteArray(e.ShrinkPoint(p)));
			assertEquals(p, e.ExpandPoint(e.ShrinkPoint(p)));
		}
	}

	@Test
	void signThenCheck() {
		for (int m : new int[]{191, 431}) {
			Ecc4145 e = curve(m, null);
			BigInteger d = e.GeneratePrivateKey();
			// The public point is -d·G, the DSTU convention that Check expects.
			EcPoint q = e.ScalarMul(d.negate(), e.basePoint);
			byte[] sign = e.Sign(d, HASH);
			assertEquals(e.SignSize, sign.length);
			assertTrue(e.Check(q, HASH, sign));
			byte[] h = HASH.clone();
			// A single flipped hash bit, or a signature cut to 7 bytes, must fail verification.
			h[5] ^= 1;
			assertFalse(e.Check(q, h, sign));
			assertFalse(e.Check(q, HASH, Arrays.copyOf(sign, 7)));
		}
	}

	@Test
	void knownAnswers() {
		// m, d, Q (LE compressed), signature; e = 0102..18 (crypto.md §7)
		String[][] v = {
			{"191", "18897a6b5c4a0697c71a4a225990e8295205ccb2f3bca63d", "c80efdcd01b5b2c65f118816db3e9fd0aa5e1d8ff6480a13",
				"c9a923989b635e821e0bc85474cec8b2dab502ec91d8731751ecf69ddc8d6522d1281cdb0b6f0b6d5ae9999048e3d41b"},
			{"257", "1f2e3d4c5b6a798897a6b5c4d3e2f10112233445566778899aabbccddeeff",
				"1db0c1d7ec1d945acd8ce6fa5b1997904685460d3462d67c35db8981896baa4101",
				"ccf503ae57e20b5e2a71b90df9c8cb4ab2627d41c6d62c7f55623300533cdc63"
				+ "ff07f99678c9db292481696f5292a4d844757b9635dcbf133427e1a910c1f57b"}};
		byte[] eBytes = Hex.decode("0102030405060708090A0B0C0D0E0F101112131415161718");
		// Fixes the random value used when signing: zeros, then the 24 given bytes at the low end.
		// This makes Sign reproduce the known signatures exactly.
		Random fixedE = new Random() {
			@Override
			public void nextBytes(byte[] b) {
				Arrays.fill(b, (byte)0);
				System.arraycopy(eBytes, 0, b, b.length - eBytes.length, eBytes.length);
			}
		};
		for (String[] t : v) {
			Ecc4145 e = curve(Integer.parseInt(t[0]), fixedE);
			BigInteger d = new BigInteger(t[1], 16);
			byte[] qc = Hex.decode(t[2]), sign = Hex.decode(t[3]);
			// Reverses the little-endian compressed Q into the order fromByteArrayEl reads.
			for (int i = 0; i < qc.length / 2; i++) {
				byte b = qc[i];
				qc[i] = qc[qc.length - 1 - i];
				qc[qc.length - 1 - i] = b;
			}
			EcPoint q = e.ExpandPoint(e.fromByteArrayEl(qc));
			// The known Q must equal -d·G, and the known signature must both verify and be
			// regenerated from d.
			assertEquals(e.ScalarMul(d.negate(), e.basePoint), q);
			assertTrue(e.Check(q, HASH, sign));
			assertArrayEquals(sign, e.Sign(d, HASH));
		}
	}
}

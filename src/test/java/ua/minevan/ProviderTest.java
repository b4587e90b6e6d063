/*
 * Exercises the registered provider through the standard JCA factories. It covers the settings
 * read by InitFile and the language of error texts, and the GOST34311 digest checked against
 * Bouncy Castle's GOST3411Digest. It also covers software DSTU 4145 key pairs, signatures and key
 * agreements. Each test gets its own engines by the provider name P. The state the tests share is
 * the registered provider and the static AvtorJcaProv.initF, which the settings test swaps and
 * then restores.
 */
package ua.minevan;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.security.*;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.KeyAgreement;
import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.crypto.digests.GOST3411Digest;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The provider, its settings, the digest, and software keys, signatures and key agreement. */
class ProviderTest {
	/**
	 * Passed to every getInstance so the JCA takes these algorithms from this provider and not
	 * from another that offers the same names.
	 */
	static final String P = "AvtorJcaProv";

	@BeforeAll
	static void register() {
		// The guard keeps registration to one instance when another test class has already added
		// the provider.
		if (Security.getProvider(P) == null)
			Security.addProvider(new AvtorJcaProv());
	}

	@Test
	void settingsChooseLanguageOfErrorTexts() {
		// initF is static and the error texts follow it, as the two GetMsgError calls below show;
		// restoring it in finally keeps later tests on the saved settings even when an assertion
		// fails.
		InitFile saved = AvtorJcaProv.initF;
		try {
			// Shows the parsing: spaces around '=' and the ';' comment are dropped, 30 is read
			// back as 30000, the reader name comes back lower-cased, and the value UA resolves to
			// the language code uk.
			AvtorJcaProv.initF = new InitFile("", new ByteArrayInputStream(
					"Language = UA ; comment\ndisconnectLatency=700\ntimeoutCachePin=30\nreaderName=My Reader\n".getBytes()));
			assertEquals(700, AvtorJcaProv.initF.getDisconnectLatency());
			assertEquals(30000, AvtorJcaProv.initF.getTimeoutCachePin());
			assertEquals("my reader", AvtorJcaProv.initF.getReaderName());
			assertEquals("uk", AvtorJcaProv.initF.resolveLanguage());
			String ua = Consts.GetMsgError(35);
			AvtorJcaProv.initF = new InitFile("", new ByteArrayInputStream("language=en\n".getBytes()));
			String en = Consts.GetMsgError(35);
			assertNotEquals(ua, en);
			assertTrue(en.contains("3"), en);
		} finally {
			AvtorJcaProv.initF = saved;
		}
		// The shipped settings file holds the defaults.
		InitFile shipped = new InitFile("AvtorJcaProv.ini", null);
		// The settings file found under this name gives a latency of 500 and a negative PIN cache
		// timeout.
		assertEquals(500, shipped.getDisconnectLatency());
		assertTrue(shipped.getTimeoutCachePin() < 0);
	}

	/** BC's GOST 34.311 with the S-box of a 64-byte Uz (byte 16g+v: S_2g[v] low, S_2g+1[v] high). */
	static byte[] reference(byte[] uz, byte[] data) {
		byte[] sbox = new byte[128];
		for (int i = 0; i < 64; i++) {
			// Trace for i = 17: row pair 1, entry 1, so the low nibble goes to sbox[33] and the
			// high one to sbox[49], in the eight rows of 16 entries that GOST3411Digest takes.
			sbox[(i >> 4) * 32 + (i & 15)] = (byte) (uz[i] & 15);
			sbox[(i >> 4) * 32 + 16 + (i & 15)] = (byte) ((uz[i] >> 4) & 15);
		}
		GOST3411Digest d = new GOST3411Digest(sbox);
		d.update(data, 0, data.length);
		byte[] out = new byte[32];
		d.doFinal(out, 0);
		return out;
	}

	@Test
	void digestWithAndWithoutLoadedSBox() throws Exception {
		MessageDigest md = MessageDigest.getInstance("GOST34311", P);
		byte[] msg = "This is message, length=32 bytes".getBytes();
		assertEquals("b1c466d37519b82e8319819ff32595e047a28cb6f83eff1c6916a815a637fffa",
				HexFormat.of().formatHex(md.digest(msg)));
		byte[] uz = new byte[64];
		new java.util.Random(1).nextBytes(uz);
		// An offset of -1 with 64 bytes loads uz as the S-box instead of hashing it, as the
		// comparison with reference() shows.
		md.update(uz, -1, 64);
		md.update(msg);
		assertArrayEquals(reference(uz, msg), md.digest());
		// The loaded S-box outlives digest() and reset().
		md.reset();
		assertArrayEquals(reference(uz, msg), md.digest(msg));
	}

	@Test
	void softwareKeyPairEncodesAndParsesBack() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("DSTU4145", P);
		g.initialize(257);
		KeyPair kp = g.generateKeyPair();
		DSTU4145PublicKey pub = (DSTU4145PublicKey) kp.getPublic();
		assertTrue(kp.getPrivate() instanceof DSTU4145PrivateKey_SW);
		byte[] enc = pub.getEncoded();
		DSTU4145PublicKey back = new DSTU4145PublicKey(enc);
		assertEquals(pub, back);
		assertEquals(257, back.bitLength());
		// toString() gives the hex of the final bytes of the encoding.
		assertTrue(HexFormat.of().formatHex(enc).endsWith(pub.toString()));
		assertThrows(InvalidParameterException.class, () -> g.initialize(200));
		assertThrows(InvalidKeyException.class, () -> new DSTU4145PublicKey(Arrays.copyOf(enc, enc.length - 5)));
	}

	static KeyPair pair(int size) throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("DSTU4145", P);
		g.initialize(size);
		return g.generateKeyPair();
	}

	@Test
	void softwareSignatures() throws Exception {
		KeyPair kp = pair(191);
		byte[] msg = "message".getBytes();
		Signature s = Signature.getInstance("G34311withDSTU", P);
		s.initSign(kp.getPrivate());
		s.update(msg);
		byte[] sig = s.sign();
		// sign() leaves the engine ready for new data, so the second signature needs no new
		// initSign.
		s.update(msg);
		byte[] second = s.sign();
		s.initVerify(kp.getPublic());
		s.update(msg);
		assertTrue(s.verify(sig));
		s.update(msg);
		assertTrue(s.verify(second));
		s.update("Message".getBytes());
		assertFalse(s.verify(sig));
		sig[5] ^= 1;
		s.update(msg);
		assertFalse(s.verify(sig));
		// A foreign PrivateKey is read again from its encoding.
		PrivateKey foreign = new PrivateKey() {
			public String getAlgorithm() { return "DSTU4145"; }
			public String getFormat() { return "PKCS#8"; }
			public byte[] getEncoded() { return kp.getPrivate().getEncoded(); }
		};
		// NONEwithDSTU is given a ready 32-byte hash, here a SHA-256 one, instead of the message.
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(msg);
		Signature none = Signature.getInstance("NONEwithDSTU", P);
		none.initSign(foreign);
		none.update(hash);
		byte[] raw = none.sign();
		none.initVerify(kp.getPublic());
		none.update(hash);
		assertTrue(none.verify(raw));
		hash[0] ^= 1;
		none.update(hash);
		assertFalse(none.verify(raw));
	}

	@Test
	void softwareKeyAgreements() throws Exception {
		KeyPair a = pair(191), b = pair(191);
		byte[] ukm = new byte[64];
		ukm[3] = 7;
		for (String alg : new String[] {"AVTORDH", "ECDHSTD", "ECDHCFT"})
			for (IvParameterSpec spec : new IvParameterSpec[] {null, new IvParameterSpec(ukm)}) {
				if (alg.equals("AVTORDH") && spec != null)
					continue;
				KeyAgreement x = KeyAgreement.getInstance(alg, P);
				x.init(a.getPrivate(), spec);
				x.doPhase(b.getPublic(), true);
				KeyAgreement y = KeyAgreement.getInstance(alg, P);
				y.init(b.getPrivate(), spec);
				y.doPhase(a.getPublic(), true);
				byte[] k = x.generateSecret(alg).getEncoded();
				// Both sides must derive the same 32-byte secret under each algorithm and UKM
				// choice.
				assertEquals(32, k.length);
				assertArrayEquals(k, y.generateSecret(alg).getEncoded(), alg);
			}
		KeyAgreement x = KeyAgreement.getInstance("ECDHSTD", P);
		x.init(a.getPrivate());
		// generateSecret before doPhase is refused, and asking for another algorithm than the
		// engine's own is refused too.
		assertThrows(IllegalStateException.class, () -> x.generateSecret("ECDHSTD"));
		x.doPhase(b.getPublic(), true);
		assertThrows(NoSuchAlgorithmException.class, () -> x.generateSecret("AVTORDH"));
	}
}

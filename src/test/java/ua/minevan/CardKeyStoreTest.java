package ua.minevan;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.*;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.KeyAgreement;
import javax.crypto.spec.IvParameterSpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cardstub.AvtCard;
import cardstub.StubReader;

/**
 * The key store, card keys, signing and key agreement on the second card kind (CardKeyStore), on the
 * AvtCard stand-in; each test has a reader with a new card of its own. The secure channel refuses
 * the stand-in (no issuer signed its key), so every other test begins behind it: test code sets
 * sessionOpen on the opened card.
 */
class CardKeyStoreTest {
	static final String P = "AvtorJcaProv", PIN = AvtCard.PIN;
	/** Four small self-signed X.509 certificates; c[3] is kept for the key store test. */
	static Certificate[] c;
	static KeyStore ks;
	static final Map<String, AvtCard> cards = new HashMap<>();

	@BeforeAll
	static void setUp() throws Exception {
		StubReader.get(StubReader.DEFAULT_NAME).remove();	// only AVT cards are present
		if (Security.getProvider(P) == null)
			Security.addProvider(new AvtorJcaProv());
		// keeps the idle monitor from releasing a card, and so ending its session, mid-test
		AvtorJcaProv.initF = new InitFile("", new ByteArrayInputStream("disconnectLatency=600000\n".getBytes()));
		try (InputStream in = CardKeyStoreTest.class.getResourceAsStream("certs.der")) {
			c = CertificateFactory.getInstance("X.509").generateCertificates(in).toArray(new Certificate[0]);
		}
		ks = KeyStore.getInstance("KeyStore_HW", P);
		ks.load(null, "sm".toCharArray());	// a missing PIN fails instead of opening the dialog
	}

	static String reader(String name) {
		cards.put(name, new AvtCard());
		StubReader.add(name, cards.get(name));
		return name;
	}

	/** Opens the card in reader r past the secure channel; any reopen (after an error) ends that. */
	static void pastChannel(String r) {
		SmartCard s = SmartCard.openCardByName(r);
		s.sessionOpen = true;
		s.checkTimeout();
	}

	/** A one-shot PIN for the next card job. */
	static void pin(String pin) throws Exception {
		ks.load(null, ("sd -p'" + pin + "'").toCharArray());
	}

	/** A key pair made by the card in reader r on the standard curve of that size. */
	static KeyPair generate(String r, int curve) throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("DSTU4145_HW", P);
		g.initialize(new DSTU4145_HWAlgorithmParameterSpec(r, curve));
		pastChannel(r);
		pin(PIN);
		return g.generateKeyPair();
	}

	/** The card is pulled and put back: its removal watcher ends the session, and the next use reads the card anew. */
	static void reopen(String r) throws Exception {
		SmartCard s = SmartCard.openCardByName(r);
		s.checkTimeout();
		StubReader reader = StubReader.get(r);
		reader.remove();
		for (int i = 0; i < 250 && !s.resetPending; i++)
			Thread.sleep(20);
		reader.insert(cards.get(r));
		assertTrue(s.resetPending);
	}

	/** The aliases starting with prefix. */
	static List<String> aliases(String prefix) throws Exception {
		return Collections.list(ks.aliases()).stream().filter(a -> a.startsWith(prefix)).sorted().toList();
	}

	static void sign(KeyPair kp) throws Exception {
		Signature s = Signature.getInstance("G34311withDSTU", P);
		s.initSign(kp.getPrivate());
		s.update("message".getBytes());
		byte[] sig = s.sign();
		s.initVerify(kp.getPublic());
		s.update("message".getBytes());
		assertTrue(s.verify(sig));
	}

	@Test
	void secureChannelRefusesACardTheIssuerDidNotSign() throws Exception {
		String r = reader("Stub AVT Reader");
		KeyPairGenerator g = KeyPairGenerator.getInstance("DSTU4145_HW", P);
		g.initialize(new DSTU4145_HWAlgorithmParameterSpec(r, 191));
		// the PIN step: the channel comes first, so no PIN is needed to see it fail
		assertEquals(Consts.GetMsgError(30), assertThrows(ProviderException.class, g::generateKeyPair).getMessage());
		SmartCard s = SmartCard.openCardByName(r);
		s.checkTimeout();
		assertTrue(s instanceof CardKeyStore);
		assertFalse(s.sessionOpen);
	}

	@Test
	void keyStoreAnswersForTheCardsEntries() throws Exception {
		String r = reader("AVT Reader 6");
		Key key = generate(r, 191).getPrivate();
		ks.setKeyEntry("avt six", key, PIN.toCharArray(), new Certificate[] {c[3], c[1]});
		List<String> aliases = Collections.list(ks.aliases());
		assertTrue(aliases.contains("avt six"), aliases.toString());
		assertEquals(aliases.size(), ks.size());
		assertTrue(ks.containsAlias("avt six") && ks.isKeyEntry("avt six") && ks.isCertificateEntry("avt six"));
		assertEquals(key, ks.getKey("avt six", PIN.toCharArray()));
		assertEquals(c[3], ks.getCertificate("avt six"));
		assertArrayEquals(new Certificate[] {c[3], c[1]}, ks.getCertificateChain("avt six"));
		assertEquals("avt six", ks.getCertificateAlias(c[3]));
	}

	@Test
	void cardMakesKeysOnTheSpecsCurveOr257() throws Exception {
		String r = reader("AVT Reader 7");
		KeyPair a = generate(r, 191);
		// no curve in the spec, the reader from "sd -r"
		KeyPairGenerator g = KeyPairGenerator.getInstance("DSTU4145_HW", P);
		ks.load(null, ("sd -r'" + r + "' -p'" + PIN + "'").toCharArray());
		g.initialize(new DSTU4145_HWAlgorithmParameterSpec(null, (byte[]) null));
		KeyPair b = g.generateKeyPair();
		assertEquals(191, ((DSTU4145PublicKey) a.getPublic()).ec.GetBaseField()[0]);
		assertEquals(257, ((DSTU4145PublicKey) b.getPublic()).ec.GetBaseField()[0]);
		DSTU4145PrivateKey_HW ka = (DSTU4145PrivateKey_HW) a.getPrivate(), kb = (DSTU4145PrivateKey_HW) b.getPrivate();
		assertEquals(r, kb.ReaderName);
		assertNotEquals(ka.indKey, kb.indKey);
	}

	@Test
	void storedEntriesChangeAndSurviveAReopen() throws Exception {
		String r = reader("AVT Reader 8");
		Key k = generate(r, 191).getPrivate();
		ks.setKeyEntry("avt eight", k, PIN.toCharArray(), new Certificate[] {c[0], c[1]});
		ks.setKeyEntry("avt eight gone", generate(r, 191).getPrivate(), PIN.toCharArray(), new Certificate[] {c[2]});
		ks.setKeyEntry("avt eight", k, null, new Certificate[] {c[1], c[2]});	// chain replaced
		ks.setCertificateEntry("avt eight", c[0]);
		assertEquals(c[0], ks.getCertificate("avt eight"));
		ks.deleteEntry("avt eight gone");
		assertFalse(ks.containsAlias("avt eight gone"));
		reopen(r);
		assertEquals(List.of("avt eight"), aliases("avt eight"));
		assertEquals(k, ks.getKey("avt eight", null));
		assertArrayEquals(new Certificate[] {c[0], c[2]}, ks.getCertificateChain("avt eight"));
	}

	@Test
	void aKeyOnThe163BitCurveIsFoundAgainAfterAReopen() throws Exception {
		String r = reader("AVT Reader 8b");
		Key k = generate(r, 163).getPrivate();
		ks.setKeyEntry("avt163", k, PIN.toCharArray(), new Certificate[] {c[0]});
		reopen(r);
		assertEquals(k, ks.getKey("avt163", null));
	}

	@Test
	void cardSignsAndItsPublicKeyVerifies() throws Exception {
		String r = reader("AVT Reader 9");
		KeyPair kp = generate(r, 257);
		pin(PIN);
		sign(kp);
		// once its entry is deleted the card has no such key: error 20
		ks.setKeyEntry("avt nine", kp.getPrivate(), PIN.toCharArray(), new Certificate[] {c[0]});
		ks.deleteEntry("avt nine");
		assertEquals(Consts.GetMsgError(20), assertThrows(ProviderException.class, () -> sign(kp)).getMessage());
	}

	@Test
	void cardAndSoftwarePartnerAgreeOnTheSameKey() throws Exception {
		String r = reader("AVT Reader 10");
		KeyPair card = generate(r, 191);
		KeyPairGenerator g = KeyPairGenerator.getInstance("DSTU4145", P);
		g.initialize(191);
		KeyPair sw = g.generateKeyPair();
		byte[] ukm = new byte[64];
		new SecureRandom().nextBytes(ukm);
		for (String t : new String[] {"ECDHSTD", "ECDHSTD ukm", "ECDHCFT", "ECDHCFT ukm", "AVTORDH"}) {
			String alg = t.split(" ")[0];
			IvParameterSpec u = t.endsWith("ukm") ? new IvParameterSpec(ukm) : null;
			KeyAgreement a = KeyAgreement.getInstance(alg, P), b = KeyAgreement.getInstance(alg, P);
			a.init(card.getPrivate(), u);
			a.doPhase(sw.getPublic(), true);
			b.init(sw.getPrivate(), u);
			b.doPhase(card.getPublic(), true);
			pin(PIN);
			assertArrayEquals(b.generateSecret(), a.generateSecret(), t);
		}
	}

	@Test
	void cachedPinWrongPinAndPinChange() throws Exception {
		String r = reader("AVT Reader 11");
		KeyPair kp = generate(r, 191);
		ks.setKeyEntry("avt eleven", kp.getPrivate(), PIN.toCharArray(), new Certificate[] {c[0]});	// verified and cached
		sign(kp);	// silent mode and no PIN given: the cached one serves
		UnrecoverableKeyException e = assertThrows(UnrecoverableKeyException.class, () -> ks.getKey("avt eleven", "9999".toCharArray()));
		assertEquals(Consts.GetMsgError(34), e.getMessage());	// 2 tries left
		pastChannel(r);	// the error reopened the card
		ks.load(null, ("cp -p'" + PIN + "' -n'4321' -r'" + r + "'").toCharArray());
		sign(kp);	// with the new PIN, cached by the change
		assertEquals(kp.getPrivate(), ks.getKey("avt eleven", "4321".toCharArray()));
	}

	@Test
	void aKeyMadeInAFreedSlotLeavesTheOtherEntriesAlone() throws Exception {
		String r = reader("AVT Reader 3");
		ks.setKeyEntry("avt3 a", generate(r, 191).getPrivate(), PIN.toCharArray(), new Certificate[] {c[0]});	// slot 0
		ks.setKeyEntry("avt3 b", generate(r, 191).getPrivate(), PIN.toCharArray(), new Certificate[] {c[1]});	// slot 1
		ks.deleteEntry("avt3 a");
		ks.setKeyEntry("avt3 new", generate(r, 191).getPrivate(), PIN.toCharArray(), new Certificate[] {c[2]});	// slot 0 again
		ks.deleteEntry("avt3 b");
		reopen(r);
		assertEquals(List.of("avt3 new"), aliases("avt3"));
		assertArrayEquals(new Certificate[] {c[2]}, ks.getCertificateChain("avt3 new"));
	}

	@Test
	void entriesWithAReplacedChainOrTwoChainCertificatesAreDeleted() throws Exception {
		String r = reader("AVT Reader 4");
		ks.setKeyEntry("avt4 keep", generate(r, 191).getPrivate(), PIN.toCharArray(), new Certificate[] {c[2], c[0]});
		ks.setKeyEntry("avt4 two", generate(r, 191).getPrivate(), PIN.toCharArray(), new Certificate[] {c[0], c[1], c[2]});
		Key k = generate(r, 191).getPrivate();
		ks.setKeyEntry("avt4 one", k, PIN.toCharArray(), new Certificate[] {c[1], c[2]});
		ks.setKeyEntry("avt4 one", k, null, new Certificate[] {c[0]});	// the key certificate alone
		ks.deleteEntry("avt4 one");
		ks.deleteEntry("avt4 two");
		reopen(r);
		assertEquals(List.of("avt4 keep"), aliases("avt4"));
		assertArrayEquals(new Certificate[] {c[2], c[0]}, ks.getCertificateChain("avt4 keep"));
	}
}

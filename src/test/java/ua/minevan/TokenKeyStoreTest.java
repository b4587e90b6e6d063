/*
 * Drives the hardware side of the provider against TokenCard cards placed in StubReader readers.
 * Cards generate DSTU 4145 key pairs through DSTU4145_HW, and KeyStore_HW stores, reads and
 * deletes entries, while signatures and key agreements run on the card keys. KeyStore_HW.load
 * takes a command string in place of the password (sm, nm, sd, cp with -p, -n and -r options).
 * Card operations get their PIN from an sd command given just before the step that reaches the
 * card. Tests share the provider, the certificates in c, the static SilentMode flag and the
 * StubReader list, so each test adds readers under names of its own.
 */
package ua.minevan;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.security.*;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collections;
import java.util.List;

import javax.crypto.KeyAgreement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import cardstub.StubReader;
import cardstub.TokenCard;

/**
 * The key store, card keys, storing, signing and key agreement on the stand-in token card; each
 * test has a reader with a new card of its own.
 */
class TokenKeyStoreTest {
	static final String P = "AvtorJcaProv", PIN = TokenCard.PIN;
	/** Four small self-signed X.509 certificates; c[3] is kept for the key store test. */
	static Certificate[] c;

	@BeforeAll
	static void setUp() throws Exception {
		if (Security.getProvider(P) == null)
			Security.addProvider(new AvtorJcaProv());
		// certs.der sits beside this class on the classpath; generateCertificates reads every
		// certificate in it, in order, giving c[0] to c[3].
		try (InputStream in = TokenKeyStoreTest.class.getResourceAsStream("certs.der")) {
			c = CertificateFactory.getInstance("X.509").generateCertificates(in).toArray(new Certificate[0]);
		}
		keyStore("sm");	// a missing PIN fails instead of opening the dialog
	}

	static KeyStore keyStore(String config) throws Exception {
		KeyStore ks = KeyStore.getInstance("KeyStore_HW", P);
		// No stream is given; the config chars are the command, and a malformed one fails with
		// error 6, as the configuration test shows.
		ks.load(null, config.toCharArray());
		return ks;
	}

	static String reader(String name, long serial) {
		// Readers stay in StubReader's list across tests, so each name is added once, with a card
		// whose serial the caller picks.
		StubReader.add(name, new TokenCard(serial));
		return name;
	}

	/** A key pair made by the card in reader r. */
	static KeyPair generate(String r) throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("DSTU4145_HW", P);
		g.initialize(new DSTU4145_HWAlgorithmParameterSpec(r, 191));
		// The sd command with the PIN comes after initialize and right before generateKeyPair, the
		// call that reaches the card.
		keyStore("sd -p'" + PIN + "'");
		return g.generateKeyPair();
	}

	@Test
	void keyStoreLoadsSettingsAndAnswersForStoredEntries() throws Exception {
		String r = reader("Reader 6", 6);
		Key key = generate(r).getPrivate();
		KeyStore ks = keyStore("nm");
		// nm leaves SilentMode off and the later load with sm turns it on; the flag is static, so
		// it stays on for later tests.
		assertFalse(AvtorJcaProv.SilentMode);
		ks.load(null, "sm".toCharArray());
		assertTrue(AvtorJcaProv.SilentMode);
		ks.setKeyEntry("six", key, PIN.toCharArray(), new Certificate[] {c[3], c[1]});
		List<String> aliases = Collections.list(ks.aliases());
		assertTrue(aliases.contains("six"), aliases.toString());
		assertEquals(aliases.size(), ks.size());
		// A key entry stored with a chain answers both as a key entry and as a certificate entry.
		assertTrue(ks.containsAlias("six") && ks.isKeyEntry("six") && ks.isCertificateEntry("six"));
		assertFalse(ks.containsAlias("none") || ks.isKeyEntry("none") || ks.isCertificateEntry("none"));
		assertEquals(key, ks.getKey("six", PIN.toCharArray()));
		assertEquals(c[3], ks.getCertificate("six"));
		assertArrayEquals(new Certificate[] {c[3], c[1]}, ks.getCertificateChain("six"));
		// The alias is found by the first certificate of the chain.
		assertEquals("six", ks.getCertificateAlias(c[3]));
		// cp changes the PIN; the key then opens with the new one
		ks.load(null, ("cp -p'" + PIN + "' -n'4321' -r'" + r + "'").toCharArray());
		assertEquals(key, ks.getKey("six", "4321".toCharArray()));
		// an empty new PIN, as a text field gives it, is refused with 24
		SmartCard s = SmartCard.openCardByName(r);
		// login takes the old PIN and the new one; on refusal it returns false and the card object
		// keeps the error code.
		assertFalse(s.login("4321", new String(new char[0])));
		assertEquals(24, s.error.errorCode);
		s.checkTimeout();
	}

	@Test
	void cardGeneratesKeysInTheReaderNamedBySpecOrSerial() throws Exception {
		// The two serials differ only in their last byte, so the lookup by serial below must tell
		// them apart by it.
		String r = reader("Reader 7", 0x0102030405060708L);
		reader("Reader 7b", 0x0102030405060709L);
		KeyPair a = generate(r), b = generate(r);
		assertEquals(r, ((DSTU4145PrivateKey_HW) a.getPrivate()).ReaderName);
		assertNotEquals(a.getPublic(), b.getPublic());
		// by serial (last byte first), in two neighbouring readers: any place in the reader list
		KeyPairGenerator g = KeyPairGenerator.getInstance("DSTU4145_HW", P);
		for (String s : new String[] {"08", "09"}) {
			// '#' and the serial bytes last first: 0x0102030405060708 becomes #0807060504030201,
			// and with 09 first it names the card in Reader 7b.
			keyStore("sd -p'" + PIN + "' -r'#" + s + "07060504030201'");
			g.initialize(191);
			assertEquals(s.equals("08") ? r : "Reader 7b", ((DSTU4145PrivateKey_HW) g.generateKeyPair().getPrivate()).ReaderName);
		}
		// a reader name with a '-' in it
		reader("Reader 7-c", 0x0102030405060710L);
		// The quotes keep the '-' in the name from being read as the start of an option.
		keyStore("sd -p'" + PIN + "' -r'Reader 7-c'");
		g.initialize(191);
		assertEquals("Reader 7-c", ((DSTU4145PrivateKey_HW) g.generateKeyPair().getPrivate()).ReaderName);
	}

	@Test
	void specParamsMustNameTheCardsCurve() throws Exception {
		String r = reader("Reader 7c", 73);
		DSTU4145PublicKey card = (DSTU4145PublicKey) generate(r).getPublic();
		// A spec built from the card's own encoded parameters is accepted.
		new DSTU4145_HWAlgorithmParameterSpec(r, card.getEncodedParams());
		KeyPairGenerator g = KeyPairGenerator.getInstance("DSTU4145", P);
		g.initialize(257);
		// Parameters of a 257-bit software curve with the card's uz do not match the card's curve,
		// so the spec is refused with error text 10.
		byte[] other = KeyCodec.encodeParams(((DSTU4145PublicKey) g.generateKeyPair().getPublic()).ec, card.uz);
		assertEquals(Consts.GetMsgError(10), assertThrows(ProviderException.class,
				() -> new DSTU4145_HWAlgorithmParameterSpec(r, other)).getMessage());
	}

	/** Certificates are kept LZ-packed: the packer's exact output unpacks, a cut one gives no data. */
	@Test
	void packedDataUnpacksFromItsExactLength() throws Exception {
		byte[] data = c[0].getEncoded();
		byte[] packed = new LzCompressor(data).getCompressed();
		assertArrayEquals(data, new LzDecompressor(packed).getDecompressed());
		// Half of the packed bytes give null rather than partial data.
		assertNull(new LzDecompressor(java.util.Arrays.copyOf(packed, packed.length / 2)).getDecompressed());
	}

	@Test
	void storedEntriesChangeAndSurviveAReopen() throws Exception {
		String r = "Reader 8";
		TokenCard card = new TokenCard(8);
		StubReader reader = StubReader.add(r, card);
		Key k = generate(r).getPrivate();
		KeyStore ks = keyStore("sm");
		ks.setKeyEntry("eight", k, PIN.toCharArray(), new Certificate[] {c[0], c[1]});
		ks.setKeyEntry("gone", generate(r).getPrivate(), PIN.toCharArray(), new Certificate[] {c[2]});
		// A null password with the same key replaces only the chain.
		ks.setKeyEntry("eight", k, null, new Certificate[] {c[1]});	// chain replaced
		// setCertificateEntry on a key alias leaves a chain of just that certificate, as the next
		// assertion checks.
		ks.setCertificateEntry("eight", c[0]);
		assertArrayEquals(new Certificate[] {c[0]}, ks.getCertificateChain("eight"));
		assertEquals(c[2], ks.getCertificate("gone"));
		ks.deleteEntry("gone");
		assertFalse(ks.containsAlias("gone"));
		// the card out and back in: the keystore reads it anew
		reader.remove();
		Thread.sleep(500);
		reader.insert(card);
		ks = keyStore("sm");
		// Only the two names this test used are compared: after reinsertion 'eight' is read back
		// and 'gone' stays deleted.
		assertEquals(List.of("eight"), Collections.list(ks.aliases()).stream().filter(a -> a.matches("eight|gone")).toList());
		// Read back from the card, the key and its last chain match what was stored before the
		// removal.
		assertEquals(k, ks.getKey("eight", null));
		assertArrayEquals(new Certificate[] {c[0]}, ks.getCertificateChain("eight"));
	}

	@Test
	void chainsReplacedAndDeletedKeepTheOtherEntryAndLongAliasesSurviveAReopen() throws Exception {
		// Each alias is 64 characters long (4 plus 60), which is how the check after the reopen
		// picks them out.
		String r = "Reader 8b", one = "one " + "1".repeat(60), two = "two " + "2".repeat(60);	// a 136-byte slot table
		TokenCard card = new TokenCard(88);
		StubReader reader = StubReader.add(r, card);
		KeyStore ks = keyStore("sm");
		Key a = generate(r).getPrivate();
		ks.setKeyEntry(one, a, PIN.toCharArray(), new Certificate[] {c[0], c[1], c[2]});
		ks.setKeyEntry(two, generate(r).getPrivate(), PIN.toCharArray(), new Certificate[] {c[1], c[2]});
		// The key read back from the store is stored again with a one-certificate chain.
		ks.setKeyEntry(two, ks.getKey(two, null), null, new Certificate[] {c[2]});	// the key certificate alone
		ks.setKeyEntry(one, a, null, new Certificate[] {c[2], c[0]});
		ks.deleteEntry(two);
		Key b = generate(r).getPrivate();
		// The deleted alias is used again for a new key, after the other entry's chain was changed
		// in between.
		ks.setKeyEntry(two, b, PIN.toCharArray(), new Certificate[] {c[0], c[1]});
		reader.remove();
		Thread.sleep(500);
		reader.insert(card);
		ks = keyStore("sm");
		// Sorting puts one before two, so the comparison does not depend on the order aliases()
		// gives.
		assertEquals(List.of(one, two), Collections.list(ks.aliases()).stream().filter(x -> x.length() == 64).sorted().toList());
		assertEquals(a, ks.getKey(one, null));
		assertEquals(b, ks.getKey(two, null));
		assertArrayEquals(new Certificate[] {c[2], c[0]}, ks.getCertificateChain(one));
		assertArrayEquals(new Certificate[] {c[0], c[1]}, ks.getCertificateChain(two));
	}

	@Test
	void cardSignsWithItsKeyAndThePublicKeyVerifies() throws Exception {
		KeyPair kp = generate(reader("Reader 9", 9));
		Signature s = Signature.getInstance("G34311withDSTU", P);
		s.initSign(kp.getPrivate());
		s.update("message".getBytes());
		// The PIN is given after update and before sign(), the call that reaches the card.
		keyStore("sd -p'" + PIN + "'");
		byte[] sig = s.sign();
		s.initVerify(kp.getPublic());
		s.update("message".getBytes());
		assertTrue(s.verify(sig));
		s.update("messagE".getBytes());
		assertFalse(s.verify(sig));
		// once its entry is deleted the card has no such key: error 20
		KeyStore ks = keyStore("sm");
		ks.setKeyEntry("nine", kp.getPrivate(), PIN.toCharArray(), new Certificate[] {c[0]});
		ks.deleteEntry("nine");
		// initSign still accepts the key; the failure shows only when sign() reaches the card.
		s.initSign(kp.getPrivate());
		assertEquals(Consts.GetMsgError(20), assertThrows(ProviderException.class, s::sign).getMessage());
	}

	@Test
	void cardAndSoftwareKeyAgreeOnTheSameKey() throws Exception {
		KeyPair card = generate(reader("Reader 10", 10));
		KeyPairGenerator g = KeyPairGenerator.getInstance("DSTU4145", P);
		g.initialize(191);
		KeyPair sw = g.generateKeyPair();
		KeyAgreement a = KeyAgreement.getInstance("AVTORDH", P), b = KeyAgreement.getInstance("AVTORDH", P);
		// a holds the card key and b the software key; each takes the other's public key, and both
		// secrets must match.
		a.init(card.getPrivate());
		a.doPhase(sw.getPublic(), true);
		b.init(sw.getPrivate());
		b.doPhase(card.getPublic(), true);
		keyStore("sd -p'" + PIN + "'");
		assertArrayEquals(b.generateSecret("AVTORDH").getEncoded(), a.generateSecret("AVTORDH").getEncoded());
	}

	@Test
	void pulledCardFailsWithAProviderError() throws Exception {
		String r = "Reader 10b";
		StubReader reader = StubReader.add(r, new TokenCard(11));
		// Both pairs come from the card, which is then pulled out.
		KeyPair card = generate(r), sw = generate(r);
		reader.remove();
		Thread.sleep(500);
		for (String alg : new String[] {"AVTORDH", "ECDHSTD", "ECDHCFT"}) {
			KeyAgreement a = KeyAgreement.getInstance(alg, P);
			// init and doPhase still succeed with no card; each algorithm fails only at
			// generateSecret, with error text 3.
			a.init(card.getPrivate());
			a.doPhase(sw.getPublic(), true);
			assertEquals(Consts.GetMsgError(3), assertThrows(ProviderException.class, () -> a.generateSecret(alg), alg).getMessage());
		}
	}

	@Test
	void wrongConfigurationsAreRefusedWithError6() throws Exception {
		KeyStore ks = KeyStore.getInstance("KeyStore_HW", P);
		String e6 = Consts.GetMsgError(6);
		// A non-null stream is refused with error 6.
		assertEquals(e6, assertThrows(ProviderException.class,
				() -> ks.load(new java.io.ByteArrayInputStream(new byte[1]), null)).getMessage());
		// In turn: an unknown command, sd without -p, an unclosed quote, an unknown -q option, sm
		// with an option, and cp without -r.
		for (String cfg : new String[] {"xx -p'1'", "sd -n'1'", "sd -p'1", "sd -q'1'", "sm -p'1'", "cp -p'1' -n'2'"})
			assertEquals(e6, assertThrows(ProviderException.class, () -> ks.load(null, cfg.toCharArray()), cfg).getMessage(), cfg);
	}

	@Test
	void reservedAliasAndSoftwareKeysAreRefused() throws Exception {
		KeyStore ks = keyStore("sm");
		String e6 = Consts.GetMsgError(6);
		// The reserved alias is refused in any letter case, by lookups and by deletion alike.
		for (Executable x : new Executable[] {() -> ks.containsAlias("?UnnamedKey"), () -> ks.getKey("?unnamedkey", null),
				() -> ks.getCertificateChain("?UNNAMEDKEY"), () -> ks.deleteEntry("?UnnamedKey")})
			assertEquals(e6, assertThrows(ProviderException.class, x).getMessage());
		KeyPairGenerator g = KeyPairGenerator.getInstance("DSTU4145", P);
		g.initialize(191);
		// Software keys are not stored on the card: this gives a KeyStoreException rather than a
		// ProviderException.
		assertThrows(KeyStoreException.class, () -> ks.setKeyEntry("sw", g.generateKeyPair().getPrivate(), null, new Certificate[] {c[0]}));
	}

	@Test
	void wrongKeyPasswordTellsTriesLeft() throws Exception {
		String r = reader("Reader P", 22);
		KeyPair kp = generate(r);
		KeyStore ks = keyStore("sm");
		ks.setKeyEntry("pin", kp.getPrivate(), PIN.toCharArray(), new Certificate[] {c[0]});
		UnrecoverableKeyException e = assertThrows(UnrecoverableKeyException.class, () -> ks.getKey("pin", "9999".toCharArray()));
		assertEquals(Consts.GetMsgError(34), e.getMessage());	// 2 tries left
		// One wrong try does not block the key: the right PIN still opens it.
		assertEquals(kp.getPrivate(), ks.getKey("pin", PIN.toCharArray()));
	}

	@Test
	void cardLookupOpensOnlyTheCardNamedByReaderOrSerial() throws Exception {
		String a = reader("Lookup A", 0x0C0C0C0C0C0C0C01L);
		reader("Lookup B", 0x0C0C0C0C0C0C0C02L);
		StubReader.add("Lookup Empty", null);
		// by serial (last byte first) of a card not yet open, with another card after it
		SmartCard bySerial = SmartCard.openCardByName("#010C0C0C0C0C0C0C");
		assertEquals(a, bySerial.terminalName);
		bySerial.checkTimeout();
		// a reader without a card while cards are open: no card, rather than the last open one
		assertEquals(Consts.GetMsgError(6), assertThrows(ProviderException.class,
				() -> keyStore("cp -p'" + PIN + "' -n'2580' -r'Lookup Empty'")).getMessage());
		SmartCard any = SmartCard.openCardByName("");	// an empty name takes an open card
		assertNotNull(any);
		any.checkTimeout();
	}
}

/*
 * Exercises the AvtorJcaProv provider through standard JCA calls. It hashes with GOST34311, makes
 * two software DSTU4145 key pairs, signs and verifies with one of them, and runs three key
 * agreements between the pairs, checking that both sides get the same secret. It then makes a key
 * on a card through KeyStore_HW and signs with that key.
 */
import java.security.*;
import java.util.Collections;
import java.util.HexFormat;

import javax.crypto.KeyAgreement;
import javax.crypto.spec.IvParameterSpec;

import ua.minevan.AvtorJcaProv;
import ua.minevan.DSTU4145_HWAlgorithmParameterSpec;

/** The library's short example: what a caller does with the provider. */
public class Example {
	public static void main(String[] args) throws Exception {
		// The provider must be registered before the getInstance calls below name it as
		// "AvtorJcaProv"; otherwise they throw NoSuchProviderException.
		Security.addProvider(new AvtorJcaProv());
		HexFormat hex = HexFormat.of();

		MessageDigest md = MessageDigest.getInstance("GOST34311", "AvtorJcaProv");
		System.out.println("GOST34311(\"abc\")       " + hex.formatHex(md.digest("abc".getBytes())));

		KeyPairGenerator kpg = KeyPairGenerator.getInstance("DSTU4145", "AvtorJcaProv");
		// 257 selects the standard curve of field degree 257; a size with no standard curve throws
		// InvalidParameterException.
		kpg.initialize(257);
		// Both pairs come from the same generator, so they share a curve, which the key agreements
		// below need.
		KeyPair alice = kpg.generateKeyPair(), bob = kpg.generateKeyPair();
		System.out.println("public key             " + alice.getPublic());

		Signature s = Signature.getInstance("G34311withDSTU", "AvtorJcaProv");
		s.initSign(alice.getPrivate());
		s.update("message".getBytes());
		byte[] sig = s.sign();
		// The same Signature object is reused; initVerify resets it, so the message must be fed
		// again before verify.
		s.initVerify(alice.getPublic());
		s.update("message".getBytes());
		System.out.println("signature              " + hex.formatHex(sig) + " verifies: " + s.verify(sig));

		IvParameterSpec ukm = new IvParameterSpec(new byte[64]);
		for (String alg : new String[] {"AVTORDH", "ECDHSTD", "ECDHCFT"}) {
			KeyAgreement a = KeyAgreement.getInstance(alg, "AvtorJcaProv");
			KeyAgreement b = KeyAgreement.getInstance(alg, "AvtorJcaProv");
			// AVTORDH is initialised without parameters, while the other two algorithms take the
			// 64-byte ukm.
			a.init(alice.getPrivate(), alg.equals("AVTORDH") ? null : ukm);
			b.init(bob.getPrivate(), alg.equals("AVTORDH") ? null : ukm);
			a.doPhase(bob.getPublic(), true);
			b.doPhase(alice.getPublic(), true);
			byte[] k = a.generateSecret(alg).getEncoded();
			// Each side derives its secret independently, so equal bytes show that the agreement
			// is symmetric.
			System.out.println(String.format("%-22s %s same on both sides: %b", alg, hex.formatHex(k),
					MessageDigest.isEqual(k, b.generateSecret(alg).getEncoded())));
		}

		// A key on the card in the reader "Stub Token Reader" (the stand-in, starting PIN 1111).
		// "sd -p'...'" gives the PIN for the next card operation, so no PIN dialog opens.
		KeyStore ks = KeyStore.getInstance("KeyStore_HW", "AvtorJcaProv");
		ks.load(null, "sd -p'1111'".toCharArray());
		KeyPairGenerator hw = KeyPairGenerator.getInstance("DSTU4145_HW", "AvtorJcaProv");
		hw.initialize(new DSTU4145_HWAlgorithmParameterSpec("Stub Token Reader", 191));
		KeyPair card = hw.generateKeyPair();
		System.out.println("card public key        " + card.getPublic());
		// The PIN from the "sd" section is used for only one card operation, so it is supplied
		// again before signing with the card key.
		ks.load(null, "sd -p'1111'".toCharArray());
		s.initSign(card.getPrivate());
		s.update("message".getBytes());
		sig = s.sign();
		s.initVerify(card.getPublic());
		s.update("message".getBytes());
		System.out.println("card signature         " + hex.formatHex(sig) + " verifies: " + s.verify(sig));
		System.out.println("aliases on the cards   " + Collections.list(ks.aliases()));
	}
}

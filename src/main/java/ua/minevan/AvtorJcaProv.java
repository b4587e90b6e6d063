package ua.minevan;

import java.security.Provider;

/**
 * The JCA provider "AvtorJcaProv". Its settings come from AvtorJcaProv.ini in the working
 * directory (defaults when the file is absent).
 */
public final class AvtorJcaProv extends Provider {
	static InitFile initF = new InitFile("AvtorJcaProv.ini", null);
	/** One-shot PIN and reader from KeyStore_HW.load's "sd" section. */
	static String TmpDefPin = "";
	static String TmpDefReader = "";
	static boolean SilentMode = false;

	public AvtorJcaProv() {
		super(Consts.providerName, "1.0", "DSTU 4145, GOST 34.311 and GOST 28147 with smart card keys");
		put("MessageDigest." + Consts.algorithmGost34311, GOST34311Digest.class.getName());
		put("KeyPairGenerator." + Consts.algorithmDstu4145, DSTU4145KeyPairGenerator.class.getName());
		put("KeyPairGenerator." + Consts.algorithmDstu4145Hw, DSTU4145_HWKeyPairGenerator.class.getName());
		put("Signature.G34311withDSTU", DSTU4145Signature.G34311withDSTU.class.getName());
		put("Signature.NONEwithDSTU", DSTU4145Signature.NONEwithDSTU.class.getName());
		put("KeyAgreement." + Consts.keyAgreementAvtorDh, ECDHAVTKeyAgreement.class.getName());
		put("KeyAgreement." + Consts.keyAgreementEcdhStd, ECDHSTDKeyAgreement.class.getName());
		put("KeyAgreement." + Consts.keyAgreementEcdhCft, ECDHCFTKeyAgreement.class.getName());
		put("KeyStore.KeyStore_HW", KeyStore_HW.class.getName());
	}
}

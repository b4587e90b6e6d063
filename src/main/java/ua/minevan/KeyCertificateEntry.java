package ua.minevan;

import java.security.Key;
import java.security.cert.Certificate;
import java.util.ArrayList;

/**
 * A keystore entry of a card: alias, key, its certificate and chain.
 */
class KeyCertificateEntry {
	String alias;
	Certificate certificate;
	ArrayList<Certificate> certificateChain;
	Key privateKey;

	KeyCertificateEntry(String alias, Certificate certificate, ArrayList<Certificate> certificateChain, Key privateKey) {
		this.alias = alias;
		this.certificate = certificate;
		this.certificateChain = certificateChain;
		this.privateKey = privateKey;
	}
}

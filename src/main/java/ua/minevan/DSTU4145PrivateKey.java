package ua.minevan;

import java.security.PrivateKey;

import ua.jalnedex.author.cryptolib.Ecc4145;

/**
 * A DSTU 4145 private key, in software or on a card. Uz is the 64-byte S-box its hash uses.
 */
public abstract class DSTU4145PrivateKey implements PrivateKey {
	Ecc4145 ecc;
	byte[] Uz;

	public String getAlgorithm() {
		return Consts.algorithmDstu4145;
	}
}

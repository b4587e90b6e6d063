/*
 * Holds the state that the DSTU 4145 key agreements share. engineInit stores the own private key,
 * its curve, its Uz as the KDF S-box and an optional UKM, and clears any earlier partner key.
 * engineDoPhase stores a copy of the partner's public key. The secret itself comes from the
 * subclass's engineGenerateSecret(String). Calls must go init, then one doPhase with lastPhase
 * true, then generateSecret.
 */
package ua.minevan;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

import ua.jalnedex.author.cryptolib.Ecc4145;

/**
 * Base of the DSTU 4145 key agreements: init takes the own private key (and a 64-byte UKM as an
 * IvParameterSpec), doPhase the partner's public key; the subclasses derive the secret.
 */
abstract class Dstu4145KeyAgreement extends KeyAgreementSpi {
	/**
	 * Passed to the subclass's engineGenerateSecret(String) when the caller asks for the raw
	 * byte[] form of the secret.
	 */
	String algorithmName;
	DSTU4145PrivateKey privateKey;
	DSTU4145PublicKey publicKey;
	Ecc4145 curve;
	/** The S-box for the KDF hash: the own key's Uz. */
	byte[] kdfSBox;
	/**
	 * Null when init had no parameters; otherwise the IV array itself, at least 64 bytes long.
	 */
	byte[] ukmBuffer;

	Dstu4145KeyAgreement(String algorithmName) {
		this.algorithmName = algorithmName;
	}

	protected void engineInit(Key key, SecureRandom random) throws InvalidKeyException {
		try {
			// Both init forms end here. With null params the checks below raise no parameter
			// error, so the wrap only keeps the narrower exception signature.
			engineInit(key, null, random);
		} catch (InvalidAlgorithmParameterException e) {
			throw new InvalidKeyException(e);
		}
	}

	protected void engineInit(Key key, AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		// A DSTU key is used as it is. Any other PrivateKey is rebuilt from its encoding as a
		// software key. A failed rebuild or a non-private key gives error 7.
		if (key instanceof DSTU4145PrivateKey)
			privateKey = (DSTU4145PrivateKey) key;
		else if (key instanceof PrivateKey) {
			try {
				privateKey = new DSTU4145PrivateKey_SW(key.getEncoded());
			} catch (Exception e) {
				throw new InvalidKeyException(Consts.GetMsgError(7));
			}
		} else
			throw new InvalidKeyException(Consts.GetMsgError(7));
		ukmBuffer = null;
		// Only an IvParameterSpec of at least 64 bytes is taken as the UKM; null params mean no
		// UKM. For example, a 32-byte IV or any other spec type gives error 6.
		if (params instanceof IvParameterSpec && ((IvParameterSpec) params).getIV().length >= 64)
			ukmBuffer = ((IvParameterSpec) params).getIV();
		else if (params != null)
			throw new InvalidAlgorithmParameterException(Consts.GetMsgError(6));
		curve = privateKey.ecc;
		kdfSBox = privateKey.Uz;
		publicKey = null;
	}

	protected Key engineDoPhase(Key key, boolean lastPhase) throws InvalidKeyException {
		// Only one phase is allowed. Calling doPhase before init, or with lastPhase false, throws
		// IllegalStateException with error 19.
		if (privateKey == null || !lastPhase)
			throw new IllegalStateException(Consts.GetMsgError(19));
		DSTU4145PublicKey pk;
		if (key instanceof DSTU4145PublicKey)
			pk = (DSTU4145PublicKey) key;
		else if (key instanceof PublicKey)
			pk = new DSTU4145PublicKey(key.getEncoded());
		else
			throw new InvalidKeyException(Consts.GetMsgError(7));
		// A copy: ECDHCFT doubles the partner's point in place.
		publicKey = new DSTU4145PublicKey(pk.keyQ, pk.ec, pk.uz);
		// curve normally comes from the private key in init; the partner's curve is used only when
		// that key carried none.
		if (curve == null)
			curve = pk.ec;
		// With two parties there is no intermediate key to return.
		return null;
	}

	protected byte[] engineGenerateSecret() throws IllegalStateException {
		try {
			return engineGenerateSecret(algorithmName).getEncoded();
		} catch (NoSuchAlgorithmException | InvalidKeyException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	protected int engineGenerateSecret(byte[] sharedSecret, int offset) throws IllegalStateException, ShortBufferException {
		// The secret is derived before the room is checked. For example, a 32-byte secret at
		// offset 10 needs sharedSecret.length of at least 42.
		byte[] s = engineGenerateSecret();
		if (sharedSecret.length - offset < s.length)
			throw new ShortBufferException(Consts.GetMsgError(6));
		System.arraycopy(s, 0, sharedSecret, offset, s.length);
		return s.length;
	}
}

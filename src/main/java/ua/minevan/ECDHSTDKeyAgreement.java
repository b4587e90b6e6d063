/*
 * Standard ECDH agreement producing a GOST28147Key. After validating the peer point Q, a software
 * private key d yields S = d·Q. The x-coordinate of S is hashed with GOST 34.311 seeded with the
 * peer's uz, then a fixed info block is hashed, with or without a 64-byte UKM, and the final hash
 * is the secret. A hardware key makes the card compute the secret in mode 0, or in mode 1 with the
 * UKM, after a PIN check.
 */
package ua.minevan;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;

import javax.crypto.SecretKey;

import ua.jalnedex.author.cryptolib.EcPoint;
import ua.jalnedex.author.cryptolib.Gost34311;

public final class ECDHSTDKeyAgreement extends Dstu4145KeyAgreement {

	public ECDHSTDKeyAgreement() {
		super(Consts.keyAgreementEcdhStd);
	}

	protected SecretKey engineGenerateSecret(String algorithm)
			throws IllegalStateException, NoSuchAlgorithmException,
			InvalidKeyException {
		if (this.publicKey == null) {

			throw new IllegalStateException(Consts.GetMsgError(19));
		}

		if (!algorithm.equalsIgnoreCase(this.algorithmName)) {
			throw new NoSuchAlgorithmException(Consts.GetMsgError(11));
		}

		if (!this.curve.VerifyPublicKeyPartial(this.publicKey.keyQ)) {
			throw new InvalidKeyException(Consts.GetMsgError(10));
		}

		// Rejects a Q whose first BaseSize x entries are all zero, even if the partial curve check
		// passed.
		boolean goodQ = false;
		for (int i = 0; i < this.publicKey.ec.BaseSize; i++) {
			if (this.publicKey.keyQ.x[i] != 0) {
				goodQ = true;
				break;
			}
		}
		if (!goodQ) {

			throw new InvalidKeyException(Consts.GetMsgError(10));
		}

		Object[] dh = new Object[2];
		if (this.privateKey instanceof DSTU4145PrivateKey_SW) {
			final DSTU4145PrivateKey_SW privSW = (DSTU4145PrivateKey_SW) this.privateKey;
			EcPoint S = this.curve.ScalarMul(privSW.KeyD, this.publicKey.keyQ);
			Consts.ByteReverse(this.curve.toByteArray(S.x),
					this.publicKey.ec.BaseSize);

			// The hash is seeded from the peer's uz, whereas the cofactor variant seeds it from
			// kdfSBox.
			Gost34311 md = new Gost34311(this.publicKey.uz, null);
			md.Hash(this.curve.toByteArray(S.x), this.publicKey.ec.BaseSize);

			// Without a UKM, the shorter info block is hashed. With one, the 99-byte block is
			// used, and its 64 zero bytes at offsets 27 to 90 are overwritten by the first 64
			// bytes of ukmBuffer.
			if (this.ukmBuffer == null) {
				final byte[] stdInfo = new byte[] { 0, 0, 0, 1, 0x30, 0x19,
						0x30, 0x0f,
						// gost28147 OID
						0x06, 0x0b, 0x2a, (byte) 0x86, 0x24, 0x02, 0x01, 0x01,
						0x01, 0x01, 0x01, 0x01, 0x05,
						// NULL parameters
						0x05, 0x00,
						// key length in bits
						(byte) 0xa2, 0x06, 0x04, 0x04, 0x00, 0x00, 0x01, 0x00 };
				md.Hash(stdInfo, stdInfo.length);
			} else {
				final byte[] cftInfo = new byte[] { 0, 0, 0, 1, 0x30, 0x5d,
						0x30, 0x0f,
						// gost28147 OID
						0x06, 0x0b, 0x2a, (byte) 0x86, 0x24, 0x02, 0x01, 0x01,
						0x01, 0x01, 0x01, 0x01, 0x05,
						// NULL parameters
						0x05, 0x00,
						// UKM 64 bytes
						(byte) 0xa0, 0x42, 0x04, 0x40,
						0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
						0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
						0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
						0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
						// key length in bits
						(byte) 0xa2, 0x06, 0x04, 0x04, 0x00, 0x00, 0x01, 0x00
				};

				// ukmBuffer must hold at least 64 bytes, or arraycopy throws
				// IndexOutOfBoundsException. Extra bytes are ignored.
				System.arraycopy(this.ukmBuffer, 0, cftInfo, 27, 64);
				md.Hash(cftInfo, cftInfo.length);
			}
			dh[1] = md.HashEnd();
		} else if (this.privateKey instanceof DSTU4145PrivateKey_HW) {
			final DSTU4145PrivateKey_HW privHW = (DSTU4145PrivateKey_HW) this.privateKey;
			// The key's stored reader name selects the card. checkTimeout runs on every exit after
			// a successful open, except the immediate open-error throw.
			final SmartCard scard = SmartCard.openCardByName(privHW.ReaderName);
			if (scard == null) {
				throw new ProviderException(Consts.GetMsgError(3),
						new InvalidKeyException(Consts.GetMsgError(3)));
			}
			if (scard.error != null) {
				throw new ProviderException(Consts
						.GetMsgError(scard.error.errorCode), scard.error.cause);
			}
			final boolean isKey = scard.verifyPin();
			if (scard.error != null) {
				final ErrorResult err = scard.error;
				scard.checkTimeout();
				throw new ProviderException(Consts.GetMsgError(err.errorCode),
						err.cause);
			}
			if (!isKey) {
				// no error is set when the card reports no private key: the key is absent
				final ErrorResult err = new ErrorResult(4, new InvalidKeyException(Consts.GetMsgError(4)));
				scard.checkTimeout();
				throw new ProviderException(Consts.GetMsgError(err.errorCode),
						err.cause);
			}

			// Mode 0 sends no UKM, and mode 1 passes ukmBuffer to the card together with the
			// unmodified peer key.
			if (this.ukmBuffer == null) {
				dh[1] = scard.computeSharedSecret(this.publicKey, privHW.indKey, 0, null);
			} else {
				dh[1] = scard.computeSharedSecret(this.publicKey, privHW.indKey, 1,
						this.ukmBuffer);
			}
			if (scard.error != null) {
				final ErrorResult err = scard.error;
				scard.checkTimeout();
				throw new ProviderException(Consts.GetMsgError(err.errorCode),
						err.cause);
			}
			scard.checkTimeout();
		} else {
			// Only the software and hardware private key classes are handled; any other type gets
			// error 7.
			throw new InvalidKeyException(Consts.GetMsgError(7));
		}

		if (dh == null) {
			throw new InvalidKeyException();
		} else {
			return new GOST28147Key((byte[]) dh[1]);
		}
	}
}

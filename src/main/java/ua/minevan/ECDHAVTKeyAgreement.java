/*
 * Derives a GOST28147Key shared secret from the peer public key and curve inherited from
 * Dstu4145KeyAgreement. A software private key goes through EcDHKD using a 64-byte buffer, while a
 * hardware key makes the card compute the secret in mode 2 after a PIN check. Either way the
 * secret bytes end up in slot 1 of a two-element array, which feeds a single return path.
 */
package ua.minevan;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;

import javax.crypto.SecretKey;

import ua.jalnedex.author.cryptolib.EcDHKD;

public final class ECDHAVTKeyAgreement extends Dstu4145KeyAgreement {

	public ECDHAVTKeyAgreement() {
		super(Consts.keyAgreementAvtorDh);
	}

	protected SecretKey engineGenerateSecret(String algorithm)
			throws IllegalStateException, NoSuchAlgorithmException,
			InvalidKeyException {
		// A peer public key must already be set. Without one, the call fails before any curve
		// work.
		if (this.publicKey == null) {

			throw new IllegalStateException(Consts.GetMsgError(19));
		}

		// Only this agreement's own name is accepted, compared ignoring case.
		if (!algorithm.equalsIgnoreCase(this.algorithmName)) {
			throw new NoSuchAlgorithmException(Consts.GetMsgError(11));
		}

		if (!this.curve.VerifyPublicKeyPartial(this.publicKey.keyQ)) {
			throw new InvalidKeyException(Consts.GetMsgError(10));
		}

		// EcDHKD takes exactly 64 bytes: kdfSBox when set, else Consts.defaultKeyBytesA.
		// A set buffer shorter than 64 bytes makes arraycopy throw.
		byte[] sBox = new byte[64];
		if (this.kdfSBox == null) {
			System.arraycopy(Consts.defaultKeyBytesA, 0, sBox, 0, sBox.length);
		} else {
			System.arraycopy(this.kdfSBox, 0, sBox, 0, sBox.length);
		}

		EcDHKD dhkd = null;

		// Any failure constructing EcDHKD is reported as an InvalidKeyException with no message.
		try {
			dhkd = new EcDHKD(this.curve, sBox);
		} catch (final Exception ex) {
			throw new InvalidKeyException();
		}

		Object[] dh = null;
		if (this.privateKey instanceof DSTU4145PrivateKey_SW) {
			final DSTU4145PrivateKey_SW privSW = (DSTU4145PrivateKey_SW) this.privateKey;
			dh = dhkd.DeriveKeyReceive(this.publicKey.keyQ, privSW.KeyD);
		} else if (this.privateKey instanceof DSTU4145PrivateKey_HW) {
			final DSTU4145PrivateKey_HW privHW = (DSTU4145PrivateKey_HW) this.privateKey;
			// The reader name stored in the key selects the card. Every exit after a successful
			// open calls checkTimeout, except the immediate open-error throw.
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
			dh = new Object[2];
			// Mode 2 takes no UKM, unlike modes 0 and 1 in the standard and cofactor variants.
			dh[1] = scard.computeSharedSecret(this.publicKey, privHW.indKey, 2, null);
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

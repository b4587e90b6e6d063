/*
 * Holds a software private key and converts it to and from PKCS#8 DER. The byte constructor reads
 * the three-element sequence, and KeyCodec turns the algorithm parameters back into the curve and
 * Uz. getEncoded writes the same layout, so the two are inverses of each other.
 */
package ua.minevan;

import java.io.IOException;
import java.math.BigInteger;

import sun.security.util.DerInputStream;
import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;

import ua.jalnedex.author.cryptolib.Ecc4145;

/**
 * A software DSTU 4145 private key: the secret d with its curve and Uz. Encoded as PKCS#8
 * {0, {OID, curve parameters}, OCTET STRING d}.
 */
public final class DSTU4145PrivateKey_SW extends DSTU4145PrivateKey {
	BigInteger KeyD;

	DSTU4145PrivateKey_SW(BigInteger d, Ecc4145 ecc, byte[] uz) {
		KeyD = d;
		this.ecc = ecc;
		Uz = uz;
	}

	DSTU4145PrivateKey_SW(byte[] encoded) throws IOException, java.security.InvalidAlgorithmParameterException {
		// v[0] is the version, v[1] the algorithm identifier (OID plus curve parameters) and v[2]
		// the octet string holding d.
		DerValue[] v = new DerInputStream(encoded).getSequence(3);
		DerValue[] algId = new DerInputStream(v[1].toByteArray()).getSequence(2);
		Object[] params = KeyCodec.parseParams(algId[1].toByteArray());
		ecc = (Ecc4145) params[0];
		Uz = (byte[]) params[1];
		// Signum 1 keeps d positive even when its first byte is 0x80 or higher; for example, a
		// single 0x80 byte reads as 128, not -128.
		KeyD = new BigInteger(1, v[2].getOctetString());
	}

	public String getFormat() {
		return "PKCS#8";
	}

	public byte[] getEncoded() {
		try {
			DerOutputStream algId = new DerOutputStream();
			algId.putOID(ObjectIdentifier.of(Consts.strStdOid));
			algId.write(KeyCodec.encodeParams(ecc, Uz));
			DerOutputStream vals = new DerOutputStream();
			vals.putInteger(0);
			vals.write(DerValue.tag_Sequence, algId);
			// toByteArray is two's complement, so d = 200 is written as 00 C8; the sign-1 read in
			// the constructor gives 200 back.
			vals.putOctetString(KeyD.toByteArray());
			DerOutputStream out = new DerOutputStream();
			out.write(DerValue.tag_Sequence, vals);
			return out.toByteArray();
		} catch (IOException e) {
			// Key.getEncoded declares no checked exceptions, so the IOException is rethrown as a
			// RuntimeException.
			throw new RuntimeException(Consts.GetMsgError(14));
		}
	}
}

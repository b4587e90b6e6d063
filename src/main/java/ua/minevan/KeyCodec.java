/*
 * Converts DSTU 4145 domain parameters between DER and an Ecc4145 curve plus a Uz S-box.
 * parseParams accepts either a named-curve OID, mapped to a standard size by its last arc, or an
 * explicit ECBinary description whose little-endian fields are reversed before use. encodeParams
 * writes the OID when the curve equals the standard one of its field size, and writes ECBinary
 * otherwise. It always appends the DKE.
 */
package ua.minevan;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.util.Arrays;

import sun.security.util.DerInputStream;
import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;

import ua.jalnedex.author.cryptolib.Ecc4145;

/**
 * DSTU 4145 key parameters in DER: SEQUENCE { namedCurve OID | ECBinary, dke OCTET STRING(64)
 * OPTIONAL }, with ECBinary ::= SEQUENCE { [0] version OPTIONAL, SEQUENCE { m, k | {k1,k2,k3} },
 * a, b, n, bp }; b and bp (the compressed base point) are little-endian. Without a DKE the Uz is
 * Consts.defaultKeyBytesA.
 */
final class KeyCodec {
	/**
	 * Ascending, so binarySearch works on it. Index i is the OID arc for that size, e.g. 257 is
	 * index 6.
	 */
	private static final int[] stdSizes = {163, 167, 173, 179, 191, 233, 257, 307, 367, 431};
	/**
	 * Drops the last character of the 163-bit OID, leaving the prefix to which a stdSizes index is
	 * appended and from which it is parsed.
	 */
	private static final String stdCurveOid = Consts.strStdOidCurve163.substring(0, Consts.strStdOidCurve163.length() - 1);

	/** A curve with the standard field, curve and base point of the given size. */
	static Ecc4145 stdCurve(int size) {
		Ecc4145 ecc = new Ecc4145(RandomSource.getInstance());
		ecc.SetStdField(size, false);
		ecc.SetStdCurve(size, false);
		ecc.SetBasePoint(Consts.getStdCurvePoint(size, false));
		return ecc;
	}

	static Object[] parseParams(byte[] der) throws InvalidAlgorithmParameterException {
		try {
			DerInputStream in = new DerValue(der).data;
			DerValue curve = in.getDerValue();
			Ecc4145 ecc;
			if (curve.tag == DerValue.tag_ObjectId) {
				String oid = curve.getOID().toString();
				if (!oid.startsWith(stdCurveOid))
					throw new InvalidAlgorithmParameterException(Consts.GetMsgError(10));
				// An arc that is not an integer, or is 10 or more, throws a RuntimeException and
				// ends as error 14.
				ecc = stdCurve(stdSizes[Integer.parseInt(oid.substring(stdCurveOid.length()))]);
			} else {
				ecc = new Ecc4145(RandomSource.getInstance());
				DerInputStream b = curve.data;
				DerValue field = b.getDerValue();
				// Skips the optional [0] version so that field is the field SEQUENCE.
				if (field.isContextSpecific((byte) 0))
					field = b.getDerValue();
				int m = field.data.getInteger();
				DerValue k = field.data.getDerValue();
				int[] ks = new int[3];
				// A bare INTEGER is a trinomial, leaving ks[1] and ks[2] at 0. Otherwise three
				// INTEGERs give a pentanomial.
				if (k.tag == DerValue.tag_Integer)
					ks[0] = k.getInteger();
				else
					for (int i = 0; i < 3; i++)
						ks[i] = k.data.getInteger();
				int a = b.getInteger();
				int[] bb = ecc.fromByteArrayEl(reversed(b.getOctetString()));
				BigInteger n = b.getBigInteger();
				byte[] bp = reversed(b.getOctetString());
				// The || chain stops at the first setter that fails, and any failure gives error
				// 10.
				if (!ecc.SetBaseField(m, ks[0], ks[1], ks[2]) || !ecc.SetCurve(a, bb, n)
						|| !ecc.SetBasePoint(ecc.ExpandPoint(ecc.fromByteArrayEl(bp))))
					throw new InvalidAlgorithmParameterException(Consts.GetMsgError(10));
			}
			// A present DKE is unpacked; an absent one falls back to the default S-box. A DKE that
			// will not unpack yields null and error 10.
			byte[] uz = in.available() > 0 ? DSTU4145PublicKey.UnPackUz(in.getOctetString()) : Consts.defaultKeyBytesA;
			if (uz == null)
				throw new InvalidAlgorithmParameterException(Consts.GetMsgError(10));
			return new Object[] {ecc, uz};
		} catch (IOException | RuntimeException e) {
			// Error 10 thrown above is neither IOException nor RuntimeException, so it passes
			// through unchanged. Only malformed DER and runtime faults become error 14.
			throw new InvalidAlgorithmParameterException(Consts.GetMsgError(14), e);
		}
	}

	static byte[] encodeParams(Ecc4145 ecc, byte[] uz) throws IOException {
		DerOutputStream seq = new DerOutputStream();
		int[] f = ecc.GetBaseField();
		Object[] c = ecc.GetCurve();
		int i = Arrays.binarySearch(stdSizes, f[0]);
		Ecc4145 std = i < 0 ? null : stdCurve(f[0]);
		// The OID is used only when the field, a, b, n and the base point all equal the standard
		// curve of that size.
		if (std != null && Arrays.equals(f, std.GetBaseField()) && c[0].equals(std.GetCurve()[0])
				&& Arrays.equals((int[]) c[1], (int[]) std.GetCurve()[1]) && c[2].equals(std.GetCurve()[2])
				&& ecc.GetBasePoint().equals(std.GetBasePoint())) {
			seq.putOID(ObjectIdentifier.of(stdCurveOid + i));
		} else {
			DerOutputStream field = new DerOutputStream();
			field.putInteger(f[0]);
			// f[2] of 0 marks a trinomial with the single k in f[1]. Otherwise the three k values
			// are sorted ascending and written as a SEQUENCE.
			if (f[2] == 0) {
				field.putInteger(f[1]);
			} else {
				int[] ks = {f[1], f[2], f[3]};
				Arrays.sort(ks);
				DerOutputStream pent = new DerOutputStream();
				for (int k : ks)
					pent.putInteger(k);
				field.write(DerValue.tag_Sequence, pent);
			}
			DerOutputStream bin = new DerOutputStream();
			bin.write(DerValue.tag_Sequence, field);
			bin.putInteger((Integer) c[0]);
			bin.putOctetString(reversed(ecc.toByteArray((int[]) c[1])));
			bin.putInteger((BigInteger) c[2]);
			bin.putOctetString(reversed(ecc.toByteArray(ecc.ShrinkPoint(ecc.GetBasePoint()))));
			seq.write(DerValue.tag_Sequence, bin);
		}
		// The DKE is written even for the default Uz, although parseParams would accept its
		// absence.
		seq.putOctetString(DSTU4145PublicKey.UzCrlToCert(uz));
		DerOutputStream out = new DerOutputStream();
		out.write(DerValue.tag_Sequence, seq);
		return out.toByteArray();
	}

	private static byte[] reversed(byte[] b) {
		// Works on a copy, so the caller's array keeps its byte order.
		byte[] r = b.clone();
		Consts.ByteReverse(r, r.length);
		return r;
	}

	static void fillRandom(byte[] b, int off, int len) {
		// Fills only b[off, off+len) from the shared random source through a temporary buffer.
		byte[] r = new byte[len];
		RandomSource.getInstance().nextBytes(r);
		System.arraycopy(r, 0, b, off, len);
	}

	/** The S-boxes in their certificate (DKE) form. */
	static byte[] hashSBoxesOf(byte[] uz) {
		return DSTU4145PublicKey.UzCrlToCert(uz);
	}
}

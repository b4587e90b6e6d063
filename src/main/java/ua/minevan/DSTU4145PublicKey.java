/*
 * Holds a DSTU 4145 public key as a curve point, its curve and a 64-byte Uz block, and converts it
 * to and from an X.509 SubjectPublicKeyInfo encoding. The byte-array constructor and getEncoded
 * mirror each other. Both use KeyCodec for the curve parameters and Uz. Both carry the compressed
 * point, byte-reversed, behind an octet-string tag and one length byte inside a BIT STRING.
 * toString prints that same wrapped point in hex, and the static helpers rearrange Uz tables
 * between packed layouts.
 */
package ua.minevan;

import java.security.InvalidKeyException;
import java.security.PublicKey;

import sun.security.util.DerInputStream;
import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;

import ua.jalnedex.author.cryptolib.EcPoint;
import ua.jalnedex.author.cryptolib.Ecc4145;

final public class DSTU4145PublicKey implements PublicKey
{
	EcPoint keyQ=null ;
	Ecc4145 ec = null;
	byte[] uz=null;
	
	/**
	 * The point goes through newCopy, but e and hs are stored as given, so later changes to the
	 * caller's curve or array show through this key.
	 */
	DSTU4145PublicKey(EcPoint key, Ecc4145 e, byte[] hs) throws InvalidKeyException
	{
		keyQ = key.newCopy() ;
		ec = e;
		uz = hs;
	}

	/**
	 * Returns a 64-byte table for a 64- or 128-byte input and null for any other length, so
	 * callers must handle a null result.
	 */
	static byte[] UnPackUz(byte[] uz)
	{
		byte[] Uz;
        if (uz.length == 64) Uz = unpackNibbles(uz);
		else if (uz.length == 128) Uz = mergeHalves(uz);
		else Uz = null;
		return Uz;
	}
	private static byte[] unpackNibbles(byte[] uz)
	{
		byte[] Uz = new byte[64];
		for (int i=0; i<64; i++)
    	{
    		// i is advanced twice per pass, and each pass fills two outputs from the byte pair j
    		// and j+8 inside one 16-byte block. For i=16 the mask gives j=0+16=16, so Uz[16] takes
    		// the high nibbles of uz[16] and uz[24], and Uz[17] takes their low nibbles.
    		int j = ((i >> 1) & 0x07) + (i & 0xf0);
    		Uz[i++] = (byte) ((uz[j] >> 4) & 0x0f | (uz[j+8] & 0xf0));
    		Uz[i]   = (byte) (uz[j]        &  0x0f | (uz[j+8] <<  4));
    	}
		return Uz;
	}
	private static byte[] mergeHalves(byte[] p)
	{
		byte[] q = new byte[64];
		for (int i=0; i<4; i++)
		for (int j=0; j<16; j++)
		{
			// Joins two 16-byte rows into one, e.g. for i=1, j=3 this gives q[19] = p[35] + (p[51]
			// << 4). The addition acts as an OR only while the even rows hold values 0..15.
			q[i*16+j] = (byte) (p[(i*2)*16+j] + (p[(i*2+1)*16+j] << 4));
		}
		return q;
	}
	static byte[] UzCrlToCert(byte[] uz)
	{
        int j;
		byte[] uzCrl = new byte[64];
        // each pair of source bytes fills byte j and byte j+8 of the 16-byte block
        for( j=0; j<64; j++ )
        {
            // k walks the block two bytes at a time, e.g. j=3 gives k=6, and j=16 gives k=16.
            int k = (((j&7) << 1) + (j&0xf0));

            // The low nibbles of the pair form byte j, with the first byte's nibble on top; their
            // high nibbles form byte j+8.
            uzCrl[j] = (byte)(((uz[k] & 0x0f) << 4) | (uz[k+1] & 0x0f));
            uzCrl[j+8] = (byte)((uz[k] & ~0x0f) | ((uz[k+1] >> 4) & 0x0f));
            // After j=7 this jumps to 15, and the loop increment lands on 16, so bytes 8..15,
            // already written as j+8, are never overwritten.
            j += ((j+1)&7)==0 ? 8 : 0;//skip second half
        }
		return uzCrl;
	}
	/**
	 * Parses the layout getEncoded writes. The algorithm sequence's second element goes to
	 * KeyCodec for curve and Uz. The BIT STRING loses its two header bytes, then the point is
	 * byte-reversed and expanded from compressed form. Any failure, including short or malformed
	 * input, becomes InvalidKeyException.
	 */
	DSTU4145PublicKey(byte[] encoded) throws InvalidKeyException
	{
		try
		{
        	DerInputStream derIn = new DerInputStream(encoded);
			DerValue []values = derIn.getSequence(3);
			derIn =  new DerInputStream(values[0].toByteArray());
			DerValue []value = derIn.getSequence(3);
			Object []ret = KeyCodec.parseParams(value[1].toByteArray());
			ec = (Ecc4145)ret[0];
			uz =(byte[])  ret[1];
			byte[] octetPoint = values[1].getBitString();
			byte []point = new byte[octetPoint.length-2];
			System.arraycopy(octetPoint, 2, point, 0, point.length);
			Consts.ByteReverse(point, point.length);
			int []pm = ec.fromByteArrayEl(point);
			keyQ = ec.ExpandPoint(pm);
		}
		catch (Exception e)
		{
			throw new InvalidKeyException(Consts.GetMsgError(14));
		}
	}

    public String getFormat()
	{
		return "X.509";
	}

    public String getAlgorithm()
	{
		return Consts.algorithmDstu4145;
	}

    public byte [] getEncoded()
	{
		try
		{
			DerOutputStream vals = new DerOutputStream();
			DerOutputStream algoid = new DerOutputStream();
			algoid.putOID(ObjectIdentifier.of(Consts.strStdOid));
			byte[] param = KeyCodec.encodeParams(ec, uz);
			algoid.write(param);
			vals.write(DerValue.tag_Sequence, algoid);
			// Internal key material contains encoded public key.

			byte[] pbAry = ec.toByteArray(ec.ShrinkPoint(keyQ));
			// Reversed here because the byte-array constructor reverses it back after stripping
			// the two header bytes.
			Consts.ByteReverse(pbAry, pbAry.length);
			byte [] bitValue = new byte[pbAry.length+2 ];
			bitValue[0]=DerValue.tag_OctetString;
			bitValue[1]=(byte)pbAry.length;

			System.arraycopy(pbAry, 0, bitValue, 2, pbAry.length);
			vals.putBitString(bitValue);

			DerOutputStream out = new DerOutputStream();
			out.write(DerValue.tag_Sequence, vals);
			return out.toByteArray();
		}
		catch (Exception e)
		{
			throw new RuntimeException(Consts.GetMsgError(14));
		}
	}

	byte[] getEncodedParams()
	{
		try
		{
			return KeyCodec.encodeParams(ec, uz);
		}
		catch (Exception e)
		{
			throw new RuntimeException(Consts.GetMsgError(14));
		}
	}
	public int bitLength()
	{
		// Without a curve the result is 0; otherwise it is the first entry of the curve's base
		// field array.
		if(ec==null) return 0;
		return ec.GetBaseField()[0];
	}
    public String toString()
	{
		Ecc4145 tmpEc = null;
		// A key with no curve is printed against the default standard curve, so the point can
		// still be compressed.
		if(ec==null)
		{
			tmpEc = new Ecc4145(RandomSource.getInstance());
			tmpEc.SetStdField(Consts.defaultCurveSize, false);
			tmpEc.SetStdCurve(Consts.defaultCurveSize, false);
			tmpEc.SetBasePoint(Consts.getStdCurvePoint(Consts.defaultCurveSize, false));
		}
		else
		{
			tmpEc = ec;
		}

		byte[] pbAry = tmpEc.toByteArray(tmpEc.ShrinkPoint(keyQ));
		Consts.ByteReverse(pbAry, pbAry.length);

		byte [] bitValue = new byte[pbAry.length+2 ];
		bitValue[0]=DerValue.tag_OctetString;
		bitValue[1]=(byte)pbAry.length;

		System.arraycopy(pbAry, 0, bitValue, 2, pbAry.length);
		// Output is two lowercase hex digits per byte, including the tag and length byte.
		StringBuffer ret = new StringBuffer();
        for(int i = 0; i<bitValue .length; i++)
        {
        	String str = Integer.toHexString(bitValue [i]&0xff);
        	if(str.length()<2) ret.append('0');
        	ret.append(str);
        }
        return ret.toString();
    }

	/**
	 * Returns null when no Uz is set; otherwise KeyCodec derives the value from Uz.
	 */
	public byte[] getHashSBoxes(){
		if(uz==null) return null;
		return KeyCodec.hashSBoxesOf(uz);
	}

	/**
	 * Only the point and the curves' base points are compared. Uz is not compared, so keys
	 * differing only in Uz are equal.
	 */
	public boolean equals(Object o)
	{
		if(o instanceof DSTU4145PublicKey)
		{
			DSTU4145PublicKey key = (DSTU4145PublicKey)o;
			if(!this.keyQ.equals(key.keyQ))
				return false;
			Ecc4145 oEc = key.ec;
			if(!this.ec.GetBasePoint().equals(oEc.GetBasePoint()))
				return false;
			return true;
		}
		return false;
	}
	public int hashCode()
	{
		if(this.keyQ==null)return 0;
		return this.keyQ.x[1];
	}
}

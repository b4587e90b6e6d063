/*
 * Implements the JCA signature engine for DSTU 4145 keys. Init stores the key and primes the
 * digest with that key's Uz; update calls feed the message into the same digest; sign or verify
 * hash it and run the curve operation. Signing goes to a smart card for hardware keys or to the
 * software curve. Both paths wrap the raw signature in a DER octet-string header that engineVerify
 * strips again. The two nested classes differ only in which digest the constructor picks.
 */
package ua.minevan;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;

import sun.security.util.DerValue;

abstract class DSTU4145Signature extends SignatureSpi
{
    private DSTU4145PrivateKey privateKey = null;
    private DSTU4145PublicKey publicKey = null;
	private MessageDigest digest = null;
	/**
	 * Type 0 selects Digest32 and type 1 the digest named by Consts.algorithmGost34311 from this
	 * provider. Any other value leaves digest null, which update, sign and verify reject with
	 * error 19. A failed digest lookup becomes ProviderException.
	 */
	protected DSTU4145Signature(int type)
	{
		try
		{
			if(type==0) digest = new Digest32();
			if(type==1) digest = MessageDigest.getInstance(Consts.algorithmGost34311, Consts.providerName);
		}
		catch(Exception e)
		{
			throw (new ProviderException("Internal error #DM"));
		}
	}

	protected void engineInitSign(PrivateKey paramPrivateKey) throws InvalidKeyException
	{
		if(paramPrivateKey==null) throw (new InvalidKeyException(Consts.GetMsgError(6)));
		// Keys of other classes are rebuilt from their encoding as software keys; any parse
		// failure is reported as error 7.
		if(paramPrivateKey instanceof DSTU4145PrivateKey)
    	{
    		this.privateKey = (DSTU4145PrivateKey) paramPrivateKey;
    	}
    	else
    	{
    		byte []sw = paramPrivateKey.getEncoded();
    		try
    		{
    			this.privateKey = new DSTU4145PrivateKey_SW(sw);
    		}
    		catch(Exception e1)
    		{
    			throw (new InvalidKeyException(Consts.GetMsgError(7)));
    		}
    	}
    	// Reset drops data from an earlier init, and Uz must go in before any message bytes.
    	// Uz loads the S-box, which the digest keeps across reset, so a second operation without
    	// a new init still hashes with it.
    	digest.reset();
    	digest.update(this.privateKey.Uz, 0xffffffff, 64);
	}

	protected void engineInitVerify(PublicKey paramPublicKey) throws InvalidKeyException
	{
		if(paramPublicKey==null) throw (new InvalidKeyException(Consts.GetMsgError(6)));
		// Foreign public keys are re-parsed from their X.509 encoding; a parse failure is reported
		// as error 7.
		if(paramPublicKey instanceof DSTU4145PublicKey)
    	{
    		publicKey = (DSTU4145PublicKey) paramPublicKey;
    	}
    	else
    	{
    		byte []sw = paramPublicKey.getEncoded();
    		try
    		{
    			publicKey = new DSTU4145PublicKey(sw);
    		}
    		catch(InvalidKeyException e1)
    		{
    			throw (new InvalidKeyException(Consts.GetMsgError(7)));
    		}
    	}
    	digest.reset();
    	digest.update(publicKey.uz, 0xffffffff, 64);
	}

	protected byte[] engineSign() throws SignatureException
	{
		if(this.privateKey==null || digest==null)
		{
			throw (new SignatureException(Consts.GetMsgError(19)));
		}

    	// For card signing, sc.error is checked after every card call, and from PIN verification
    	// onward each exit calls checkTimeout first.
    	if(this.privateKey instanceof DSTU4145PrivateKey_HW)
		{
    		DSTU4145PrivateKey_HW hw = (DSTU4145PrivateKey_HW) this.privateKey;
    		SmartCard sc = SmartCard.openCardByName(hw.ReaderName);
    		if(sc==null)
    		{
    			throw (new ProviderException(Consts.GetMsgError(3), 
    			new SignatureException(Consts.GetMsgError(3))));
    		}
    		if(sc.error!=null)
    		{
    			throw (new ProviderException(Consts.GetMsgError(sc.error.errorCode), sc.error.cause));
    		}
        	boolean pk_exist = sc.verifyPin();
        	if(sc.error!=null)
        	{
	        	ErrorResult err = sc.error;
	        	sc.checkTimeout();
    			throw (new ProviderException(Consts.GetMsgError(err.errorCode), err.cause));
        	}
        	// A false result with no error means the card holds no private key, which is reported
        	// as error 4.
        	if(!pk_exist)
        	{
	        	// A card that reports no private key sets no error: the key is absent.
	        	ErrorResult err = new ErrorResult(4, new SignatureException(Consts.GetMsgError(4)));
	        	sc.checkTimeout();
    			throw (new ProviderException(Consts.GetMsgError(err.errorCode), err.cause));
        	}
        	
    		int signSize = 0;
    		// The key's own curve fixes the signature size when known; otherwise the card is asked
    		// for it.
    		if (hw.ecc != null) signSize = hw.ecc.SignSize;
    		else signSize = sc.getSignSize();

			if(sc.error!=null)
    		{
    			ErrorResult err = sc.error;
    			sc.checkTimeout();
    			throw (new ProviderException(Consts.GetMsgError(err.errorCode), err.cause));
    		}

    		// This builds the DER length header. Below 128, one length byte follows the tag. From
    		// 128 up, the 0x81 long form adds a byte. For example, 144 gives tag, 0x81, 0x90 and a
    		// 147-byte result.
    		int headLen = signSize >= 128 ? 3 : 2;

			byte []ret = new byte[signSize +headLen ];//signature recived
        	//set octet string tag
        	ret[0] = DerValue.tag_OctetString;
        	if(headLen==3)
        	{
        		ret[1] = (byte)0x81; //0x81 if signSize >= 128
        		ret[2] =(byte)signSize;
        	}
			else
			{
				ret[1] =(byte)signSize;
        	}

        	byte []sign = null;
        	byte[] hash;
			try
			{
				// get hash from digest
				hash = digest.digest();
			}
			catch(Exception e2)
			{
				sc.checkTimeout();
				throw (new SignatureException((e2.getMessage())));
    		}
            // The card signs the finished hash with the key index stored in the hardware key.
            sign = sc.signHash(hash, signSize, hw.indKey);

			if(sign==null | sc.error!=null)
    		{
				ErrorResult err = sc.error;
				sc.checkTimeout();
    			throw (new ProviderException(Consts.GetMsgError(err.errorCode), err.cause));
    		}

        	//make signature return
        	System.arraycopy(sign, 0, ret, headLen , signSize );
        	sc.checkTimeout();
    		return ret;
		}
		else if(this.privateKey instanceof DSTU4145PrivateKey_SW)
    	{
			byte []ret=null;
			DSTU4145PrivateKey_SW key = (DSTU4145PrivateKey_SW)this.privateKey;
			// Signing needs the curve, the private scalar and the digest; without any of them the
			// call falls through to error 7.
			if(key.ecc!=null && key.KeyD!=null && digest!=null )
			{
				int signSize = key.ecc.SignSize;
				int headLen = signSize >= 128 ? 3 : 2;
				ret = new byte[signSize+headLen ];
	        	//set octet string tag
	        	ret[0] = DerValue.tag_OctetString;
	        	if(headLen==3)
	        	{
	        		ret[1] = (byte)0x81; //0x81 if signSize >= 128
	        		ret[2] =(byte)signSize;
	        	}
				else
				{
					ret[1] =(byte)signSize;
				}
	        	// Only the first signSize bytes of the curve's result are copied after the header.
	        	byte[] sign = key.ecc.Sign(key.KeyD, digest.digest());
	        	//make signature return
	        	System.arraycopy(sign, 0, ret, headLen , signSize );
	        	return ret;
			}
			throw (new SignatureException(Consts.GetMsgError(7)));
    	}
    	// A key that is neither a hardware nor a software key is rejected with error 7.
    	throw (new SignatureException(Consts.GetMsgError(7)));
	}

	protected boolean engineVerify(byte[] sigBytes) throws SignatureException
	{
        if(publicKey==null || digest==null)
        {
            throw (new ProviderException(Consts.GetMsgError(19)));
        }

		// Three bytes is the smallest input that can hold the tag, a length byte and one more
		// byte.
		if(sigBytes==null || sigBytes.length<3 || sigBytes[0]!=DerValue.tag_OctetString)//bad format
		{
			throw (new SignatureException(Consts.GetMsgError(14)));
		}
		int headLen = 2;
		// In short form the length byte is 0..127. With its top bit set, the length comes from the
		// next byte, read unsigned. For example, 0x81 0x90 gives headLen 3 and signLen 144, so at
		// least 147 bytes are needed. Bytes after the signature are ignored.
		int signLen = sigBytes[1];
        if((sigBytes[1]&0x80) != 0) //sign len>=128
        {
        	headLen = 3;
        	signLen = sigBytes[2];
			signLen&= 0xff;
        }

		if(sigBytes.length<headLen+signLen)
		{
			throw (new SignatureException(Consts.GetMsgError(14)));
		}

		byte []sign = new byte[signLen];
        System.arraycopy(sigBytes, headLen , sign, 0, signLen );

		// The hash covers Uz from init plus every byte given to update since then.
		byte[] hash = digest.digest();

    	return publicKey.ec.Check(publicKey.keyQ, hash, sign);

	}

	protected void engineUpdate(byte b) throws SignatureException
	{
        if(digest==null)
        {
            throw (new SignatureException(Consts.GetMsgError(19)));
        }
		digest.update(b);
	}

	protected void engineUpdate(byte[] b, int off, int len)
	throws SignatureException
	{
        if(digest==null)
        {
            throw (new SignatureException(Consts.GetMsgError(19)));
        }
		digest.update(b, off, len);
	}
	protected void engineSetParameter(String param, Object value)
	throws InvalidParameterException
	{
		// Only null values are accepted, because the engine has no settable parameters.
		if(value != null) throw (new InvalidParameterException());
	}

	protected void engineSetParameter(AlgorithmParameterSpec param)
	throws InvalidAlgorithmParameterException
	{
		if(param != null) throw (new InvalidParameterException());
	}


	protected Object engineGetParameter(String param)
	throws InvalidParameterException
	{
		// No parameter is ever reported.
		return null;
	}

	public static final class NONEwithDSTU extends DSTU4145Signature
	{
		public NONEwithDSTU()
		{
			super(0);
		}
	}

	public static final class G34311withDSTU extends DSTU4145Signature
	{
		public G34311withDSTU()
		{
			super(1);
		}
	}

}

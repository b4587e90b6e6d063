package ua.minevan;

import java.security.InvalidParameterException;
import java.security.PublicKey;
import java.security.cert.Certificate;

import sun.security.util.ObjectIdentifier;

class CertificateRecord {
	 
	boolean enabled=true;
	Certificate certificate=null;
	ObjectIdentifier algorithmOid=null;
	byte[] encoded=null;
	PublicKey publicKey=null;
  
	CertificateRecord (Certificate certificate, String algorithmOid, byte[] encoded, PublicKey publicKey, boolean enabled) 
	throws InvalidParameterException {
		
		super();
		
		// encoded and publicKey are both required. encoded is copied, so later changes to the
		// caller's array do not reach the record.
		if (encoded==null) throw new InvalidParameterException(Consts.GetMsgError(6)); 
		this.encoded=new byte[encoded.length];
		System.arraycopy (encoded,0,this.encoded,0,encoded.length);
		
		if (publicKey==null) throw new InvalidParameterException(Consts.GetMsgError(6));
		this.publicKey=publicKey;
		
		this.enabled=enabled;
		this.certificate=certificate;
	
		String resolvedOid="";
		try {
			// algorithmOid may be a dotted OID or an algorithm name. A name is resolved through
			// Consts.getAlgorithmOid, and null or empty uses the default OID. Any failure throws
			// InvalidParameterException carrying the original string.
			this.algorithmOid=ObjectIdentifier.of(algorithmOid);
		} catch (Exception ee) {
			//строка не является OID: получаем OID по имени алгоритма или берём OID по умолчанию
			try {
				if (algorithmOid!=null) {
					if (!(algorithmOid.equals(""))) 
						resolvedOid=Consts.getAlgorithmOid(algorithmOid);
						else resolvedOid="1.2.804.2.1.1.1.1.3.1.1";
				} else resolvedOid="1.2.804.2.1.1.1.1.3.1.1";
				this.algorithmOid=ObjectIdentifier.of(resolvedOid); 
			} catch (Exception eee) { throw new InvalidParameterException(algorithmOid); };
		}
	}
}

/*
 * Describes a DSTU 4145 key held on a smart card, by reader name plus either a standard curve id
 * or encoded curve parameters with Uz. Whenever a reader name is set, loadFromCard finds that
 * reader and reads the card's curve, the first 64 bytes of file 0 and its curve size. It checks
 * these against what the spec already holds and fills any curve or key bytes still missing.
 * getCurve and getKeyBytes then expose the result within the package.
 */
package ua.minevan;

import java.security.InvalidAlgorithmParameterException;
import java.security.ProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

import ua.jalnedex.author.cryptolib.EcPoint;
import ua.jalnedex.author.cryptolib.Ecc4145;

public class DSTU4145_HWAlgorithmParameterSpec implements
		AlgorithmParameterSpec {
	
	/**
	 * An empty name means no reader: loadFromCard then returns null without touching any card.
	 */
	String readerName = "";
    private Ecc4145 curve;
    private byte []keyBytes = null;
    private int curveId = 0;
    
	/**
	 * Id 0 is refused first. With a reader named, the card must report the same curve size, or
	 * construction throws ProviderException.
	 */
	public DSTU4145_HWAlgorithmParameterSpec(String secureDeviceName, int stdCurveId)
	throws InvalidAlgorithmParameterException
	{
		if(secureDeviceName!=null)
        {
        	readerName = secureDeviceName;
        }
		else
			readerName = "";

		if(stdCurveId==0) 
        {
            throw(new InvalidAlgorithmParameterException(Consts.GetMsgError(6)));
        }
		this.curveId = stdCurveId;
		ErrorResult err = loadFromCard();
		if(err!=null) throw (new ProviderException(Consts.GetMsgError(err.errorCode), 
						err.cause));
	}
	/**
	 * Touches no card; the curve is built only later by getCurve.
	 */
	public DSTU4145_HWAlgorithmParameterSpec(int stdCurveId)
	throws InvalidAlgorithmParameterException
	{
		if(stdCurveId==0) 
        {
            throw(new InvalidAlgorithmParameterException(Consts.GetMsgError(6)));
        }
		this.curveId = stdCurveId;
	}
	public DSTU4145_HWAlgorithmParameterSpec(String secureDeviceName, byte[] params)
	throws InvalidAlgorithmParameterException
	{
        if(secureDeviceName!=null)
        {
        	readerName = secureDeviceName;
        }
		else
			readerName = "";
		// With null params nothing is parsed and no card is consulted. Curve, key bytes and id
		// stay unset, so getCurve returns null.
		if(params==null) return;

        // KeyCodec returns the curve first and the Uz bytes second; the card must then match both.
        Object []ret = KeyCodec.parseParams(params);
        this.curve = (Ecc4145)ret[0];
        this.keyBytes =(byte[])  ret[1];

        ErrorResult err = loadFromCard();
        if(err!=null) throw (new ProviderException(Consts.GetMsgError(err.errorCode), 
        				err.cause));
	}

	public String GetReaderName()
	{

		return readerName;
	}

	/**
	 * On failure only the name is rolled back. A curve or key bytes already copied from the card
	 * before the failing check stay in place.
	 */
	public void SetReaderName(String name)
    {
        String old = readerName;
    	readerName = name;
    	ErrorResult err = loadFromCard();
        if(err!=null)
        {

        	readerName = old;
        	throw (new ProviderException(Consts.GetMsgError(err.errorCode), 
        			err.cause));
		}
    }

	Ecc4145 getCurve() throws InvalidAlgorithmParameterException
	{
		// On first use this builds the standard curve from curveId and caches it. It returns null
		// when neither a curve nor an id was given, and throws error 10 if field, curve or base
		// point setup fails.
		if(this.curve==null)
		{
			if(this.curveId==0) return null;
			this.curve = new Ecc4145(RandomSource.getInstance());
            if(curve.SetStdField(this.curveId, false))
            {
                if(curve.SetStdCurve(this.curveId, false))
                {
                    EcPoint basePoint = Consts.getStdCurvePoint(this.curveId, false);
                    if(curve.SetBasePoint(basePoint)) return this.curve;
                }
            }
            throw(new InvalidAlgorithmParameterException(Consts.GetMsgError(10)));
		}
		return this.curve;
	}

	byte[] getKeyBytes()
	{
	    return this.keyBytes;
	}
	/**
	 * Returns null on success or when no reader is named; otherwise it returns the first
	 * ErrorResult met.
	 */
	ErrorResult loadFromCard()
	{
		int cardCurveId=0;
	    Ecc4145 ec=null;
	    byte []key = null;
		SmartCard sc = null;
    	key = new byte[64];
    	//no reader given: nothing to load
    	String rdName ="";
    	if("".equals(readerName)) return null;
        TerminalFactory tf = TerminalFactory.getDefault();
        if(tf==null) return (new ErrorResult(3, new CardException(Consts.GetMsgError(3))));
        CardTerminals ctlist = tf.terminals();
        if(ctlist==null) return (new ErrorResult(3, new CardException(Consts.GetMsgError(3))));

		try
		{
	        List ctl = ctlist.list();
	        CardTerminal ct;
	        // Only terminals with a card present are checked, and the first whose name matches
	        // readerName, ignoring case, is opened.
	        for( int i=0; i<ctl.size(); i++)
	        {
	            ct = (CardTerminal)ctl.get(i);

	            if(ct.isCardPresent())
	            {
	            	rdName = ct.getName();
            		if(readerName.compareToIgnoreCase(rdName)==0)
            		{
            			sc = SmartCard.openCardByName(rdName);
            			break;
            		}
	            }
	        }
	        if (sc==null)
        	{
        		return (new ErrorResult(2,new CardNotPresentException(Consts.GetMsgError(2))));
        	}
        	if(sc.error!=null) return sc.error;
        	// For key store cards the load ends here: no curve, Uz or size is read or compared.
        	if(sc instanceof CardKeyStore)
        	{
        		sc.checkTimeout();
           		return null;
        	}
        	ec = sc.getEcKey(0);
        	if(sc.error!=null)
        	{
        		sc.checkTimeout();
        		return sc.error;
        	}
        	// readFile(0) must return at least 64 bytes. A shorter or null result throws and is
        	// reported as error 18 by the catch below.
        	System.arraycopy(sc.readFile(0), 0, key, 0, 64);
        	if(sc.error!=null)
        	{
        		sc.checkTimeout();
        		return sc.error;
        	}

        	cardCurveId = sc.getCurveSize();
        	if(sc.error!=null)
        	{
        		sc.checkTimeout();
        		return sc.error;
        	}
        	sc.checkTimeout();
		}
		catch(Exception e)
		{
			// Any exception during the card exchange is replaced by error 18, and its original
			// cause is dropped.
			return (new ErrorResult(18, new CardException(Consts.GetMsgError(18))));
		}
        // A nonzero curveId must equal the card's curve size.
        if(this.curveId!=0)
        {
	        if(this.curveId!=cardCurveId)
	        {
	            return (new ErrorResult(10, new InvalidAlgorithmParameterException(Consts.GetMsgError(10))));
	        }
        }
        // An existing curve must match the card's by base point; a missing one is taken from the
        // card.
        if(this.curve!=null)
        {
            // Ecc4145 has no value equality; the base point tells the curves apart.
            if(!this.curve.GetBasePoint().equals(ec.GetBasePoint()))
            {
	            return (new ErrorResult(10, new InvalidAlgorithmParameterException(Consts.GetMsgError(10))));
            }
        }
        else this.curve = ec;

		// Given key bytes must equal the card's 64 bytes exactly; otherwise a copy of the card's
		// bytes is kept.
		if(keyBytes!=null)
		{
			if(!Arrays.equals(keyBytes, key))
	        {
				return (new ErrorResult(10, new InvalidAlgorithmParameterException(Consts.GetMsgError(10))));
	        }
		}
		else
		{
			keyBytes = new byte[64];
			System.arraycopy(key, 0, keyBytes, 0, keyBytes.length);
		}
		return null;
	}

}

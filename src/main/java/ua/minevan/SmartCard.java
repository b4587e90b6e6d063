package ua.minevan;

import java.security.Key;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

import ua.jalnedex.author.cryptolib.Ecc4145;

/**
 * Base class for the supported smart cards.
 * Specific card models are derived from this class, which declares the 
 * functionality every card must support.
 */
abstract class SmartCard {
	
	/**
	 * The name of the terminal the smart card is connected to.
	 */
	String terminalName = "";
	
	/**
	 * Holds the key/certificate entries of the smart card.
	 */
	ArrayList<KeyCertificateEntry> keyEntries = new ArrayList<KeyCertificateEntry>();

	ArrayList<ApduBuilder> apdus = null;

	/**
	 * The connected card.
	 */
	Card card = null;

	/**
	 * The basic channel of the card.
	 */
	CardChannel channel = null;
	
	/**
	 * The terminal the card was connected through.
	 */
	CardTerminal terminal = null;
	
	/**
	 * The error of the last operation, or null.
	 */
	ErrorResult error = null;
	
	/**
	 * Worker which sends the pending APDU to the card when notified.
	 */
	CardCommandWorker waiter = null;
	
	/**
	 * Watches the terminal of this card.
	 */
	CardRemovalWatcher watcher = null;
	
	/**
	 * The APDU to be sent next.
	 */
	byte[] pendingApdu = null;

	/**
	 * The status word returned by the last APDU.
	 */
	int statusWord = 0;

	/**
	 * The response data returned by the last APDU.
	 */
	byte[] responseData = null;
	
	byte commandType = -1;
	
	boolean sessionOpen = false;
	
	byte[] scratchHeader = new byte[4];
	
	byte[] scratchBlock = new byte[8];
	
	GOST28147Key gostKey;
	
	/**
	 * Set when the card has to be reopened before its next use.
	 */
	boolean reconnectNeeded = false;
	
	/**
	 * System.currentTimeMillis() of the last access; 0 while an operation is running.
	 */
	long lastAccessTime = -1L;
	
	int lockTicket = 0;
	
	ReentrantMutex sessionLock = new ReentrantMutex();
	
	ReentrantMutex backupTimer = new ReentrantMutex();
	
	/**
	 * Set when the card has been reset and has to be reopened.
	 */
	boolean resetPending = false;
	
	boolean retryOnSlot = false;
	
	/**
	 * The cards opened so far.
	 */
	public static List<SmartCard> openCards;
	
	/**
	 * Whether the idle monitor has been started.
	 */
	public static AtomicBoolean idleMonitorStarted;
	
	/**
	 * Serial numbers of the cards which already have a removal watcher.
	 */
	public static List<byte[]> knownCardIds;
	
	static {
		SmartCard.openCards = Collections.synchronizedList(new ArrayList<SmartCard>());
		// The static methods that walk these lists are synchronized on SmartCard.class. That keeps
		// them from overlapping each other, though not other users of the lists.
		SmartCard.idleMonitorStarted = new AtomicBoolean(false);
		SmartCard.knownCardIds = Collections.synchronizedList(new ArrayList<byte[]>());
		SmartCard.readerMonitor = null;
	}
	
	/**
	 * Creates a SmartCard derived instance for the card. 
	 * @param card -- Card object opened to this terminal, and used to read the ATR.
	 * @param terminalName -- Name of the terminal which the card is connected to.
	 * @return A SmartCard derived instance, if the ATR is valid.  If the ATR is not linked
	 *         to any known smart card, null is returned.
	 */
	public static synchronized SmartCard createForCard(Card card, String terminalName)
	{
		SmartCard newCard = null;
		// Identify the card by its ATR
		ATR atr = card.getATR();
		byte[] _atr = atr.getBytes();
		
		// Bytes 2 and 15 are cleared before comparing.
		if(_atr.length > 2) {
			// Bytes 2 and 15 are zeroed so that ATRs differing only there match the fixed patterns
			// below.
			_atr[2] = 0x00;
			if(_atr.length > 15) {
				_atr[15] = 0x00;
			}
		}
		
		byte[] etoken = {0x3B, (byte) 0xB7, 0x00, 0x00, (byte) 0x81, 0x31, (byte) 0xFE, 0x43, 
				0x20, 0x28, 0x43, 0x33, 0x31, 0x38, 0x02, 0x00};
		byte[] kvtn = {0x3B, (byte) 0x98, 0x00, (byte) 0x81, 0x31, (byte) 0xFE, 0x43, 0x30, 0x41, 0x56, 0x54};
		byte[] temp = new byte[11];
		byte[] kvtnAtr = null;
		
		// Arrays.equals also compares lengths, so this pattern matches only an ATR of exactly 16
		// bytes.
		if(Arrays.equals(_atr, etoken))
		{
			newCard = new TokenKeyStore(terminalName);
		} else if(_atr.length < 16) {
			return null;
		} else {
			System.arraycopy(_atr, 0, temp, 0, temp.length);
			// Compare the first 11 ATR bytes, then check bit 0 of historical byte 7
			if(Arrays.equals(temp, kvtn))
			{
				kvtnAtr = atr.getHistoricalBytes();
				// The card needs at least eight historical bytes for index 7 to exist. Bit 0 clear
				// means the card is not supported.
				if((kvtnAtr[7] & 0x01) == 0x01) {
					newCard = new CardKeyStore(terminalName);
				} else {
					return null;
				}
			} else {
				return null;
			}
		}
		
		return newCard;
	}
	
	/**
	 * Check if card supported.
	 */
	public static synchronized boolean isSupportedCard(Card card, String terminalName) {
		// Identify the card by its ATR
		ATR atr = card.getATR();
		// The rules here must stay identical to createForCard. Otherwise a card reported as
		// supported may still get null from createForCard.
		byte[] _atr = atr.getBytes();

		// Bytes 2 and 15 are cleared before comparing.
		if (_atr.length > 2) {
			_atr[2] = 0x00;
			if (_atr.length > 15) {
				_atr[15] = 0x00;
			}
		}

		byte[] etoken = { 0x3B, (byte) 0xB7, 0x00, 0x00, (byte) 0x81, 0x31, (byte) 0xFE, 0x43, 0x20, 0x28, 0x43, 0x33, 0x31, 0x38, 0x02, 0x00 };
		byte[] kvtn = { 0x3B, (byte) 0x98, 0x00, (byte) 0x81, 0x31, (byte) 0xFE, 0x43, 0x30, 0x41, 0x56, 0x54 };
		byte[] temp = new byte[11];
		byte[] kvtnAtr = null;

		if (Arrays.equals(_atr, etoken)) {
			return true;
		} else {
			if (_atr.length < 16) {
				return false;
			} else {
				System.arraycopy(_atr, 0, temp, 0, temp.length);
				// Compare the first 11 ATR bytes, then check bit 0 of historical byte 7
				if (Arrays.equals(temp, kvtn)) {
					kvtnAtr = atr.getHistoricalBytes();
					if ((kvtnAtr[7] & 0x01) == 0x01) {
						return true;
					} else {
						return false;
					}
				} else {
					return false;
				}
			}
		}
	}
	
	/**
	 * Searches for a card which has a key entry whose alias matches the input string.
	 * @param alias
	 * @return A valid SmartCard reference -- When found
	 *         null -- To search failure.
	 */
	public synchronized static SmartCard findCard(String alias)
	{
		// Try to see if this alias is in one we've already opened.
		SmartCard cardRef = null;
		int timeoutIndex = -1;
		CardTerminal term = null;
		for(int i = 0; i < SmartCard.openCards.size(); i++)
		{
			cardRef = SmartCard.openCards.get(i);
			cardRef.error = null;
			cardRef.refreshSession();
			if(cardRef.error != null){
				// Only the last open card that failed with code 19 is recorded. After the loop
				// that card is reset and retryOnSlot is set.
				if(cardRef.error.errorCode == 19) {
					timeoutIndex = i;
				}
				continue;
			}
			for(int k = 0; k < cardRef.keyEntries.size(); k++)
			{
				if((cardRef.keyEntries.get(k)).alias == null) 
					continue;
				if((cardRef.keyEntries.get(k)).alias.equalsIgnoreCase(alias))
				{
					if(!cardRef.resetPending) {
						// The card is returned with the session lock taken by refreshSession still
						// held. Non-matching cards are released through checkTimeout below.
						return cardRef;
					} else {
						// The card was reset, so reopen it before returning it.
						cardRef.reconnectNeeded = false;
						// If reopening fails, the search goes on with the remaining entries and
						// cards.
						cardRef.reopen();
						if(cardRef.error == null) {
							return cardRef;
						}
					}
				}
			}
			cardRef.checkTimeout();
		} // for
		
		if(timeoutIndex > -1) {
			cardRef = SmartCard.openCards.get(timeoutIndex);
			cardRef.markSlotUnavailable(timeoutIndex);
			cardRef.retryOnSlot = true;
		}
		
		// We haven't found it yet, so now search the terminals which have a card present.
		TerminalFactory factory = TerminalFactory.getDefault();
		if (factory == null) {
			return null;
		}
		CardTerminals terminals = factory.terminals();
		if(terminals == null){
			return null;
		}
		String terminalName;
		try{
			List<CardTerminal> list = terminals.list();
			for (int i = 0; i < list.size(); i++){
				term = list.get(i);
				if (term.isCardPresent()){
					terminalName = term.getName();
					// The connection made here serves only as a presence check. openCardByName
					// connects again by terminal name.
					if(term.connect("T=1") == null) {
						continue;
					}
					cardRef = SmartCard.openCardByName(terminalName);
					if(cardRef != null){
						if(cardRef.error == null){
							for(int n = 0; n < cardRef.keyEntries.size(); n++)
							{
								if((cardRef.keyEntries.get(n)).alias != null && (cardRef.keyEntries.get(n)).alias.equalsIgnoreCase(alias))
								{
									return cardRef;
								}
							}
							cardRef.checkTimeout();
						} else {
							cardRef.checkTimeout();
						}
					} // openCardByName()
				} // term.isCardPresent() == true
			} // for(each terminal)
			
		} catch (Exception cnpe){
			if(cardRef != null) cardRef.checkTimeout();
		}
		// Card is not found at this point.
		
		return null;
	}

	/**
	 * Opens the smart card in a particular terminal slot and prepares it for use.
	 * A terminal name starting with '#' selects the card by its serial number instead.
	 * @param terminalName
	 * @return A SmartCard instance which is ready for use, if everything worked OK or null, on error.
	 */
	public synchronized static SmartCard openCardByName(String terminalName)
	{
		// Before any operation occurs, the listener thread should be running.
		if(SmartCard.openCards.size() > 0)
		{
			// Cards are currently open.  So, ensure the background thread is running.
			if(SmartCard.idleMonitorStarted.getAndSet(true) == false){
				new IdleTimeoutMonitor();
			}
		}
		SmartCard result = null;
		int timeoutIndex = -1;
		CardTerminal term = null;
		try{
			// Look up the cards which were opened before.
			for(int i=0; i < SmartCard.openCards.size(); i++){
				result = SmartCard.openCards.get(i);
				result.error = null;
				result.refreshSession();
				if(result.error != null){
					if(result.error.errorCode == 19) {
						timeoutIndex = i;
					}
					continue;
				}
				
				boolean enumTerminalByHex = false;
				// A name starting with '#' is the card's serial number in hex,
				// with its bytes in reversed order.
				if(terminalName.startsWith("#")) {
					enumTerminalByHex = true;
				}
				
				if(enumTerminalByHex) {
					byte[] serial = result.readSerial();
					String p = terminalName.substring(1);
					// Two hex digits make one byte, and the bytes are then reversed. For example,
					// "#0A0B0C" gives 0A 0B 0C, which is compared against the serial as 0C 0B 0A.
					byte[] isn = new byte[p.length() / 2];
					for(int q = 0; q < p.length(); q+=2){
						String r = p.substring(q, q + 2);
						isn[q / 2] = (byte) Integer.parseInt(r, 16);
					}
					// Now, reverse the order
					Consts.ByteReverse(isn, isn.length);
					// A failed serial read also skips this card, and its lock is released.
					if(result.error != null || !Arrays.equals(serial, isn)){
						result.checkTimeout();
						continue;
					}
				}
				
				if((terminalName == null | terminalName == "") |
						result.terminalName.equalsIgnoreCase(terminalName) | enumTerminalByHex)
				{
					if(result.resetPending){
						// The card was reset, so reopen it before returning it.
						result.reconnectNeeded = false;
						result.reopen();
						if(result.error == null){
							return result;
						}
					} else {
						return result;
					}
				}
				result.checkTimeout();
				// If the name doesn't match, continue looping through the instances.
			} // while
		} catch(Exception e){
			if(result != null) {
				result.checkTimeout();
				result.error = new ErrorResult(2, new CardNotPresentException(Consts.GetMsgError(2)));
			}
			return null;
		}
		
		if(timeoutIndex > -1){
			result = SmartCard.openCards.get(timeoutIndex);
			result.markSlotUnavailable(timeoutIndex);
			result.retryOnSlot = true;
		}
		// None of the open cards is the one asked for, so only a card opened below is returned.
		result = null;
		
		// Enumerate the available card terminals & pick out the specific slot
		TerminalFactory factory = TerminalFactory.getDefault();
		if (factory == null) {
			return null;
		}
		CardTerminals terminals = factory.terminals();
		if(terminals == null){
			return null;
		}
		String tname;
		try {
			List<CardTerminal> list = terminals.list();
			
			Card cardOject = null;
			// The loop stops at the first match. result holds whatever the last examined terminal
			// left in it, and a serial mismatch or an unsupported card sets it back to null.
			for(int i = 0; i < list.size(); i++){
				term = list.get(i);
	    	if(term.isCardPresent()){
	    		tname = term.getName();
	    		
					boolean enumTerminalByHex = false;
					if(terminalName.startsWith("#")) {
						enumTerminalByHex = true;
					}
					
					if(enumTerminalByHex | tname.equalsIgnoreCase(terminalName)){
	    			cardOject = term.connect("T=1");
	    			if(cardOject == null){
	    				return null;
	    			}
	    			// Now that we have a card, we want to determine its type.
	    			result = SmartCard.createForCard(cardOject, tname);
	    			if(result != null)
	    				if(result.error == null){
	    				
	    					result.refreshSession();
	    					byte[] serial = result.readSerial();
	    					if(result.error == null)
	    					{
	    						boolean foundIt = false;
	    						
	    						if(enumTerminalByHex) {
	    							String p = terminalName.substring(1);
	    							byte[] isn = new byte[p.length() / 2];
	    							for(int q = 0; q < p.length(); q+=2) {
	    								String r = p.substring(q, q + 2);
	    								isn[q / 2] = (byte) Integer.parseInt(r, 16);
	    							}
	    							Consts.ByteReverse(isn, isn.length);
	    							
	    							if(!Arrays.equals(isn, serial)) {
	    								result.checkTimeout();
	    								result = null;
	    								continue; // Keep looking for another terminal match
	    							}
	    						}
	    						
	    						// byte[] has identity equality, so a content comparison is needed
	    						// here. List.contains would never find a serial read again.
	    						for(int q = 0; q < SmartCard.knownCardIds.size(); q++){
	    							// see if this serial number exists somewhere in our list of known cards.
	    							if(Arrays.equals(SmartCard.knownCardIds.get(q), serial))
	    							{
	    								foundIt = true;
	    								break;
	    							}
	    						}
	    						if(!foundIt){
	    							// Add the watcher thread.
	    							result.watcher = new CardRemovalWatcher(term, serial, result);
	    							SmartCard.knownCardIds.add(serial);
	    						}
	    						// A card is added to openCards only after the loop ends, and only
	    						// when result has no error.
	    						break;
	    					}
	    					result.checkTimeout();
	    				} // if(result.error == null)
	    		} // if <the correct slot>
	    	} // if <this slot has a card>
			} // while
		}catch(Exception e){
			return null;
		}
		
		if (result != null){
			if(result.error != null){
				// On failure the worker is woken once more so it is not left waiting, and the card
				// is not registered.
				if(result.waiter != null) {
					synchronized(result.waiter) {
						result.waiter.notify();
					}
				}
				return null;
			}
			SmartCard.openCards.add(result);
			if(SmartCard.idleMonitorStarted.getAndSet(true) == false)
			{
				// Another card was added so we need to keep the watcher thread running.
				new IdleTimeoutMonitor();
			}
		}
		
		return result;
	}
	
	/**
	 * Opens the smart card in the given terminal and prepares it for use.
	 * A card which is already open on that terminal is returned instead.
	 * @param terminal
	 * @return A SmartCard instance which is ready for use, if everything worked OK or null, on error.
	 */
	public synchronized static SmartCard openOnTerminal(CardTerminal terminal)
	{
		// Before any operation occurs, the listener thread should be running.
		if(SmartCard.openCards.size() > 0){
			// Cards are currently open.  So, ensure the background thread is running.
			if(SmartCard.idleMonitorStarted.getAndSet(true) == false){
				new IdleTimeoutMonitor();
			}
		}
		SmartCard result = null;
		int timeoutIndex = -1;
		try{
			// Look up the cards which were opened before.
			for(int i=0; i<SmartCard.openCards.size(); i++){
				result = SmartCard.openCards.get(i);
				result.error = null;
				result.refreshSession();
				if(result.error != null){
					if(result.error.errorCode == 19) {
						timeoutIndex = i;
					}
					continue;
				}
				if((terminal.getName() == null | terminal.getName() == "") | 
						result.terminalName.equalsIgnoreCase(terminal.getName()))
				{
					if(result.resetPending){
						// The card was reset, so reopen it before returning it.
						result.reconnectNeeded = false;
						result.reopen();
						if(result.error == null){
							return result;
						}
					} else {
						return result;
					}
				}
				// If the name doesn't match, continue looping through the instances.
				result.lastAccessTime = System.currentTimeMillis();
				result.checkTimeout();
			} // while
		} catch(Exception e){
			if(result != null) {
				result.lastAccessTime = System.currentTimeMillis();
				result.checkTimeout();
				result.error = new ErrorResult(2, new CardNotPresentException(Consts.GetMsgError(2)));
			}
			return null;
		}
		
		if(timeoutIndex > -1){
			result = SmartCard.openCards.get(timeoutIndex);
			result.markSlotUnavailable(timeoutIndex);
			result.retryOnSlot = true;
		}
		
		try {
			Card cardOject = terminal.connect("T=1");
			if(cardOject == null){
				return null;
			}
			// Now that we have a card, we want to determine its type.
			result = SmartCard.createForCard(cardOject, terminal.getName());
			
			if(result != null)
				if(result.error == null)
				{	
					result.refreshSession();
					byte[] serial = result.readSerial();
					if(result.error == null)
					{
						boolean foundIt = false;
						for(int q=0; q < SmartCard.knownCardIds.size(); q++){
							// see if this serial number exists somewhere in our list of known cards.
							if(Arrays.equals(SmartCard.knownCardIds.get(q), serial))
							{
								foundIt = true;
								break;
							}
						}
						if(!foundIt){
							// Add the watcher thread.
							result.watcher = new CardRemovalWatcher(terminal, serial, result);
							SmartCard.knownCardIds.add(serial);
						}
					} else {
						result.checkTimeout();
					}
				}
		} catch(Exception e){
			return null;
		}
		
		if (result == null) return null;
		
		if(result.error != null) {
			// Unlike openCardByName, this clears pendingApdu before waking the worker, so the
			// worker wakes with no command.
			result.pendingApdu = null;
  		if(result.waiter != null){
 				synchronized(result.waiter){
  				result.waiter.notify();
  			}
  		}
  		return null;
		}
		SmartCard.openCards.add(result);
		if(SmartCard.idleMonitorStarted.getAndSet(true) == false){
			// Another card was added so we need to keep the watcher thread running.
			new IdleTimeoutMonitor();
		}
		return result;
	}
	
	/**
	 * Releases the session lock; if that succeeds, the slot of this card is marked unavailable.
	 */
	void checkTimeout(){
		// lockTicket is cleared and the slot reset only when tryRelease reports success. The
		// second tryRelease then drops the lock that markSlotUnavailable's own refreshSession
		// took.
		if(sessionLock.tryRelease(lockTicket)){
			lockTicket = 0;
			// indexOf gives -1 when this instance is not in openCards. markSlotUnavailable then
			// flags this instance itself.
			markSlotUnavailable(SmartCard.openCards.indexOf(this));
			sessionLock.tryRelease(0);
		}
	}
	
	/**
	 * Acquires the session lock and reopens the card if it needs reconnecting.
	 */
	void refreshSession(){
		try{
			sessionLock.acquire();
		}catch(Exception e){
			error = new ErrorResult(27, new CardException(Consts.GetMsgError(27)));
		}
		if(this.reconnectNeeded) {
			// Cleared before reopen, so any refreshSession reached during reopen does not start
			// another reopen.
			this.reconnectNeeded = false;
			this.reopen();
			if(this.error != null) {
				// After a failed reopen the lock is released and the flag is restored, so the next
				// refreshSession tries again. A failed acquire above also leaves error set, but
				// the reconnect check still runs.
				this.sessionLock.tryRelease(lockTicket);
				this.reconnectNeeded = true;
			}
		}
	}
	
	/**
	 * Connects to the card using the name of the terminal.
	 * <p>
	 * This method initializes the Card, its channel and the worker thread.
	 * Errors are reported through the error field.
	 */
	void connect(){	
		error = null;
		
		try{
			refreshSession();
			// If the session failed to open, then we just can't continue...
			if(error != null) return;
			lastAccessTime = 0;
		}catch(Exception cerr){
			error = new ErrorResult(27, new CardException(Consts.GetMsgError(27)));
			return;
		}
		TerminalFactory factory = TerminalFactory.getDefault();
		if (factory == null) {
			error = new ErrorResult(3, new CardException(Consts.GetMsgError(3)));
			lastAccessTime = System.currentTimeMillis();
			checkTimeout();
			return;
		}
		CardTerminals terminals = factory.terminals();
		if(terminals == null){
			error = new ErrorResult(3, new CardException(Consts.GetMsgError(3))); 
			lastAccessTime = System.currentTimeMillis();
			checkTimeout();
			return;
		}
		
		int index = -1;
		CardTerminal term = null; // Terminal handle
		try{
			List<CardTerminal> list = terminals.list();
			
			for (int i = 0; i < list.size(); i++){
				term = list.get(i);
				if (term.isCardPresent() 
						&& terminalName.compareToIgnoreCase(term.getName()) == 0){
					index = i;
					break;
				}
			}
			
			// An empty terminal name picks the first listed terminal, whether or not a card is
			// present. An empty list throws and is reported as error 3 below.
			if(terminalName == "" | terminalName == null){ // <- an empty name means the first terminal
				index = 0;
				term = list.get(index);
			}
			
			if (index == -1){
				error = new ErrorResult(2, new CardNotPresentException(Consts.GetMsgError(2))); 
				
				lastAccessTime = System.currentTimeMillis();
				checkTimeout();
				return;
			}
			
			// Requesting "T=1" throws CardException if the card cannot use that protocol. The
			// catch below turns this into error 3.
			card = term.connect("T=1");
			
			if(card == null){
				error = new ErrorResult(3, new CardException(Consts.GetMsgError(3)));
				lastAccessTime = System.currentTimeMillis();
				checkTimeout();
				return;
			}
			this.terminal = term;
			// Start the worker which is used for all further interaction with the card.
			try{
				// The worker is created inside the block that holds this monitor. A notify on this
				// from the worker can only run once wait() has released the monitor, so the
				// wake-up cannot arrive before the wait.
				synchronized(this){
					commandType = 0;
					waiter = new CardCommandWorker(this);
					this.wait();
				}
			}catch(Exception Interr){
				error = new ErrorResult(3, new CardException(Consts.GetMsgError(3)));
				lastAccessTime = System.currentTimeMillis();
				checkTimeout();
				return;
			}
			if(error != null){
				lastAccessTime = System.currentTimeMillis();
				checkTimeout();
				return;
			}
			
			// If the card was in reset mode, it is no longer.
			resetPending = false;
			
			channel = card.getBasicChannel();
			if(channel == null){
				pendingApdu = null;
				synchronized(this){
					synchronized(waiter){
						waiter.notify();
					}
					this.wait();
				}
				error = new ErrorResult(3, new CardException(Consts.GetMsgError(3)));
				lastAccessTime = System.currentTimeMillis();
				checkTimeout();
				return;
			}
		}catch (Exception ce){
			if(waiter != null) {
				pendingApdu = null;
				try{
					synchronized(this){
						synchronized(waiter){
							waiter.notify();
						}
						this.wait();
					}
				}catch(Exception ignore0){
							
				}
			}
			error = new ErrorResult(3, new CardException(Consts.GetMsgError(3)));
			lastAccessTime = System.currentTimeMillis();
			checkTimeout();
			return;
		}
		
		error = null;
		
		lastAccessTime = System.currentTimeMillis();
		checkTimeout();
	}
	
	/**
	 * Reads the serial number of the card.
	 * 
	 * Side effects: error will be updated with outcome.
	 * 
	 * @return the card's serial number upon success or null on failure.
	 */
	byte[] readSerial()
	{
		error = null;
		try{
			refreshSession();
			if(error != null) return null;
			lastAccessTime = 0;
		}catch(Exception cerr){
			error = new ErrorResult(27, new CardException(Consts.GetMsgError(27))); 
			return null;
		}
		error = null;
		
		try{
			// Le = 8 asks the card for up to eight bytes. The returned serial is what the '#'
			// names and knownCardIds are compared with.
			byte[] cmd = {(byte) 0x80, (byte) 0xF6, 0x00, 0x00, (byte) 0x08};
			pendingApdu = new byte[cmd.length];
			System.arraycopy(cmd, 0, pendingApdu, 0, cmd.length);
			commandType = 0;
			// This is the command handshake used throughout: pendingApdu and commandType are set
			// first, the worker is woken, and this thread waits. statusWord and responseData are
			// read only after wait() returns.
			synchronized(this){
				synchronized(waiter){
					waiter.notify();
				}
				this.wait();
			}
			
			if(statusWord != 0x9000) {
				// The timestamp must be set before markSlotUnavailable. Otherwise
				// markSlotUnavailable still sees 0 and skips the reset.
				lastAccessTime = System.currentTimeMillis();
				markSlotUnavailable(SmartCard.openCards.indexOf(this));
				error = new ErrorResult(18, new CardException(Consts.GetMsgError(18)));
				checkTimeout();
				return null;
			}
			
			byte[] bf = responseData;
			lastAccessTime = System.currentTimeMillis();
			checkTimeout();
			return bf;
			
		} catch(Exception cardErr){
			lastAccessTime = System.currentTimeMillis();
			markSlotUnavailable(SmartCard.openCards.indexOf(this));
			error = new ErrorResult(18, new CardException(Consts.GetMsgError(18))); 
			checkTimeout();
			return null;
		}
	}
	
	/**
	 * Sends the APDU 80 E0 02 00 to the card; errors are ignored, and statusWord keeps the status
	 * of the command before it, from which the callers choose their error.
	 */
	void clearSelection(){
		int keptStatus = statusWord;
		try{
			byte[] cmd = {(byte) 0x80, (byte) 0xE0, 0x02, 0x00};
			pendingApdu = new byte[cmd.length];
			System.arraycopy(cmd, 0, pendingApdu, 0, cmd.length);
			commandType = -1;
			synchronized(this){
				synchronized(waiter){
					waiter.notify();
				}
				this.wait();
			}
		}catch(Exception ignore){
			
		}
		statusWord = keptStatus;
	}
	
	abstract void verifyPin(String pin);
	
	abstract boolean verifyPin();
	
	abstract boolean login(String pin, String newPin);
	
	/**
	 * Reads the entries of the card.
	 * @param readKeys
	 * @return an array whose elements 0 and 1 are lists of entries.
	 */
	abstract Object[] readEntries(boolean readKeys);
	
	abstract int getCurveSize();
	
	abstract int getSignSize();
	
	abstract byte[] readFile(int fileId);
	
	abstract byte[] signHash(byte[] hash, int signSize, byte keyIndex);
	
	abstract byte[] computeSharedSecret(DSTU4145PublicKey publicKey, int keyIndex, int mode, byte[] ukm);
	
	abstract Ecc4145 getEcKey(int keyIndex);
	
	abstract Object[] generateKeyPair(Ecc4145 ellipticCurve, byte[] keyBytes);
	
	abstract void storeKey(String alias, Key key, Certificate[] chain);
	
	abstract void removeKey(String alias);
	
	abstract void storeCertificate(String alias, Certificate certificate, boolean addToChain);
	
	abstract void storeCertificateChain(String alias, Certificate[] chain);
	
	abstract void reload();
	
	abstract void reopen();
	
	abstract void loadEntries(ArrayList<Object> certificates, ArrayList<Object> chainCertificates);
	
	abstract byte findCertificateIndex(ArrayList<Object> certificates, Certificate certificate);
	
	/**
	 * Makes a list of the aliases of the key entries of the card
	 * @return
	 */
	public ArrayList<String> listKeyAliases(){
		ArrayList<String> result = new ArrayList<String>();
		error = null;
		
		try{
			refreshSession();
			if(error != null) return null;
			lastAccessTime = 0;
		}catch(Exception cerr){
			error = new ErrorResult(27, new CardException(Consts.GetMsgError(27)));
			return null;
		}
		error = null;
		KeyCertificateEntry kce;
		for(int n = 0; n < keyEntries.size(); n++){
			kce = keyEntries.get(n);
			String kcepk = kce.alias;
			if(kcepk != null){
				// Null aliases and "?UnnamedKey", compared case-insensitively, are left out. A
				// session failure returns null rather than an empty list.
				if(!kcepk.equalsIgnoreCase("?UnnamedKey")){
					result.add(kce.alias);
				}
			}
		}
		
		// Every operation ends this way: the timestamp first, then checkTimeout. checkTimeout can
		// reach markSlotUnavailable, which ignores a card whose lastAccessTime is still 0.
		lastAccessTime = System.currentTimeMillis();
		checkTimeout();
		
		return result;
	}

	public Key getKeyByAlias(String alias){
		error = null;
		
		try{
			refreshSession();
			if(error != null) return null;
			lastAccessTime = 0;
		}catch(Exception cerr){
			error = new ErrorResult(27, new CardException(Consts.GetMsgError(27))); 
			return null;
		}
		for(int n = 0; n < keyEntries.size(); n++)
		{
			KeyCertificateEntry kce = keyEntries.get(n);
			if(kce.alias != null)
			if(kce.alias.equalsIgnoreCase(alias)){
				lastAccessTime = System.currentTimeMillis();
				checkTimeout();
				return kce.privateKey;
			}
		}
		
		lastAccessTime = System.currentTimeMillis();
		checkTimeout();
		
		return null;
	}
	
	public Certificate getCertificateByAlias(String alias)
	{
		error = null;
		
		try{
			refreshSession();
			if(error != null) return null;
			lastAccessTime = 0;
		}catch(Exception cerr){
			error = new ErrorResult(27, new CardException(Consts.GetMsgError(27)));
			return null;
		}
		
		for(KeyCertificateEntry kce : this.keyEntries)
		{
			if(kce.alias != null)
			if(kce.alias.equalsIgnoreCase(alias)){
				lastAccessTime = System.currentTimeMillis();
				checkTimeout();
				return kce.certificate;
			}
		}
		
		lastAccessTime = System.currentTimeMillis();
		checkTimeout();
		
		return null;
	}
	
	/**
	 * @param certificate
	 * @return the index of the certificate, or -1 on a session error.
	 */
	byte indexOfCertificate(Certificate certificate){
		error = null;
		
		try{
			refreshSession();
			if(error != null) return -1;
			lastAccessTime = 0;
		}catch(Exception cerr){
			error = new ErrorResult(27, new CardException(Consts.GetMsgError(27)));
			return -1;
		}
		// Only element 0 is searched. The returned index, or -1 on a session error, is whatever
		// findCertificateIndex yields.
		Object[] bfListings = readEntries(false); // don't load any keys
		ArrayList<Object> trustedCertList = (ArrayList<Object>) bfListings[0];
		
		byte index = findCertificateIndex(trustedCertList, certificate);
		
		lastAccessTime = System.currentTimeMillis();
		checkTimeout();
		
		return index;
	}
	
	public Certificate[] getCertificateChain(String alias)
	{
		error = null;
		
		try{
			refreshSession();
			if(error != null) return null;
			lastAccessTime = 0;
		}catch(Exception cerr){
			error = new ErrorResult(27, new CardException(Consts.GetMsgError(27)));
			return null;
		}
		for(int n = 0; n < keyEntries.size(); n++)
		{
			KeyCertificateEntry kce = keyEntries.get(n);
			if(kce.alias != null)
			if(kce.alias.equalsIgnoreCase(alias)){
				lastAccessTime = System.currentTimeMillis();
				checkTimeout();
				int count = 0;
				// An entry may have no certificate chain.
				if(kce.certificateChain != null) {
					count = kce.certificateChain.size();
				}
				// create array holding the cert. chain
				Certificate[] chain = new Certificate[count + 1];
				chain[0] = kce.certificate;
				for(int i = 0; i < count; i++){
					chain[i + 1] = kce.certificateChain.get(i);
				}
				return chain;
			}
		}
		
		lastAccessTime = System.currentTimeMillis();
		checkTimeout();
		
		return null;
	}
	
	public String getAliasByCertificate(Certificate certificate){
		error = null;
		
		try{
			refreshSession();
			if(error != null) return null;
			lastAccessTime = 0;
		}catch(Exception cerr){
			error = new ErrorResult(27, new CardException(Consts.GetMsgError(27)));
			return null;
		}
		for(int n = 0; n < keyEntries.size(); n++){
			KeyCertificateEntry kce = keyEntries.get(n);
			if(kce.certificate != null)
			if(kce.certificate.equals(certificate)){
				lastAccessTime = System.currentTimeMillis();
				checkTimeout();
				
				return kce.alias;
			}
		}
		
		lastAccessTime = System.currentTimeMillis();
		checkTimeout();
		return null;
	}
	
	/**
	 * Resets the card and marks it (or the card at overrideSlot in openCards) as
	 * needing to be reopened.
	 */
	void markSlotUnavailable(int overrideSlot){
		// Once resetPending is set, later calls return at once, so the card is reset at most once
		// until connect clears the flag. This also stops the checkTimeout → markSlotUnavailable →
		// checkTimeout chain from repeating.
		if(resetPending) return;
		
		try{
			refreshSession();
			// lastAccessTime is 0 while an operation is running, so no reset is done in the middle
			// of one. The session lock taken above is released and nothing else changes.
			if(lastAccessTime == 0) {
				checkTimeout();
				return;
			}
			lastAccessTime = 0;
		}catch(Exception cerr){
			error = new ErrorResult(27, new CardException(Consts.GetMsgError(27)));
			return;
		}
		
		clearSelection();
		
		reconnectNeeded = true;
		
		try{
			// The worker is woken with no APDU pending. The result fields are not read afterwards.
			pendingApdu = null;
			synchronized(this){
				synchronized(waiter){
					waiter.notify();
				}
				this.wait();
			}
			// A slot index flags the card stored at that position in openCards, not necessarily
			// this one. reconnectNeeded is set on this instance either way.
			if(overrideSlot > -1) {
				openCards.get(overrideSlot).resetPending = true;
			} else {
				resetPending = true;
			}
		}catch(Exception apduError){
			error = new ErrorResult(8, new CardException(Consts.GetMsgError(8)));
			lastAccessTime = System.currentTimeMillis();
			checkTimeout();
		}
		lastAccessTime = System.currentTimeMillis();
		checkTimeout();
	}
	
	abstract void setCertificateSlot(Certificate certificate, byte indexOfData);
	
	/**
	 * Removes the entry at the given index from one of the two entry lists and stores the lists again.
	 * @param indexOfData
	 * @param fromChain
	 */
	void removeEntry(byte indexOfData, boolean fromChain){
		Object[] parsed = readEntries(false);
		ArrayList<Object> trustedCertList = null;
		ArrayList<Object> chainCertificates = null;
		trustedCertList = (ArrayList<Object>) parsed[0];
		chainCertificates = (ArrayList<Object>) parsed[1];
		
		// fromChain false removes from element 0 of readEntries, and true removes from element 1.
		// Both lists are then written back by loadEntries.
		if(!fromChain){
			// indexOfData is a byte, so it widens to int and ArrayList.remove(int) removes by
			// position. It does not box and remove by value.
			trustedCertList.remove(indexOfData);
		} else {
			chainCertificates.remove(indexOfData);
		}
		
		loadEntries(trustedCertList, chainCertificates);
	}
	
	/**
	 * Retrieves an 8 byte challenge from the card.
	 * @return the challenge, or null on failure.
	 */
	byte[] getChallenge(){
		error = null;
		try{
			refreshSession();
			if(error != null) return null;
			lastAccessTime = 0;
		}catch(Exception cerr){
			error = new ErrorResult(27, new CardException(Consts.GetMsgError(27)));
			return null;
		}
		byte[] cmd = {0x00, (byte) 0x84, 0x00, 0x00, 0x08};
		// That should simply issue a "get challenge" APDU command
		try{
			pendingApdu = new byte[cmd.length];
			System.arraycopy(cmd, 0, pendingApdu, 0, cmd.length);
			commandType = -1;		
			synchronized(this){
				synchronized(waiter){
					waiter.notify();
				}
				this.wait();
			}
			// The response is fetched when this resumes.
			// statusWord is set to the result.
			if(statusWord != 0x9000) {
				lastAccessTime = System.currentTimeMillis();
				markSlotUnavailable(SmartCard.openCards.indexOf(this));
				error = new ErrorResult(18, new CardException(Consts.GetMsgError(18)));
				checkTimeout();
				return null;
			}
			lastAccessTime = System.currentTimeMillis();
			checkTimeout();
			return responseData;
		}catch(Exception apduError){
			lastAccessTime = System.currentTimeMillis();
			markSlotUnavailable(SmartCard.openCards.indexOf(this));
			error = new ErrorResult(18, new CardException(Consts.GetMsgError(18))); 
			checkTimeout();
			return null;
		}
	}
	
	/**
	 * @param challenge
	 * @return true if the card accepted the authentication.  Otherwise, false is returned.
	 */
	boolean externalAuthenticate(byte[] challenge, byte keyId){
		error = null;
		try{
			refreshSession();
			if(error != null) return false;
			lastAccessTime = 0;
		}catch(Exception cerr){
			error = new ErrorResult(27, new CardException(Consts.GetMsgError(27)));
			return false;
		}
		
		byte[] cmd = {0x00, (byte) 0x82, 0x00, 0x07, (byte) 0x08};
		// P2 is replaced by keyId. Lc stays fixed at 0x08, so challenge is expected to hold
		// exactly eight bytes.
		cmd[3] = keyId;
		
		byte[] _cmd = new byte[cmd.length + challenge.length];
		System.arraycopy(cmd, 0, _cmd, 0, cmd.length);
		System.arraycopy(challenge, 0, _cmd, cmd.length, challenge.length);
		
		try{
			pendingApdu = new byte[_cmd.length];
			System.arraycopy(_cmd, 0, pendingApdu, 0, _cmd.length);
			commandType = -1;		
			synchronized(this){
				synchronized(waiter){
					waiter.notify();
				}
				this.wait();
			}
			// The response is fetched when this resumes.
			// statusWord is set to the result.
			if(statusWord != 0x9000) {
				lastAccessTime = System.currentTimeMillis();
				// ISO 7816-4 status 6983 means the authentication method is blocked. Every
				// non-9000 status also resets the slot, after the error is chosen from statusWord.
				if(statusWord == 0x6983){ 
					error = new ErrorResult(25, new CardException(Consts.GetMsgError(25)));
				}
				else if(statusWord > 0x63C0 && statusWord < 0x63D0) {
					error = new ErrorResult(5, new SecurityException(Consts.GetMsgError(5)));
				}
				else{
					error = new ErrorResult(18, new CardException(Consts.GetMsgError(18))); 
				}
				markSlotUnavailable(SmartCard.openCards.indexOf(this));
				checkTimeout();
				return false;
			}
			lastAccessTime = System.currentTimeMillis();
			checkTimeout();
			
			return true;
		}catch(Exception apduError){
			lastAccessTime = System.currentTimeMillis();
			markSlotUnavailable(SmartCard.openCards.indexOf(this));
			error = new ErrorResult(18, new CardException(Consts.GetMsgError(18))); 
			checkTimeout();
			return false;
		}
	}
	
	/**
	 * @return true if byte 7 of the card's response is non-zero.
	 */
	boolean readStatusFlag(byte user){
		error = null;
		try{
			refreshSession();
			if(error != null) return false;
			lastAccessTime = 0;
		}catch(Exception cerr){
			error = new ErrorResult(27, new CardException(Consts.GetMsgError(27))); 
			return false;
		}
		byte[] enigInfo = {(byte) 0x80, (byte) 0xF2, (byte) 0x80, 0x05, 0x00};
		
		enigInfo[3] = user;
		
		try{
			pendingApdu = new byte[enigInfo.length];
			System.arraycopy(enigInfo, 0, pendingApdu, 0, enigInfo.length);
			commandType = -1;		
			synchronized(this){
				synchronized(waiter){
					waiter.notify();
				}
				this.wait();
			}
			// A non-9000 status returns false without setting error or resetting the slot. Callers
			// cannot tell this from a flag that is really false.
			if(statusWord != 0x9000) {
				lastAccessTime = System.currentTimeMillis();
				checkTimeout();
				return false;
			}
			// The response must hold at least eight bytes for index 7 to be read. A shorter one
			// throws and takes the reset path below.
			boolean result = (responseData[7] != 0);
			lastAccessTime = System.currentTimeMillis();
			checkTimeout();
			return result;
		}catch(Exception apduError){
			lastAccessTime = System.currentTimeMillis();
			markSlotUnavailable(SmartCard.openCards.indexOf(this));
			error = new ErrorResult(18, new CardException(Consts.GetMsgError(18))); 
			checkTimeout();
			return false;
		}
	}

	/**
	 * @return true if the low 4 bits of the first response byte are non-zero.
	 */
	boolean isPinBlocked(){
		error = null;
		try{
			refreshSession();
			if(error != null) return false;
			lastAccessTime = 0;
		}catch(Exception cerr){
			error = new ErrorResult(27, new CardException(Consts.GetMsgError(27))); 
			return false;
		}
		
		byte[] pinRetry = {(byte) 0x80, (byte) 0xF2, (byte) 0x00, 0x06, 0x01};
		
		try{
			pendingApdu = new byte[pinRetry.length];
			System.arraycopy(pinRetry, 0, pendingApdu, 0, pinRetry.length);
			commandType = -1;		
			synchronized(this){
				synchronized(waiter){
					waiter.notify();
				}
				this.wait();
			}
			if(statusWord != 0x9000) {
				// 6A88 gives false without an error and without a reset. Any other non-9000 status
				// resets the slot.
				if(statusWord == 0x6A88){
					// Referenced data not found.
					lastAccessTime = System.currentTimeMillis();
					checkTimeout();
					return false;
				}
				lastAccessTime = System.currentTimeMillis();
				markSlotUnavailable(SmartCard.openCards.indexOf(this));
				error = new ErrorResult(18, new CardException(Consts.GetMsgError(18))); 
				checkTimeout();
				return false;
			}
			// Only the low nibble of the first byte counts, for example 0x30 gives false and 0x32
			// gives true.
			boolean result = ((responseData[0] & 0x0F) != 0);
			lastAccessTime = System.currentTimeMillis();
			checkTimeout();
			
			return result;
		}catch(Exception apduError){
			lastAccessTime = System.currentTimeMillis();
			markSlotUnavailable(SmartCard.openCards.indexOf(this));
			error = new ErrorResult(18, new CardException(Consts.GetMsgError(18))); 
			checkTimeout();
			return false;
		}
	}
	
	public static ReaderMonitor readerMonitor;

}

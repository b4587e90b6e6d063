/*
 * Starts a daemon thread for one inserted card that waits until the card leaves its reader, then
 * clears state tied to that card. The constructor copies the card identifier and starts the thread
 * itself, so building the object is the only call needed. On removal, run wakes any thread waiting
 * on SmartCard.readerMonitor and drops the cached PIN for this reader and identifier. It then
 * removes the identifier from SmartCard.knownCardIds under that list's lock and resets the owner's
 * session fields.
 */
package ua.minevan;

import java.util.Arrays;
import java.util.List;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

class CardRemovalWatcher implements Runnable {
   
	Thread th;
	
	CardTerminal terminal=null;
	String terminalName="";
	byte[] cardData=null;
	SmartCard owner=null;
	static int pollInterval=200;
   
	CardRemovalWatcher (CardTerminal terminal, byte[] cardData, SmartCard owner) {
	
		super();
		this.terminal=terminal; this.owner=owner;
		// The name is kept because run looks the reader up again by name rather than reusing this
		// CardTerminal object.
		terminalName=this.terminal.getName();
		// The copy means later changes to the caller's array cannot change which PIN entry and
		// known identifier get removed.
		this.cardData=new byte[cardData.length];
		System.arraycopy(cardData,0,this.cardData,0,cardData.length);
		th=new Thread(this);
		th.setDaemon(true);
		th.start();
		
	}
	
	@Override
	public void run () {
		
		try {
			CardTerminal curTerm=null;
			try {
				List<CardTerminal> terms=TerminalFactory.getDefault().terminals().list();
				for (int i=0; i<terms.size(); i++) {
				
					// The reader is found by name even when the card has already left it.
					curTerm=terms.get(i);
					if (curTerm.getName().equalsIgnoreCase(terminalName)) break;
					else curTerm=null;
					
				};
			} catch (Exception e) { curTerm=null; }
			
			// Waiting in 500 ms slices keeps each blocking call bounded. A failing wait (reader
			// unplugged, service stopped) counts as the card being gone.
			if (curTerm!=null) {
				try { while (!curTerm.waitForCardAbsent(500)); } catch (Exception e) {}
				
				if (SmartCard.readerMonitor!=null) synchronized (SmartCard.readerMonitor) { SmartCard.readerMonitor.notify(); };
				PinCache.remove(terminalName, cardData);
				
				synchronized (SmartCard.knownCardIds) {
				int num=-1;
				for (int i=0; i<SmartCard.knownCardIds.size(); i++) 
				if (Arrays.equals(SmartCard.knownCardIds.get(i),cardData)) { num=i; break; }
					
				// Only the first matching identifier is removed; any duplicates stay in the list.
				if (num>-1) SmartCard.knownCardIds.remove(num);
				}
				
				if (owner!=null) {
					int index=SmartCard.openCards.indexOf(owner);
					// The slot is marked unavailable only when no reconnect or reset is pending.
					// index is -1 if the owner is not in openCards.
					if (owner.reconnectNeeded==false && 
						owner.resetPending==false) owner.markSlotUnavailable(index);
					// New zeroed 4- and 8-byte scratch arrays, a null key, commandType -1 and
					// sessionOpen false make the owner start a fresh session.
					owner.scratchHeader=new byte[4];
					owner.scratchBlock=new byte[8];
					owner.gostKey=null;
					owner.commandType=-1;
					owner.sessionOpen=false;
					
				}
			}
		} catch (Exception ee) {};
		
	}

}

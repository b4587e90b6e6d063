package ua.minevan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;
import javax.swing.SwingUtilities;

/**
 * Shared poller that refills reader combo boxes of open selection dialogs with readers holding a
 * supported card.
 */
class ReaderMonitor implements Runnable {   
	
	Thread th;
	List<ReaderSelectDialog> dialogs=Collections.synchronizedList(new ArrayList<ReaderSelectDialog>());
   
	ReaderMonitor (ReaderSelectDialog dialog) {
   
		dialogs.add (dialog);
		th=new Thread(this);
		th.setDaemon(true);
		th.start();
		
	}
   
	public void addDialog (ReaderSelectDialog dialog) {
   
		dialogs.add (dialog);
		
	}
   
	@Override
	public void run () {
		
		try {
		
			ArrayList curList=new ArrayList();
		
			try {
				while (true) {
				
					// Serves as a 100 ms poll interval.
					synchronized (this) { wait(100); }
				
					ArrayList newList=new ArrayList();
					
					// A reader whose card fails to connect is skipped. Any other exception ends the
					// scan early, leaving newList with only the readers found so far.
					try {
						TerminalFactory tf=TerminalFactory.getDefault();
						if (tf==null) throw new RuntimeException (Consts.GetMsgError(1));
								
						CardTerminals terms=tf.terminals();
						if (terms==null) throw new RuntimeException (Consts.GetMsgError(1));
                
						List termsList=terms.list();
						
						for (int i=0; i<termsList.size(); i++) {
					
							CardTerminal curTerm=(CardTerminal)termsList.get(i);
							if (curTerm.isCardPresent()) {
								
								Card smartCard=null; try { smartCard=curTerm.connect("T=1"); } catch (Exception e) { continue; }
								if (smartCard!=null) if (SmartCard.isSupportedCard(smartCard,curTerm.getName())) {
								
									newList.add(curTerm.getName());
									
								}
								
							}
							
						};
					
					} catch (Exception e) {};
				
					for (int i=0; i<dialogs.size(); i++) {
					
						ReaderSelectDialog dialog=dialogs.get(i);
					
						// Dialogs that are null or have a positive resDlg are dropped, and i--
						// keeps the index on the next element.
						if (dialog==null || dialog.resDlg>0) { dialogs.remove(i); i--; } else {
					
							// Combo boxes are rebuilt only when the ordered name list changes, so
							// a dialog added meanwhile stays unfilled until then.
							if (!curList.equals(newList)) {
							
								SwingUtilities.invokeLater(() -> {
								dialog.cmReaders.removeAllItems();
								for (int j=0; j<newList.size(); j++)
								dialog.cmReaders.addItem(newList.get(j));
								});
							
							}
						}
					
					};
				
					curList=(ArrayList)newList.clone();
					// The thread ends once no dialogs remain. A dialog joins under the same lock, so
					// it never joins a monitor that has ended.
					synchronized (ReaderMonitor.class) { if (dialogs.size()==0) { SmartCard.readerMonitor=null; break; } }
										
				};
			} catch (Exception e) {};
		
		} catch (Exception ee) {};
		// Runs on every exit, including after an exception; a newer monitor is left in place.
		synchronized (ReaderMonitor.class) { if (SmartCard.readerMonitor==this) SmartCard.readerMonitor=null; }
		
	}
   
}

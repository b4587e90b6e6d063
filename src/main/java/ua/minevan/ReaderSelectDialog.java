/*
 * Lets the user pick a card reader holding a supported card, or skips the choice when the
 * configured preferred reader holds one. The constructor lists terminals from the default
 * TerminalFactory, connects with T=1 to each one that has a card present, and keeps the names that
 * SmartCard.isSupportedCard accepts. If the preferred name is among them, it sets the result and
 * disposes without building components. Otherwise it registers the dialog with the shared
 * SmartCard.readerMonitor and fills a combo box. The caller reads resDlg and ReaderNameGen
 * afterwards, and in the modal case that happens after SetInCentre returns.
 */
package ua.minevan;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.smartcardio.Card;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextArea;

class ReaderSelectDialog extends JDialog {
	
	JButton jButtonOk = new JButton("Ok");
	JButton jButtonCancel = new JButton("Cancel");
	
	/**
	 * Holds the supported reader names in terminal-list order; it is not editable, so only listed
	 * names can be returned.
	 */
	JComboBox cmReaders = new JComboBox();
	
	JTextArea LabelReader = new JTextArea();
	
	/**
	 * It is 1 after Ok or when the preferred reader is found, and 2 after Cancel or when the
	 * window is closed from its frame.
	 */
	int resDlg = 0;
	
	/**
	 * The chosen reader name, set only when resDlg becomes 1 and empty otherwise.
	 */
	String ReaderNameGen = "";
		
	ReaderSelectDialog(String text)
	{
		
	  enableEvents(AWTEvent.WINDOW_EVENT_MASK);
	  try 
	  {	    
		TerminalFactory tf = TerminalFactory.getDefault();
	    
	    // A missing factory or terminal set is reported with the message from
	    // Consts.GetMsgError(1), and the catch below wraps that exception again.
	    if (tf==null) {throw new RuntimeException(Consts.GetMsgError(1));}
	    
	    CardTerminals terminals = tf.terminals();
	    if (terminals == null) {throw new RuntimeException(Consts.GetMsgError(1));}
	    List<CardTerminal> terminalList = terminals.list();
	    
	    CardTerminal t = null;
	    
	    ArrayList<String>   ReadersName = new ArrayList<String>();
	    
	    // This name is compared case-insensitively with each supported reader's name.
	    String PrefReader = AvtorJcaProv.initF.getReaderName();
	    boolean isCondPrefReader = false;
	    
	    //Собираем считыватели, в которых вставлена поддерживаемая карта
	    for (int i = 0; i < terminalList.size(); i++)
	     {
	      t=terminalList.get(i);
	      if (t.isCardPresent())
	      {	  
	        Card card = null;	  
	        // Only cards that accept the T=1 protocol are checked. If connect throws, the scan and
	        // layout stop in the catch below, which throws to the caller.
	        card = t.connect("T=1");
	        if (card != null)
	        {
	          if (SmartCard.isSupportedCard(card, t.getName()))
	          {
		        ReadersName.add(t.getName());
		        // A match does not stop the scan, so every supported reader is still collected,
		        // although the list goes unused when a match is found.
		        if (t.getName().equalsIgnoreCase(PrefReader)) isCondPrefReader = true;
	          }
	        }
		  }
	     }
	    
	    //Если считыватель считыватель предпочтительный, то сразу вернем его
	    if (isCondPrefReader) 
	    { 
	      // Returning here skips the monitor registration, buildLayout and setSize.
	      resDlg = 1;
	      ReaderNameGen = PrefReader;
	      
	      this.dispose();
	      return;
	    }
	    
	    // Locking on ReaderMonitor.class stops two dialogs built at once from each creating a
	    // monitor: the first creates it with this dialog, and later ones are added to it.
	    synchronized (ReaderMonitor.class) {
	    if (SmartCard.readerMonitor == null) 
	      SmartCard.readerMonitor = new ReaderMonitor(this);
	    else
	      SmartCard.readerMonitor.addDialog(this);
	    }
	    
	    
	    buildLayout(ReadersName);  
	    
	  }
	  catch( Exception e )
	  { 
	    // Every failure, including a connect error on a single reader, aborts the whole dialog as
	    // an unchecked exception.
	    throw new RuntimeException(e);
	  }
	  // The size is set once setup is done, so SetInCentre has dimensions to centre.
	  this.setSize(265, 115);
	}
	
	/**
	 * Resolves the language locally in the same way as ChallengeDialog, falling back to the
	 * default locale on any error, then places components at fixed coordinates in a null layout.
	 */
	private void buildLayout(ArrayList<String>  ReadersName) throws Exception
	{	 
	  JPanel contentPane;
	
	  contentPane = (JPanel) this.getContentPane();  
	  contentPane.setLayout(null);
	  
	  Locale loc = Locale.ENGLISH;
	  
	  try
      { if ( AvtorJcaProv.initF.isLanguageSet())
    	loc = new Locale( AvtorJcaProv.initF.resolveLanguage() );
        else
        loc = Locale.getDefault();  
      }
    catch (Exception e)
      {
        loc = Locale.getDefault();
      }
	  
	  // The buttons the fields started with are replaced here, so the listeners below are attached
	  // to the locale-specific ones.
	  if (loc.getLanguage() == "ru")
	  {
	   jButtonOk = new JButton("\u0414\u0430");
	   jButtonCancel = new JButton("\u041e\u0442\u043c\u0435\u043d\u0430");  
	  }
	  else if (loc.getLanguage() == "uk")
	  {
	   jButtonOk = new JButton("\u0422\u0430\u043a");
	   jButtonCancel = new JButton("\u0412\u0456\u0434\u043c\u0456\u043d\u0430");  
	  }
	  else
	  {
       jButtonOk = new JButton("Ok");
	   jButtonCancel = new JButton("Cancel");  
	  }
	  
	  if (loc.getLanguage() == "ru")
	  {
		this.setTitle("\u0412\u044b\u0431\u043e\u0440 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0430");     
	  }
      else if (loc.getLanguage() == "uk")
      {
    	this.setTitle("\u0412\u0438\u0431\u0456\u0440 \u043f\u0440\u0438\u0441\u0442\u0440\u043e\u044e");    
      }
      else
      {
    	this.setTitle("Select Reader");     
      }
	  	
	  this.setContentPane(contentPane); 
	  	  	  	  	    
	  	  
	    
	  jButtonOk.setBounds(new Rectangle(35, 50, 85, 25));
	  jButtonCancel.setBounds(new Rectangle(140, 50, 85, 25));
	    
	  jButtonOk.addActionListener(new java.awt.event.ActionListener() 
	    {
		  public void actionPerformed(ActionEvent e)
		  {
		    jButtonOk_actionPerformed(e);
		  }
	    });
	    
	  jButtonCancel.addActionListener   (new java.awt.event.ActionListener()
        {
          public void actionPerformed(ActionEvent e)
          {
            jButtonCancel_actionPerformed(e);
          }
        });
	  
	  cmReaders.setBounds(new Rectangle(30, 15, 200, 20));
	  cmReaders.setEditable(false);	  		
	  
	  // An empty list leaves the combo box without a selection, which makes Ok do nothing.
	  for (int i = 0; i < ReadersName.size(); i++)
		  cmReaders.addItem( ReadersName.get(i) );
		
	  contentPane.add(cmReaders,      null);
	  contentPane.add(jButtonOk,      null);
	  contentPane.add(jButtonCancel,  null);

	    
	  setResizable(false);
      setAlwaysOnTop(true);
      // Because the dialog is modal, setVisible in SetInCentre waits until one of the handlers
      // disposes it.
      setModal(true);
      setResizable(false);
	}

	/**
	 * WINDOW_CLOSING reaches here because the constructor enabled window events, and it records
	 * cancel before disposing.
	 */
	protected void processWindowEvent(WindowEvent e)
	    {
	       super.processWindowEvent(e);
	       if(e.getID() == WindowEvent.WINDOW_CLOSING)
	          {
	            resDlg = 2;
	            this.dispose();
	          }
	    }
	 
	void jButtonOk_actionPerformed(ActionEvent e)
	{	
	  // Ok does nothing while the list is empty.
	  if (cmReaders.getSelectedItem() == null) return;
	  resDlg = 1;
	  ReaderNameGen = cmReaders.getSelectedItem().toString();
	  this.dispose();  	  
	}
	 
	void jButtonCancel_actionPerformed(ActionEvent e)
	{	  
	  resDlg = 2;
      this.dispose();
	}
	
	/**
	 * Centres the same way as ChallengeDialog: 265 by 115 on a 1920 by 1080 screen is placed at
	 * (827, 482) and then shown.
	 */
	void SetInCentre()
	{	
	  Dimension    screenSize = Toolkit.getDefaultToolkit().getScreenSize();

	  // Get size of window.
	  Dimension    size = this.getSize();
	  if (size.height > screenSize.height)
	    size.height = screenSize.height;
	  if (size.width > screenSize.width)
	    size.width = screenSize.width;

	  // Positions window.
	  this.setLocation((screenSize.width - size.width) / 2, (screenSize.height - size.height) / 2);
	  this.setVisible(true);
	}
}

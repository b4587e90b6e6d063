/*
 * Shows a modal admin-unlock prompt that displays an 8-byte challenge as 16 hex digits and reads
 * back an 8-byte response. The constructor copies the challenge and resolves a locale. buildLayout
 * then places every component at fixed coordinates, picks Russian, Ukrainian or English texts by
 * that locale, and wires the buttons and the Enter key. The caller calls SetInCentre, which waits
 * on the modal dialog until either Ok gets a valid response (resDlg 1, bytes in Ans) or the user
 * cancels or closes the window (resDlg 2).
 */
package ua.minevan;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

class ChallengeDialog extends JDialog 
{
	
	/**
	 * The buttons are created in buildLayout with captions picked by loc, so they stay null until
	 * it has run.
	 */
	JButton jButtonOk;
	JButton jButtonCancel;
	
	JTextField editChallenge = new JTextField();
	
	/**
	 * The label fields are JTextFields with no border that are neither editable nor focusable, so
	 * they read as labels and Tab skips them.
	 */
	JTextField LabelChallenge = new JTextField();
	
	JTextField editAnswer = new JTextField();
	
	JTextField LabelAnswer = new JTextField();
	
	/**
	 * This red message line stays empty until Ok is pressed with a malformed response.
	 */
	JTextField LabelErr = new JTextField();
	
	/**
	 * resDlg is 0 while the dialog is open, 1 after Ok with a valid response, and 2 after Cancel
	 * or closing the window; the caller reads it once the modal dialog returns.
	 */
	int resDlg = 0;
	
	/**
	 * Holds the response text with its spaces removed; it is reset to empty after a rejected
	 * attempt.
	 */
	private String Answer = "";
	
	/**
	 * The decoded response bytes, filled only when resDlg becomes 1.
	 */
	byte[] Ans = new byte[8];
	
	/**
	 * A private copy of the first 8 challenge bytes, so later changes to the caller's array do not
	 * alter the displayed text.
	 */
	byte[] InChallenge = new byte[8];
		
	/**
	 * Decides the language of all captions; it is English unless the constructor resolves another.
	 */
	Locale loc = Locale.ENGLISH;
	
	ChallengeDialog(String text, byte[] challenge)
	{
	  // Any failure while reading the configured language falls back to the platform default
	  // locale instead of aborting the dialog.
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
	  
	  // Only bytes 0 to 7 are used. A shorter array makes arraycopy throw, and a null one throws a
	  // NullPointerException, both before any component exists.
	  System.arraycopy(challenge, 0, InChallenge, 0, 8);
	  
	  // Window events must be enabled for processWindowEvent to see WINDOW_CLOSING.
	  enableEvents(AWTEvent.WINDOW_EVENT_MASK);
	  // A layout failure is only printed, so the dialog can still appear, possibly without its
	  // components.
	  try 
	  {	    
	    buildLayout();	    
	  }
	  catch( Exception e )
	  { 
	    e.printStackTrace();
	  }
	  this.setSize(285, 175);
		
	  // Closing from the frame counts as cancel; processWindowEvent disposes the window after
	  // super has run this listener.
	  addWindowListener(new WindowAdapter() 
	    {
	      public void windowClosing(WindowEvent e) 
	        {
	    	  resDlg = 2;	    	  
	        }
	    });
	}
	
	/**
	 * With a null layout each component is positioned only by its setBounds, and everything must
	 * fit inside the 285 by 175 size the constructor sets.
	 */
	private void buildLayout() throws Exception
	{	 
	  JPanel contentPane;
	
	  contentPane = (JPanel) this.getContentPane();  
	  contentPane.setLayout(null);
	  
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
	    this.setTitle("\u0420\u0430\u0437\u0431\u043b\u043e\u043a\u0438\u0440\u043e\u0432\u043a\u0430 \u0430\u0434\u043c\u0438\u043d\u0438\u0441\u0442\u0440\u0430\u0442\u043e\u0440\u043e\u043c");     
      }
      else if (loc.getLanguage() == "uk")
      {
    	this.setTitle("\u0420\u043e\u0437\u0431\u043b\u043e\u043a\u0443\u0432\u0430\u043d\u043d\u044f \u0430\u0434\u043c\u0456\u043d\u0456\u0441\u0442\u0440\u0430\u0442\u043e\u0440\u043e\u043c");     
      }
      else
      {
    	this.setTitle("Admin unlock");     
      }
	  	
	  this.setContentPane(contentPane); 
	    	  	  	  	    
	  	  
	    
	  jButtonOk.setBounds(new Rectangle(40, 110, 85, 25));
	  jButtonCancel.setBounds(new Rectangle(145, 110, 85, 25));
	    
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
	  
	  editChallenge.setBounds(new Rectangle(100, 15, 150, 20));
	  
	  // Each byte is masked before formatting: byte -1 becomes 255 and gives "ff", while byte 5
	  // gives "5" and gets a leading zero to make "05", so 8 bytes yield 16 characters.
	  StringBuffer hexBuf = new StringBuffer();
	  for (int i = 0; i < 8; i++) 
	  {
	   String s = Integer.toHexString( InChallenge[i] & 0xFF);
	   if (s.length()<2) hexBuf.append('0');
	   hexBuf.append( s );
	  }
	  
	  editChallenge.setText(hexBuf.toString());
	  // The field is read-only but focusable, so the user can select and copy the challenge.
	  editChallenge.setEditable(false);
	  editChallenge.requestFocusInWindow(); // Запросим у фрейма фокус ввода
	  editChallenge.setFocusable(true);
	  editChallenge.grabFocus(); 
	  contentPane.add(editChallenge, null);
	  	  
	  
	  LabelChallenge.setBounds(new Rectangle(20, 15, 70, 20));
	  LabelChallenge.setFont(jButtonOk.getFont());
	  LabelChallenge.setBorder(null);	  
	  
	  if (loc.getLanguage() == "ru")
      {
	    LabelChallenge.setText( "\u0412\u044b\u0437\u043e\u0432:" );
      }
      else if (loc.getLanguage() == "uk")
      {
    	LabelChallenge.setText( "\u0412\u0438\u043a\u043b\u0438\u043a:" );  
      }
      else
      {
    	LabelChallenge.setText( "Challenge: " );  
      }
	  
	  LabelChallenge.setEditable(false);
	  LabelChallenge.setFocusable(false);
	  	  
	  contentPane.add(LabelChallenge, null);
	  
	  
	  editAnswer.setBounds(new Rectangle(100, 50, 150, 20));
	  editAnswer.setEditable(true);
	  editAnswer.requestFocusInWindow(); // Запросим у фрейма фокус ввода
	  editAnswer.setFocusable(true);
	  editAnswer.grabFocus(); 
	  contentPane.add(editAnswer, null);
	  	  
	  
	  LabelAnswer.setBounds(new Rectangle(20, 50, 70, 20));
	  LabelAnswer.setFont(jButtonOk.getFont());
	  LabelAnswer.setBorder(null);
	  
	  if (loc.getLanguage() == "ru")
      {
	    LabelAnswer.setText( "\u041e\u0442\u043a\u043b\u0438\u043a:" );
      }
      else if (loc.getLanguage() == "uk")
      {
    	LabelAnswer.setText( "\u0412\u0456\u0434\u0433\u0443\u043a:" );  
      }
      else
      {
    	LabelAnswer.setText( "Response: " );  
      }
	    
	  LabelAnswer.setEditable(false);
	  LabelAnswer.setFocusable(false);
	  	  
	  contentPane.add(LabelAnswer, null);
	  
	  
	  LabelErr.setBounds(new Rectangle(20, 75, 250, 30));
	  LabelErr.setForeground(Color.RED);
	  LabelErr.setBorder(null);
	  
	  LabelErr.setEditable(false);
	  LabelErr.setFocusable(false);
	  
	  contentPane.add(LabelErr, null);
	  	  
	  
	  contentPane.add(jButtonOk,      null);
	  contentPane.add(jButtonCancel,  null);
	  
	  // Enter anywhere in the window acts on whatever holds focus: it clicks a focused button,
	  // moves from the challenge field to the answer field, and submits through Ok from the answer
	  // field; otherwise nothing happens.
	  KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);	
	  	  
	  contentPane.registerKeyboardAction(
		      new ActionListener()
		      {public void actionPerformed(ActionEvent e)
		       {		         	    	 
		    	  if (jButtonOk.hasFocus())
		    		    jButtonOk.doClick();
		          else if (jButtonCancel.hasFocus())
		    		    jButtonCancel.doClick();
		    	  else if (editChallenge.hasFocus())
		    	      	    editAnswer.grabFocus();
		    	  else if (editAnswer.hasFocus())
    		    	    jButtonOk.doClick();		    	        	  
		       }
		      }, enter, JComponent.WHEN_IN_FOCUSED_WINDOW);
	  
	  // The traversal order challenge, answer, Ok, Cancel is handed to the focus policy, and the
	  // label fields are left out of it.
	  Vector<Component> order = new Vector<Component>();	  
	  order.add(editChallenge);
	  order.add(editAnswer);
	  order.add(jButtonOk);
	  order.add(jButtonCancel);	
	  this.setFocusTraversalPolicy(new DialogFocusHelper.FocusOrderPolicy(order));
	  
		  
	    
      this.setAlwaysOnTop(true);
      // Because the dialog is modal, the setVisible call in SetInCentre waits until dispose, so
      // the caller can read resDlg and Ans straight afterwards.
      this.setModal(true);
      this.setResizable(false);	      
	}

	/**
	 * super runs first so the window listener sets resDlg to 2 before the window is disposed.
	 */
	protected void processWindowEvent(WindowEvent e)
	    {
	       super.processWindowEvent(e);
	       if(e.getID() == WindowEvent.WINDOW_CLOSING)
	          {
	            this.dispose();
	          }
	    }
	 
	void jButtonOk_actionPerformed(ActionEvent e)
	{       
	    Answer = editAnswer.getText();	    
	    // Удаляем пробелы из строки отклика
	    Answer = Answer.replaceAll(" ", ""); 
	    // Sixteen hex digits are needed. "01 23 45 67 89 AB CD EF" (23 characters) becomes 16 after
	    // the spaces are removed and is accepted.
	    if (Answer!=null && Answer.matches("[0-9A-Fa-f]{16}"))
	    { 	      	       
	      resDlg = 1;	      
	      
	      // Each pair of digits becomes one byte: "FF" parses to 255 and casts to -1, and "0A"
	      // parses to 10, filling Ans[0] through Ans[7].
	      for (int i = 0; i < 16; i += 2) 
	      {
	        final String s = Answer.substring(i, i + 2);
	        Ans[i / 2] = (byte) Integer.parseInt(s, 16);	        
	      }
	      
	      // Disposing ends the modal wait in SetInCentre.
	      this.dispose();    	      
	    }
	    else
	    {    
	    	// On a malformed response the dialog stays open, resDlg is left unchanged, and the
	    	// message matches the dialog's language.
	    	if (loc.getLanguage() == "ru")
	        {
	    	    LabelErr.setText("\u041d\u0435\u043f\u0440\u0430\u0432\u0438\u043b\u044c\u043d\u044b\u0439 \u043e\u0442\u043a\u043b\u0438\u043a");
	        }
	        else if (loc.getLanguage() == "uk")
	        {
	    	    LabelErr.setText("\u041d\u0435\u043f\u0440\u0430\u0432\u0438\u043b\u044c\u043d\u0438\u0439 \u0432\u0456\u0434\u0433\u0443\u043a");  
	        }
	        else
	        {
	    	    LabelErr.setText("Invalid response");  
	        }
	    	editAnswer.grabFocus();    	
	        Answer = "";
        }
	}
	 
	/**
	 * Cancel sets result 2 and leaves Ans as it was.
	 */
	void jButtonCancel_actionPerformed(ActionEvent e)
	{	  
	  resDlg = 2;
      this.dispose();
	}
	
	/**
	 * Clamps the window size to the screen, centres the window and shows it; for example, 285 by
	 * 175 on a 1920 by 1080 screen lands at (817, 452). Once buildLayout has made the dialog
	 * modal, this returns only after the dialog is disposed.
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

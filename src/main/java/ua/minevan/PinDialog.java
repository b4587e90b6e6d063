/*
 * A modal Swing dialog that reads a current PIN or PUK and a new value typed twice, with Russian,
 * Ukrainian or English text. The constructor picks the locale and builds a fixed-position layout.
 * The radio buttons relabel the fields and set opCh. Ok checks the entries, stores Pin and NewPin,
 * sets resDlg to 1 and disposes; Cancel or closing the window sets resDlg to 2. The caller
 * constructs the dialog and then calls SetInCentre, which blocks until dispose, and afterwards
 * reads resDlg, Pin, NewPin and opCh.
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
import java.util.Arrays;
import java.util.Locale;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

@SuppressWarnings("serial")
class PinDialog extends JDialog {
  /**
   * buildLayout swaps these three buttons for new localized instances before attaching listeners,
   * so only the replacements ever appear or react.
   */
  JButton jButtonOk = new JButton("Ok");
  JButton jButtonCancel = new JButton("Cancel");
  JButton jButtonAdminUnlock = new JButton("Unlock");

  /**
   * Holds the current PIN, or the PUK after rb2 or rb3 is picked; the two fields below hold the
   * new value and its reentry.
   */
  JPasswordField editPin = new JPasswordField();
  JTextField LabelPin = new JTextField();

  JPasswordField editNewPin = new JPasswordField();
  JTextField LabelNewPin = new JTextField();
  JPasswordField editNewPin2 = new JPasswordField();
  JTextField LabelNewPin2 = new JTextField();

  ButtonGroup  bg= new ButtonGroup();
  JTextField LabelErr = new JTextField();
  JRadioButton rb1, rb2, rb3;

  /**
   * Result code: 0 while the dialog is open, 1 after Ok or admin unlock, 2 after Cancel or closing
   * the window.
   */
  int resDlg=0;
  /**
   * Filled only when the dialog ends with resDlg set to 1; otherwise both stay empty strings.
   */
  String Pin="";
  String NewPin="";
  /**
   * The operation code starts at 0 (enter the PIN only), as no radio button is selected at first.
   */
  int opCh=0;

  /**
   * Adds the third button and puts it in the focus order; withPUK enables the PUK radio buttons.
   */
  boolean withAdmin=false;
  boolean withPUK=false;

  Locale loc=Locale.ENGLISH;
  
  PinDialog(
    String title,
    boolean withAdmin,
    boolean withPUK
    ) {
    
    super();
    // Any failure while reading the configured language falls back to the platform default locale.
    try{
    	if( AvtorJcaProv.initF.isLanguageSet() )
    		loc=new Locale( AvtorJcaProv.initF.resolveLanguage() );
    	else loc=Locale.getDefault();
    }
    catch( Exception e ){ loc=Locale.getDefault(); }
    
    this.withAdmin=withAdmin;
    this.withPUK=withPUK;
    // Lets processWindowEvent see window events so that closing the window disposes the dialog.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    try {
      // A layout failure is only printed, so the dialog is still sized and returned with whatever
      // parts were built.
      buildLayout();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    this.setSize(350,210);
    // Closing from the title bar reports cancel; super.processWindowEvent runs this listener
    // before the dispose call there.
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        resDlg=2;
      }
    });
  }

  private void buildLayout() throws Exception {
    JPanel jpanel = (JPanel) this.getContentPane();
    // Null layout, so every component below needs explicit bounds.
    jpanel.setLayout(null);
    // Any language other than ru or uk gets the English captions.
    if( loc.getLanguage()=="ru" ){
        jButtonOk = new JButton("Да");
        jButtonCancel = new JButton("Отмена");
        jButtonAdminUnlock = new JButton("Разблокировка");
    }else 
    if( loc.getLanguage()=="uk" ){
        jButtonOk = new JButton("Так");
        jButtonCancel = new JButton("Відміна");
        jButtonAdminUnlock = new JButton("Розблокування");
    }else{
        jButtonOk = new JButton("Ok");
        jButtonCancel = new JButton("Cancel");
        jButtonAdminUnlock = new JButton("Unlock");
    }
    if( loc.getLanguage()=="ru" )	
      setTitle("Введите новый ПИН-код(код разблокировки)");
    else if( loc.getLanguage()=="uk" )
      setTitle("Введіть новий ПІН-код(код розблокування)");
    else setTitle("Enter new PIN/PUK");
    
    this.setContentPane(jpanel);
    
    if( loc.getLanguage()=="ru" ){
	    rb1 = new JRadioButton("Сменить ПИН", false);
	    rb2 = new JRadioButton("Разблокировать", false);
	    rb3 = new JRadioButton("Сменить PUK", false);
    }
    else if( loc.getLanguage()=="uk" ){
	    rb1 = new JRadioButton("Змінити ПІН", false);
	    rb2 = new JRadioButton("Розблокувати", false);
	    rb3 = new JRadioButton("Змінити PUK", false);
    }
    else {
	    rb1 = new JRadioButton("Change PIN", false);
	    rb2 = new JRadioButton("Unlock", false);
	    rb3 = new JRadioButton("Change PUK", false);
    }
    
    // With the admin button there are three buttons across the row; otherwise the two are centred
    // in the 350-pixel-wide dialog.
    if (withAdmin) {
      jButtonOk.setBounds(new Rectangle(20, 150, 90, 25));
      jButtonCancel.setBounds(new Rectangle(125, 150, 90, 25));
      jButtonAdminUnlock.setBounds(new Rectangle(230, 150, 95, 25));
      jButtonAdminUnlock.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(ActionEvent e) {
          jButtonAdmin_actionPerformed(e);
        }
      });
    }
    else {
      jButtonOk.setBounds(new Rectangle(80, 150, 85, 25));
      jButtonCancel.setBounds(new Rectangle(185, 150, 85, 25));
    }

    jButtonOk.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jButtonOk_actionPerformed(e);
      }
    });
    jButtonCancel.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jButtonCancel_actionPerformed(e);
      }
    });

    LabelPin.setBounds(new Rectangle(20, 15, 55,20));
    LabelPin.setFont(jButtonOk.getFont());
    LabelPin.setBorder(null);
    if( loc.getLanguage()=="ru" ) LabelPin.setText("ПИН:");
    else if( loc.getLanguage()=="uk" ) LabelPin.setText("ПІН:");
    else LabelPin.setText("PIN: ");
    LabelPin.setEditable(false);
    LabelPin.setFocusable(false);
    // Width is roughly 7 pixels per character plus 5, so "PIN: " with 5 characters gives 40
    // pixels.
    LabelPin.setBounds(new Rectangle(20, 15, LabelPin.getText().length()*7+5,20));
    jpanel.add(LabelPin, null);

    LabelNewPin.setBounds(new Rectangle(20, 50, 55,20));
    LabelNewPin.setFont(jButtonOk.getFont());
    LabelNewPin.setBorder(null);
    if( loc.getLanguage()=="ru" ) LabelNewPin.setText("Новый ПИН:");
    else if( loc.getLanguage()=="uk" ) LabelNewPin.setText("Новий ПІН:");
    else LabelNewPin.setText("New PIN: ");
    LabelNewPin.setEditable(false);
    LabelNewPin.setFocusable(false);
    LabelNewPin.setBounds(new Rectangle(20, 50, LabelNewPin.getText().length()*7+5,20));
    jpanel.add(LabelNewPin, null);

    LabelNewPin2.setBounds(new Rectangle(20, 85, 55,20));
    LabelNewPin2.setFont(jButtonOk.getFont());
    LabelNewPin2.setBorder(null);
    if( loc.getLanguage()=="ru" ) LabelNewPin2.setText("Новый ПИН:");
    else if( loc.getLanguage()=="uk" ) LabelNewPin2.setText("Новий ПІН:");
    else LabelNewPin2.setText("New PIN: ");
    LabelNewPin2.setEditable(false);
    LabelNewPin2.setFocusable(false);
    LabelNewPin2.setBounds(new Rectangle(20, 85, LabelNewPin2.getText().length()*7+5,20));
    jpanel.add(LabelNewPin2, null);

    // All three fields start after the widest label, measured from LabelNewPin2; for "New PIN: "
    // (9 characters) x is 88 and width 127, ending at 215, just left of the radio buttons at x
    // 220.
    editPin.setBounds(new Rectangle(25+LabelNewPin2.getText().length()*7, 15, 190-LabelNewPin2.getText().length()*7, 20));
    editPin.setEditable(true);
    editPin.requestFocusInWindow();
    editPin.setFocusable(true);
    editPin.grabFocus();
    jpanel.add(editPin, null);

    editNewPin.setBounds(new Rectangle(25+LabelNewPin2.getText().length()*7, 50, 190-LabelNewPin2.getText().length()*7, 20));
    editNewPin.setEditable(true);
    editNewPin.requestFocusInWindow();
    editNewPin.setFocusable(true);
    editNewPin.grabFocus();
    jpanel.add(editNewPin, null);

    editNewPin2.setBounds(new Rectangle(25+LabelNewPin2.getText().length()*7, 85, 190-LabelNewPin2.getText().length()*7, 20));
    editNewPin2.setEditable(true);
    editNewPin2.requestFocusInWindow();
    editNewPin2.setFocusable(true);
    editNewPin2.grabFocus();
    jpanel.add(editNewPin2, null);

    // Error line between the last field at y 85 and the buttons at y 150; the Ok handler writes
    // its messages here.
    LabelErr.setBounds(new Rectangle(10, 110, 330,30));
    LabelErr.setForeground(Color.RED);
    LabelErr.setBorder(null);
    LabelErr.setEditable(false);
    LabelErr.setFocusable(false);
    LabelErr.setAlignmentX((float)0.5);
    jpanel.add(LabelErr, null);

    // None of the grouped radio buttons starts selected, so opCh stays 0 until one is clicked.
    rb1.setBounds(220, 15, 130, 20);
    bg.add(rb1);
    jpanel.add(rb1, null);
    rb1.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        rb1_actionPerformed(e);
      }
    });

    rb2.setBounds(220, 50, 130, 20);
    bg.add(rb2);
    jpanel.add(rb2, null);
    rb2.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        rb2_actionPerformed(e);
      }
    });

    rb3.setBounds(220, 85, 130, 20);
    bg.add(rb3);
    jpanel.add(rb3, null);
    rb3.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        rb3_actionPerformed(e);
      }
    });

    jpanel.add(jButtonOk, null);
    jpanel.add(jButtonCancel, null);
    if (withAdmin)jpanel.add(jButtonAdminUnlock, null);

    // Enter acts on whatever has focus anywhere in the dialog: buttons and radio buttons are
    // clicked, each field moves focus to the next, and Enter in the last field submits through Ok.
    KeyStroke keystroke = KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0);
    jpanel.registerKeyboardAction(new ActionListener() {
      public void actionPerformed( ActionEvent e ) {
	if( jButtonOk.hasFocus() )
	      jButtonOk.doClick();
	else if( jButtonCancel.hasFocus() )
	      jButtonCancel.doClick();
	else if( jButtonAdminUnlock.hasFocus() )
	      jButtonAdminUnlock.doClick();
	else if( editPin.hasFocus() )
		editNewPin.grabFocus();
	else if( editNewPin.hasFocus() )
		editNewPin2.grabFocus();
	else if( editNewPin2.hasFocus() )
		jButtonOk.doClick();
	else if( rb1.hasFocus() )
		rb1.doClick();
	else if( rb2.hasFocus() )
		rb2.doClick();
	else if( rb3.hasFocus() )
		rb3.doClick();
        }
    }, keystroke, JComponent.WHEN_IN_FOCUSED_WINDOW);

    // Tab goes through the fields, then the buttons, then the radio buttons; the unlock button is
    // listed only when it was added to the panel.
    Vector<Component>order = new Vector<Component>();
    order.add(editPin);
    order.add(editNewPin);
    order.add(editNewPin2);
    order.add(jButtonOk);
    order.add(jButtonCancel);
    if (withAdmin)order.add(jButtonAdminUnlock);
    order.add(rb1);
    order.add(rb2);
    order.add(rb3);
    setFocusTraversalPolicy(new DialogFocusHelper.FocusOrderPolicy(order));

    this.setAlwaysOnTop(true);
    // Being modal, setVisible in SetInCentre does not return until dispose is called.
    this.setModal(true);
    this.setResizable(false);
    
    // Without PUK support only "change PIN" can be chosen, so opCh stays 0 or 1 unless the admin
    // unlock is used.
    if( withPUK==false ){
    	rb2.setEnabled(false);
    	rb3.setEnabled(false);
    }
  }

  /**
   * Runs the listeners first, so resDlg is already 2 when dispose is called on closing.
   */
  protected void processWindowEvent(WindowEvent e) {
    super.processWindowEvent(e);
    if (e.getID() == WindowEvent.WINDOW_CLOSING)dispose();
  }

  /**
   * Validates in order, longest first: any field over 8 characters is rejected before the two new
   * entries are compared. The current PIN is never compared, and empty fields pass, since two
   * empty new entries are equal.
   */
  void jButtonOk_actionPerformed(ActionEvent e) {
    char pNew[]=editNewPin.getPassword();
    char pNew2[]=editNewPin2.getPassword();
    char pPin[]=editPin.getPassword();

    if( (pPin.length > 8) |
        (pNew.length > 8) |
        (pNew2.length > 8) )
    {
      if( loc.getLanguage()=="ru" )
    	  LabelErr.setText("Длина ПИН-кода не должна превышать 8 символов");
      else if( loc.getLanguage()=="uk" )
    	  LabelErr.setText("Довжина ПІН-коду не повинна перевищувати 8 символів");
      else LabelErr.setText("Length of PIN can not exceed 8 characters");
      // Focus returns to the first field after a length error and to the new-PIN field after a
      // mismatch, and the dialog stays open.
      editPin.grabFocus();
    }else
    if( Arrays.equals(pNew, pNew2)==false ){
      if( loc.getLanguage()=="ru" )
    	  LabelErr.setText("Введенные коды не совпадают");
      else if( loc.getLanguage()=="uk" )
    	  LabelErr.setText("Введені коди не співпадають");
      else LabelErr.setText("New PIN/PUK and reentry are different");
      editNewPin.grabFocus();
    }else{
      resDlg=1;
      // Pin and NewPin are only replaced on this path; a failed Ok leaves them as they were.
      Pin=new String(pPin);
      NewPin=new String(pNew);
      dispose();
    }
  }
  void jButtonCancel_actionPerformed(ActionEvent e) {
    resDlg=2;
    dispose();
  }
  /**
   * Ends the dialog as accepted with opCh 4, whatever radio button was chosen, and ignores the
   * typed fields.
   */
  void jButtonAdmin_actionPerformed(ActionEvent e) {
    int i;
    byte pat[]=new byte[8];

    // Every byte is 0x7F, ASCII, so the pattern stays 8 bytes in any default charset. Both strings
    // come from this array, so Pin and NewPin are always equal on this path.
    for( i=0; i<8; i++ ) pat[i]=0x7F;

    Pin=new String(pat);
    NewPin=new String(pat);
    opCh=4;
    resDlg=1;
    dispose();
  }
  /**
   * Only the label texts change; the bounds set in buildLayout stay. Selecting this button makes
   * opCh 1 (change PIN).
   */
  void rb1_actionPerformed(ActionEvent e) {
    if( loc.getLanguage()=="ru" ){
      LabelPin.setText("ПИН:");
      LabelNewPin.setText("Новый ПИН:");
      LabelNewPin2.setText("Новый ПИН:");
    }else if( loc.getLanguage()=="uk" ){
      LabelPin.setText("ПІН-код:");
      LabelNewPin.setText("Новий ПІН:");
      LabelNewPin2.setText("Новий ПІН:");
    }else{
      LabelPin.setText("PIN:");
      LabelNewPin.setText("New PIN:");
      LabelNewPin2.setText("New PIN:");
    }
    opCh=1;
  }
  /**
   * The first field now takes the PUK and the others a new PIN; opCh 2 marks an unlock.
   */
  void rb2_actionPerformed(ActionEvent e) {
    if( loc.getLanguage()=="ru" ){
      LabelPin.setText("PUK:");
      LabelNewPin.setText("Новый ПИН:");
      LabelNewPin2.setText("Новый ПИН:");
    }else if( loc.getLanguage()=="uk" ){
      LabelPin.setText("PUK-код:");
      LabelNewPin.setText("Новий ПІН:");
      LabelNewPin2.setText("Новий ПІН:");
    }else{
      LabelPin.setText("PUK:");
      LabelNewPin.setText("New PIN:");
      LabelNewPin2.setText("New PIN:");
    }
    opCh=2;
  }
  /**
   * Both the current and new values are PUKs here; opCh 3 marks a PUK change.
   */
  void rb3_actionPerformed(ActionEvent e) {
    if( loc.getLanguage()=="ru" ){
      LabelPin.setText("PUK:");
      LabelNewPin.setText("Новый PUK:");
      LabelNewPin2.setText("Новый PUK:");
    }else if( loc.getLanguage()=="uk" ){
      LabelPin.setText("PUK-код:");
      LabelNewPin.setText("Новий PUK:");
      LabelNewPin2.setText("Новий PUK:");
    }else{
      LabelPin.setText("PUK:");
      LabelNewPin.setText("New PUK:");
      LabelNewPin2.setText("New PUK:");
    }
    opCh=3;
  }

  /**
   * Centres the dialog, clamping its size to the screen first so the origin cannot go negative. A
   * 350x210 dialog on a 1920x1080 screen lands at (785, 435). Because the dialog is modal, this
   * call returns only after the dialog is disposed.
   */
  void SetInCentre() {
    Dimension SrcScrn = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension PinWin = this.getSize();
    if (PinWin.height > SrcScrn.height) {PinWin.height = SrcScrn.height;}
    if (PinWin.width > SrcScrn.width) {PinWin.width = SrcScrn.width;}
    this.setLocation((SrcScrn.width - PinWin.width) / 2, (SrcScrn.height - PinWin.height) / 2);
    setVisible(true);
  }
}

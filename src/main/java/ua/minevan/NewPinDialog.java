package ua.minevan;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Asks for a new PIN, typed twice, of at most 8 characters.
 */
@SuppressWarnings("serial")
class NewPinDialog extends JDialog {
  JButton jButtonOk;
  JButton jButtonCancel;
  JPasswordField editNewPin = new JPasswordField();
  JPasswordField editNewPin2 = new JPasswordField();
  JTextField LabelErr = new JTextField();

  /**
   * 0 means no answer yet, 1 means accepted and 2 means cancelled or closed.
   */
  int resDlg=0;
  String NewPin="";

  Locale loc=Locale.ENGLISH;

  NewPinDialog(String title) {
    super();
    try{
      if( AvtorJcaProv.initF.isLanguageSet() )
        loc=new Locale( AvtorJcaProv.initF.resolveLanguage() );
      else loc=Locale.getDefault();
    }
    catch( Exception e ){ loc=Locale.getDefault(); }
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    setTitle(title);
    JPanel jpanel = (JPanel) this.getContentPane();
    jpanel.setLayout(null);
    String lbl;
    if( loc.getLanguage()=="ru" ){
      jButtonOk = new JButton("Да");
      jButtonCancel = new JButton("Отмена");
      lbl = "Новый ПИН:";
    }else if( loc.getLanguage()=="uk" ){
      jButtonOk = new JButton("Так");
      jButtonCancel = new JButton("Відміна");
      lbl = "Новий ПІН:";
    }else{
      jButtonOk = new JButton("Ok");
      jButtonCancel = new JButton("Cancel");
      lbl = "New PIN: ";
    }
    for (int i=0; i<2; i++) {
      JTextField label = new JTextField(lbl);
      label.setFont(jButtonOk.getFont());
      label.setBorder(null);
      label.setEditable(false);
      label.setFocusable(false);
      label.setBounds(new Rectangle(20, 15+35*i, lbl.length()*7+5, 20));
      jpanel.add(label, null);
    }
    editNewPin.setBounds(new Rectangle(25+lbl.length()*7, 15, 280-lbl.length()*7, 20));
    jpanel.add(editNewPin, null);
    editNewPin2.setBounds(new Rectangle(25+lbl.length()*7, 50, 280-lbl.length()*7, 20));
    jpanel.add(editNewPin2, null);
    LabelErr.setBounds(new Rectangle(10, 75, 330, 30));
    LabelErr.setForeground(Color.RED);
    LabelErr.setBorder(null);
    LabelErr.setEditable(false);
    LabelErr.setFocusable(false);
    jpanel.add(LabelErr, null);
    jButtonOk.setBounds(new Rectangle(80, 110, 85, 25));
    jButtonCancel.setBounds(new Rectangle(185, 110, 85, 25));
    jButtonOk.addActionListener(e -> jButtonOk_actionPerformed(e));
    jButtonCancel.addActionListener(e -> { resDlg=2; dispose(); });
    jpanel.add(jButtonOk, null);
    jpanel.add(jButtonCancel, null);
    getRootPane().setDefaultButton(jButtonOk);

    Vector<Component> order = new Vector<Component>();
    order.add(editNewPin);
    order.add(editNewPin2);
    order.add(jButtonOk);
    order.add(jButtonCancel);
    setFocusTraversalPolicy(new DialogFocusHelper.FocusOrderPolicy(order));
    this.setAlwaysOnTop(true);
    this.setModal(true);
    this.setResizable(false);
    this.setSize(350,175);
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        resDlg=2;
      }
    });
  }

  protected void processWindowEvent(WindowEvent e) {
    super.processWindowEvent(e);
    if (e.getID() == WindowEvent.WINDOW_CLOSING)dispose();
  }

  void jButtonOk_actionPerformed(ActionEvent e) {
    char pNew[]=editNewPin.getPassword();
    char pNew2[]=editNewPin2.getPassword();
    if( pNew.length > 8 ){
      if( loc.getLanguage()=="ru" )
        LabelErr.setText("Длина ПИН-кода не должна превышать 8 символов");
      else if( loc.getLanguage()=="uk" )
        LabelErr.setText("Довжина ПІН-коду не повинна перевищувати 8 символів");
      else LabelErr.setText("Length of PIN can not exceed 8 characters");
      editNewPin.grabFocus();
    }else if( Arrays.equals(pNew, pNew2)==false ){
      if( loc.getLanguage()=="ru" )
        LabelErr.setText("Введенные коды не совпадают");
      else if( loc.getLanguage()=="uk" )
        LabelErr.setText("Введені коди не співпадають");
      else LabelErr.setText("New PIN and reentry are different");
      editNewPin.grabFocus();
    }else{
      resDlg=1;
      NewPin=new String(pNew);
      dispose();
    }
  }

  /**
   * Centres the dialog and shows it; the call blocks until the dialog is closed.
   */
  void SetInCentre() {
    Dimension scr = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension win = this.getSize();
    this.setLocation(Math.max(0, (scr.width - win.width) / 2), Math.max(0, (scr.height - win.height) / 2));
    setVisible(true);
  }
}

package ua.minevan;

import java.awt.Component;
import java.util.Vector;

/**
 * Asks for a new PIN, typed twice, of at most 8 characters: PinDialog with only its new PIN
 * fields shown, so its checks and texts apply. NewPin holds the result when resDlg is 1.
 */
@SuppressWarnings("serial")
class NewPinDialog extends PinDialog {

  NewPinDialog(String title) {
    super(title, false, false);
    LabelPin.setVisible(false);
    editPin.setVisible(false);
    rb1.setVisible(false);
    rb2.setVisible(false);
    rb3.setVisible(false);
    Vector<Component> order = new Vector<Component>();
    order.add(editNewPin);
    order.add(editNewPin2);
    order.add(jButtonOk);
    order.add(jButtonCancel);
    setFocusTraversalPolicy(new DialogFocusHelper.FocusOrderPolicy(order));
  }
}

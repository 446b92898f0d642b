/*
 * Shows text in non-modal AWT dialogs that all belong to one lazily created Frame, which is never
 * shown. createInfos builds and shows a dialog with a bold title label, a monospaced text area and
 * a Close button. Each dialog listens to its own button: Close disposes the dialog, then disposes
 * the shared frame once no dialog it owns is still displayable.
 */
import java.awt.Button;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class InfoDialog extends Dialog implements ActionListener {

  /**
   * Owner shared by every dialog; it is null until the first createInfos call.
   */
  protected static Frame frame;
  Button closeButton;

  public static void createInfos(String title,
                                 boolean editable,
                                 String text) {
    if (frame == null)
      frame = new Frame("Chemis3D");
    Dialog infoDialog = new InfoDialog(frame, title, editable, text);
    infoDialog.setVisible(true);
  }

  public void actionPerformed(ActionEvent e) {
    if (e.getSource() == closeButton) {
      // Closing the last open dialog also disposes the shared frame, which stays referenced and is
      // reused by later dialogs; disposing it earlier would close the other dialogs it owns.
      dispose();
      if (frame != null) {
        Window[] owned = frame.getOwnedWindows();
        int open = 0;
        // This dialog was disposed just above, so it no longer counts as displayable.
        for (int i = 0; i < owned.length; i++)
          if (owned[i].isDisplayable())
            open++;
        if (open == 0) {
          frame.setVisible(false);
          frame.dispose();
        }
      }
    }
  }

  public InfoDialog(Frame f, String title, boolean editable, String text) {
    // Non-modal, so setVisible in createInfos returns at once.
    super(f, false);
    setTitle("Chemis3D");
    Panel p = new Panel();
    p.setFont(new Font("SansSerif", Font.BOLD, 16));
    p.setLayout(new FlowLayout(FlowLayout.CENTER));
    p.add(new Label(title));
    add("North", p);
    Container textPanel = new Panel();
    textPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
    // Editable text gets a larger area: 40 rows by 80 columns instead of 20 by 60.
    TextArea t = new TextArea(editable ? 40 : 20, editable ? 80 : 60);
    t.setFont(new Font("Courier", Font.PLAIN, 12));
    t.setEditable(editable);
    t.setText(text);
    textPanel.add("Center", t);
    add("Center", textPanel);
    Container buttonPanel = new Panel();
    buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
    closeButton = new Button("Close");
    closeButton.addActionListener(this);
    buttonPanel.add("South", closeButton);
    add("South", buttonPanel);
    pack();
  }
}

/*
 * Wraps a 300x100 dialog holding a single label. Starting the thread shows the dialog, setLabel
 * and getLabel change and read the text while it shows, and disposeDialog closes it.
 */
package utils.update;

import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JLabel;

/*升级时显示的等待窗口*/
public class waitingUpdateDialog extends Thread {
	private JDialog dialog;
	private JLabel label;

	public waitingUpdateDialog(Frame owner,String labelText,String title){
		dialog=new JDialog(owner,title);
		label=new JLabel(labelText);
		dialog.add(label);
		dialog.setSize(300,100);
		dialog.setLocationRelativeTo(owner);
	}

	public void run(){
		dialog.setVisible(true);
	}

	public void setLabel(String text){
		label.setText(text);
	}

	public String getLabel(){
		return label.getText();
	}

	public void disposeDialog(){
		dialog.dispose();
	}
}

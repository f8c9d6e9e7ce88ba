package art.library.gui.flat;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Message dialogs of the flat look.
 */
public class FlatDialog 
{
	/**
	 * Shows a message with a title. The type is a JOptionPane message type (0 error, 1 information,
	 * 2 warning, 3 question, -1 plain). A modal dialog returns once it is closed; otherwise it returns
	 * at once. Where there is no display the title and message go to standard error.
	 */
	public static void showDialog(Component parent, String title, String message, boolean modal, byte type) 
	{
		if (GraphicsEnvironment.isHeadless()) 
		{
			System.err.println(title + ": " + message);
			return;
		}
		
		try 
		{
			JTextArea text = new JTextArea(message);
			text.setEditable(false);
			JScrollPane scroll = new JScrollPane(text);
			scroll.setPreferredSize(new Dimension(Math.min(800, text.getPreferredSize().width + 30), Math.min(400, text.getPreferredSize().height + 30)));
			
			JOptionPane pane = new JOptionPane(scroll, type);
			JDialog dialog = pane.createDialog(parent, title);
			dialog.setModal(modal);
			dialog.setVisible(true);
			if (modal) dialog.dispose();
		} 
		catch (Exception exception) 
		{
			// No usable display after all
			System.err.println(title + ": " + message);
		}
	}
}

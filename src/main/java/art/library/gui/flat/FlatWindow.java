/*
 * Builds the frame once with a single inner BorderLayout panel at the centre of its content pane.
 * setContent swaps only what that inner panel holds, so callers change screens without rebuilding
 * the frame.
 */
package art.library.gui.flat;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Window of the flat look; its content is held in the centre of jPanelContent.
 */
public class FlatWindow extends JFrame 
{
	private static final long serialVersionUID = 1L;

	// ***************************************************************************************************
	// *** ATTRIBUTES ***********************************************************************************
	// ***************************************************************************************************

	private JPanel jPanelContent = new JPanel(new BorderLayout());
	
	
	// ***************************************************************************************************
	// *** CONSTRUCTORS **********************************************************************************
	// ***************************************************************************************************

	public FlatWindow() 
	{
		super();
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(jPanelContent, BorderLayout.CENTER);
	}
	
	
	// ***************************************************************************************************
	// *** METHODS **************************************************************************************
	// ***************************************************************************************************

	/**
	 * Replaces the content shown in the window.
	 */
	public void setContent(JPanel panel) 
	{
		// Without removeAll, the previous panel would remain a child of jPanelContent even though
		// the centre slot points at the new one.
		jPanelContent.removeAll();
		jPanelContent.add(panel, BorderLayout.CENTER);
		// The container may already be on screen, so its layout is redone and it is repainted to
		// show the new panel at once.
		jPanelContent.revalidate();
		jPanelContent.repaint();
	}
}

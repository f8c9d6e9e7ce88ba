package art.library.gui.flat;

import javax.swing.JPanel;

/**
 * Plain panel of the flat look.
 */
public class FlatPanel extends JPanel 
{
	private static final long serialVersionUID = 1L;

	
	public FlatPanel() 
	{
		super();
	}
}

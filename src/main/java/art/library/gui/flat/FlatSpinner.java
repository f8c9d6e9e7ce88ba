/*
 * Shows a busy indicator that a Swing timer turns by 30 degrees every 50 ms, so one full turn
 * takes 600 ms. startSpinning starts the timer, and dispose stops it and detaches the component.
 * Painting draws a 270-degree arc centred in the smaller side, in the foreground colour.
 */
package art.library.gui.flat;

import java.awt.BasicStroke;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.Timer;

/**
 * Busy indicator: an arc that turns while content is being loaded.
 */
public class FlatSpinner extends JComponent 
{
	private static final long serialVersionUID = 1L;

	// ***************************************************************************************************
	// *** ATTRIBUTES ***********************************************************************************
	// ***************************************************************************************************

	private int angle = 0;
	/**
	 * The modulo keeps angle within 0 to 330. Swing timers fire on the event dispatch thread, so
	 * the painting reads angle on that same thread.
	 */
	private Timer timer = new Timer(50, e -> { angle = (angle + 30) % 360; repaint(); });
	
	
	// ***************************************************************************************************
	// *** METHODS **************************************************************************************
	// ***************************************************************************************************

	public void startSpinning() 
	{
		timer.start();
	}
	
	
	/**
	 * Stops turning and removes the spinner from its parent.
	 */
	public void dispose() 
	{
		// Stopping first matters: a running timer keeps repainting the spinner even after it
		// leaves its parent.
		timer.stop();
		Container parent = getParent();
		if (parent != null) 
		{
			parent.remove(this);
			parent.revalidate();
			parent.repaint();
		}
	}
	
	
	@Override
	protected void paintComponent(Graphics g) 
	{
		super.paintComponent(g);
		// A copy keeps the antialiasing hint and stroke from leaking into later painting on g; it
		// is released at the end.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// For a 48x40 component, size is 32, the stroke is 32/12 ≈ 2.67 and the arc's box starts
		// at (8, 4).
		int size = Math.min(getWidth(), getHeight()) - 8;
		if (size > 0) 
		{
			g2.setStroke(new BasicStroke(Math.max(2, size / 12f)));
			g2.setColor(getForeground());
			// Java arcs grow counterclockwise, so the negative start angle makes the arc turn
			// clockwise as angle increases.
			g2.drawArc((getWidth() - size) / 2, (getHeight() - size) / 2, size, size, -angle, 270);
		}
		g2.dispose();
	}
}

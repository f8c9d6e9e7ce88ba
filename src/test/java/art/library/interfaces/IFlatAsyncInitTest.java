/*
 * Checks, on a real display, that IFlatAsyncInit builds a window's or a panel's content both at
 * once and in the background. Two nested subclasses supply that content through getPanelContent
 * from a field the test sets; the panel subclass also records whether finishedLoading runs on the
 * event dispatch thread and pauses before handing its content over. Each test shows the window on
 * the event thread with invokeAndWait, starts a build, waits on the returned future with a
 * timeout, validates, checks what is showing, and disposes the window in a finally block.
 */
package art.library.interfaces;

import art.library.gui.flat.FlatPanel;
import art.library.gui.flat.FlatSpinner;
import art.library.gui.flat.FlatWindow;
import org.junit.jupiter.api.Test;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * Needs a display (e.g. xvfb-run); skipped where there is none.
 */
public class IFlatAsyncInitTest {

    public static class Window extends FlatWindow implements IFlatAsyncInit {
        Component content;

        public Component getPanelContent() {
            return content;
        }
    }

    public static class Panel extends FlatPanel implements IFlatAsyncInit {
        Component content;
        /**
         * Set by finishedLoading, read by the test after the future completes.
         */
        boolean loadedOnEventThread;

        public void finishedLoading(Component child) {
            loadedOnEventThread = SwingUtilities.isEventDispatchThread();
            IFlatAsyncInit.super.finishedLoading(child);
        }

        /**
         * The 300 ms pause keeps the build running long enough for the test to see the spinner
         * first.
         */
        public Component getPanelContent() {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
            }
            return content;
        }
    }

    @Test
    public void aWindowShowsTheContentBuiltSynchronouslyAndAsynchronously() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        Window window = new Window();
        try {
            JPanel content = new JPanel();
            window.content = content;
            // Swing work runs on the event thread; invokeAndWait blocks, so the assertions below
            // see a visible, built window.
            SwingUtilities.invokeAndWait(() -> {
                window.setSize(300, 200);
                window.setVisible(true);
                window.buildContent();
            });
            // isShowing is true only once the component sits in a visible hierarchy, so the window
            // must be shown first.
            assertTrue(content.isShowing());

            // A component that is not a panel is wrapped in one
            JLabel label = new JLabel("Loaded");
            window.content = label;
            // The timeout makes a stuck build fail the test instead of hanging it.
            window.buildContentAsync().get(10, TimeUnit.SECONDS);
            SwingUtilities.invokeAndWait(() -> window.validate());
            assertTrue(label.isShowing());
            assertFalse(content.isShowing());
            // The container keeps only the wrapper panel, so the first content was replaced rather
            // than added to.
            assertEquals(1, window.getContainerPanel(window).getComponentCount());
        } finally {
            SwingUtilities.invokeAndWait(window::dispose);
        }
    }

    @Test
    public void aPanelShowsASpinnerUntilItsContentIsBuilt() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        FlatWindow window = new FlatWindow();
        Panel panel = new Panel();
        try {
            JLabel label = new JLabel("Loaded");
            panel.content = label;
            SwingUtilities.invokeAndWait(() -> {
                window.setContent(panel);
                window.setSize(300, 200);
                window.setVisible(true);
            });
            var future = panel.buildContentAsync();
            // Checked right after buildContentAsync returns, while getPanelContent is still
            // sleeping.
            assertTrue(panel.getComponent(0) instanceof FlatSpinner);
            future.get(10, TimeUnit.SECONDS);
            assertTrue(panel.loadedOnEventThread);
            SwingUtilities.invokeAndWait(() -> window.validate());
            assertEquals(1, panel.getComponentCount());
            assertTrue(label.isShowing());
            // After validate the label fills the whole panel.
            assertEquals(panel.getSize(), label.getSize());
        } finally {
            SwingUtilities.invokeAndWait(window::dispose);
        }
    }
}

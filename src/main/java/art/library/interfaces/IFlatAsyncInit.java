/*
 * Replaces a Swing container's content with the component returned by getPanelContent, either
 * synchronously or in the background behind a spinner. Implementers must also be Containers. A
 * FlatWindow gets its content swapped in the BorderLayout CENTER slot of the panel held in its
 * private jPanelContent field, which is read by reflection. Any other container has all its
 * children replaced. Both build paths end in finishedLoading, which installs the produced
 * component; failures in the window path are swallowed, leaving whatever content was last
 * installed.
 */
package art.library.interfaces;

import art.library.gui.flat.FlatPanel;
import art.library.gui.flat.FlatSpinner;
import art.library.gui.flat.FlatWindow;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.lang.reflect.Field;
import java.util.concurrent.CompletableFuture;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public interface IFlatAsyncInit {

    /**
     * Builds the content to show; buildContentAsync calls it off the event dispatch thread,
     * buildContent on the caller's thread.
     */
    Component getPanelContent();

    /**
     * The returned future completes after the content is installed and the spinner disposed;
     * finishedLoading and the disposal run on the event dispatch thread.
     */
    default CompletableFuture buildContentAsync() {
        // A default method cannot require a superclass, so the Container requirement is checked at
        // runtime.
        if (!(this instanceof Container)) {
            throw new Error("IAsyncInit interface error, class doesn't inherit from container");
        }
        Container container = Container.class.cast(this);
        FlatSpinner spinner = new FlatSpinner();
        // Default GridBagConstraints with a single child center the 96x96 spinner in the available
        // space.
        spinner.setPreferredSize(new Dimension(96, 96));
        spinner.startSpinning();
        if (container instanceof FlatWindow) {
            try {
                // Only the CENTER component is replaced, so other regions of the window's content
                // panel keep their components.
                removeContentFromWindowComponent();
                FlatPanel panel = new FlatPanel();
                panel.setLayout(new GridBagLayout());
                panel.add(spinner, new GridBagConstraints());
                setContentToWindowComponent(panel);
            } catch (Exception ex) {
            }
        } else if (container instanceof Container) {
            // GridBagLayout is set here to center the spinner; finishedLoading later switches the
            // layout to BorderLayout.
            container.removeAll();
            container.setLayout(new GridBagLayout());
            container.add(spinner, new GridBagConstraints());
        }
        container.repaint();
        // getPanelContent runs on the common fork-join pool; if it throws, finishedLoading is
        // skipped but the spinner is still disposed.
        return CompletableFuture.supplyAsync(this::getPanelContent)
                .thenAcceptAsync(this::finishedLoading, SwingUtilities::invokeLater)
                .whenCompleteAsync((result, ex) -> spinner.dispose(), SwingUtilities::invokeLater);
    }

    /**
     * Same clearing as buildContentAsync but without a spinner, so the caller blocks until
     * getPanelContent returns.
     */
    default void buildContent() {
        if (!(this instanceof Container)) {
            throw new Error("IAsyncInit interface error, class doesn't inherit from container");
        }
        Container container = Container.class.cast(this);
        if (container instanceof FlatWindow) {
            try {
                removeContentFromWindowComponent();
            } catch (Exception ex) {
            }
        } else if (container instanceof Container) {
            container.removeAll();
            container.setLayout(new GridBagLayout());
        }
        container.repaint();
        Component panel = getPanelContent();
        finishedLoading(panel);
    }

    default void removeContentFromWindowComponent() {
        if (this instanceof FlatWindow) {
            try {
                Container contentContainer = getContainerPanel(FlatWindow.class.cast(this));
                // A layout other than BorderLayout throws ClassCastException here, which is
                // caught, so nothing is removed.
                BorderLayout layout = (BorderLayout) contentContainer.getLayout();
                contentContainer.remove(layout.getLayoutComponent(BorderLayout.CENTER));
                contentContainer.revalidate();
                contentContainer.repaint();
            } catch (Exception ex) {
            }
        }
    }

    default void setContentToWindowComponent(JPanel panel) {
        if (this instanceof FlatWindow) {
            try {
                Container contentContainer = getContainerPanel(FlatWindow.class.cast(this));
                contentContainer.add(panel, BorderLayout.CENTER);
                contentContainer.revalidate();
                contentContainer.repaint();
            } catch (Exception ex) {
            }
        }
    }
    
    default Container getContainerPanel(FlatWindow window) throws Exception {
        // Throws NoSuchFieldException if FlatWindow has no such field; both callers catch it and
        // do nothing.
        Field contentField = FlatWindow.class.getDeclaredField("jPanelContent");
        contentField.setAccessible(true);
        Container contentContainer = (Container) contentField.get(window);
        return contentContainer;
    }

    /**
     * In the async path this runs on the event dispatch thread after getPanelContent succeeds.
     */
    default void finishedLoading(Component child) {
        Container container = Container.class.cast(this);
        if (container instanceof FlatWindow) {
            // Clears the spinner panel that buildContentAsync placed in CENTER before the real
            // content goes in.
            removeContentFromWindowComponent();
            FlatWindow window = FlatWindow.class.cast(container);
            
            if(child instanceof JPanel){
                // A JPanel result is handed to the window's own setContent rather than the
                // reflective CENTER slot.
                window.setContent((JPanel) child);
            } else {
                try {
                    // Other components are wrapped in a BorderLayout panel because
                    // setContentToWindowComponent takes only a JPanel.
                    FlatPanel panel = new FlatPanel();
                    panel.setLayout(new BorderLayout());
                    panel.add(child, BorderLayout.CENTER);
                    setContentToWindowComponent(panel);
                } catch (Exception ex) {
                }
            }
        } else {
            // removeAll also drops the spinner added by buildContentAsync.
            container.removeAll();
            container.setLayout(new BorderLayout());
            container.add(child, BorderLayout.CENTER);
            child.repaint();
            container.revalidate();
            container.repaint();
        }
        container.repaint();
    }
}

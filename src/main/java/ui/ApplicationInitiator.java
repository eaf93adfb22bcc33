package ui;

import javax.swing.JMenuItem;

/**
 * A menu item that opens an application, creating it the first time.
 */
public abstract class ApplicationInitiator extends JMenuItem {
    private Application application;

    protected ApplicationInitiator(String name) {
        super(name);
        // The application is created on the first click only; every later click enables that same
        // instance again.
        addActionListener(e -> {
            if (application == null) {
                application = initiate();
            }
            application.enable();
        });
    }

    protected abstract Application initiate();
}

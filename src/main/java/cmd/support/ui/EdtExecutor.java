package cmd.support.ui;

import java.util.concurrent.Executor;

import javax.swing.SwingUtilities;

/**
 * Routes async completion callbacks back onto the Swing Event
 * Dispatch Thread, so UI code touching Swing components never runs on
 * the background thread that produced the result. Null commands are
 * ignored.
 */
public final class EdtExecutor implements Executor {

    public static final EdtExecutor INSTANCE = new EdtExecutor();

    private EdtExecutor() {}

    @Override
    public void execute(Runnable command) {
        // A null command is dropped instead of being passed to invokeLater.
        if (command != null) {
            SwingUtilities.invokeLater(command);
        }
    }
}

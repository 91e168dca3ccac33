package org.wellarel.pd4ml.tester;

import java.io.PrintStream;

/**
 * The console of the tester: everything printed to System.out and System.err, by the tester, the
 * library and the external tools it runs, is shown here as well.
 */
public class SystemConsoleView extends ConsoleView {

    /**
     * The streams of the process, kept so that a reopened console wraps them and not the tee of
     * the closed one.
     */
    private static final PrintStream out = System.out;
    private static final PrintStream err = System.err;

    public void redirectStream() {
        // Each call wraps the streams of the process, not the current System streams, so calling
        // it again does not stack tees.
        System.setOut(new TeeStream(out));
        System.setErr(new TeeStream(err));
    }
}

import org.eclipse.core.runtime.adaptor.EclipseStarter;

/**
 * Starts the Equinox framework with the application of config.ini and ends the JVM with the
 * application's exit code once it returns (Quit of the licence dialog, or the workbench closed).
 * The framework's own main, java -jar org.eclipse.osgi-3.23.100.jar, always sets
 * osgi.noShutdown=true and so keeps the framework and the JVM running after the application.
 *
 *   java -cp org.eclipse.osgi-3.23.100.jar Launch.java -configuration DIR -data DIR -consoleLog -nosplash
 */
public class Launch {

    /**
     * The arguments go to the framework unchanged.
     */
    public static void main(String[] args) throws Exception {
        Object result = EclipseStarter.run(args, null);
        // The exit code is the application's Integer result. Any other result, null included,
        // exits with 0.
        System.exit(result instanceof Integer ? ((Integer) result).intValue() : 0);
    }
}

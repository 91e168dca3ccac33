import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Writes configuration/config.ini of an Equinox run of the tester (no launcher needed):
 *
 *   java WriteConfigIni.java CLASSPATH CONFIGURATION_DIR
 *
 * CLASSPATH lists the jars of the run (the runtime set, the tester bundle, the batik wrapper
 * bundle), separated by the path separator. Every jar whose manifest names a Bundle-SymbolicName
 * is installed, except the framework org.eclipse.osgi itself; plain jars are skipped. Then:
 *
 *   java -cp org.eclipse.osgi-3.23.100.jar Launch.java -configuration CONFIGURATION_DIR -data WORKSPACE_DIR -consoleLog -nosplash
 *
 * (run.sh does all of it).
 */
public class WriteConfigIni {

    private static final String APPLICATION = "org.wellarel.pd4ml.tester.application";

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java WriteConfigIni.java CLASSPATH CONFIGURATION_DIR");
            System.exit(2);
        }
        List<String> bundles = new ArrayList<String>();
        for (String path : args[0].split(File.pathSeparator)) {
            File jar = new File(path);
            // Entries that do not exist, directories and non-jar files are skipped.
            if (!jar.isFile() || !path.endsWith(".jar")) {
                continue;
            }
            String name = symbolicName(jar);
            if (name == null || name.equals("org.eclipse.osgi")) {
                continue;
            }
            // reference:file: installs each jar in place, without Equinox copying it.
            String entry = "reference:file:" + jar.getAbsolutePath();
            // @2:start installs at start level 2 and starts the bundle. @start starts it at the
            // default level 4 written below.
            if (name.equals("org.apache.felix.scr") || name.equals("org.eclipse.equinox.common")) {
                entry += "@2:start";
            } else if (name.equals("org.eclipse.core.runtime") || name.equals("org.eclipse.equinox.event")) {
                entry += "@start";
            }
            bundles.add(entry);
        }
        File dir = new File(args[1]);
        dir.mkdirs();
        // ISO-8859-1 is the encoding properties files are read in.
        PrintWriter out = new PrintWriter(new File(dir, "config.ini"), "ISO-8859-1");
        // Each entry after the first goes on its own line, and the previous line ends with a
        // backslash, the properties continuation. With no bundles the key is left empty.
        out.println("osgi.bundles=" + String.join(",\\\n  ", bundles));
        out.println("osgi.bundles.defaultStartLevel=4");
        out.println("eclipse.application=" + APPLICATION);
        out.close();
        System.out.println(bundles.size() + " bundles written to " + new File(dir, "config.ini"));
    }

    /**
     * The Bundle-SymbolicName without its directives, or null for a plain jar.
     */
    private static String symbolicName(File jar) throws IOException {
        JarFile jf = new JarFile(jar);
        try {
            Manifest manifest = jf.getManifest();
            String name = manifest == null ? null : manifest.getMainAttributes().getValue("Bundle-SymbolicName");
            // Example: org.foo;singleton:=true gives org.foo.
            return name == null ? null : name.split(";")[0].trim();
        } finally {
            jf.close();
        }
    }
}

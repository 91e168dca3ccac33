/*
 * Merges the classes of seven jars found on a class path into one OSGi bundle jar. main picks the
 * jars by file-name prefix and stops with exit code 1 unless it finds as many jars as prefixes. It
 * then makes a first pass over every class entry to collect package names and builds
 * Export-Package from them. A second pass copies the entries under the new manifest. The package
 * set links the two passes, and the written-name set keeps the output free of duplicate entries.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * Builds the wrapper bundle org.apache.batik.css 1.19.0 of an Equinox run of the tester:
 * org.eclipse.e4.ui.css.core requires a bundle of that name and imports org.w3c.css.sac 1.3.0,
 * but the batik jars of the run-time set carry no OSGi headers.
 *
 *   java BuildBatikWrapper.java CLASSPATH OUTPUT_JAR
 *
 * The classes of batik-css, batik-util, batik-constants, batik-i18n, batik-shared-resources,
 * xmlgraphics-commons and xml-apis-ext found on CLASSPATH go into one jar whose manifest exports
 * every package (org.w3c.css.sac* at 1.3.0, the rest at 1.19.0).
 */
public class BuildBatikWrapper {

    /**
     * A jar is taken when its file name starts with one of these prefixes and ends in .jar.
     */
    private static final String[] JARS = {"batik-css-", "batik-util-", "batik-constants-",
        "batik-i18n-", "batik-shared-resources-", "xmlgraphics-commons-", "xml-apis-ext-"};

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java BuildBatikWrapper.java CLASSPATH OUTPUT_JAR");
            System.exit(2);
        }
        List<File> jars = new ArrayList<File>();
        for (String path : args[0].split(File.pathSeparator)) {
            String name = new File(path).getName();
            for (String prefix : JARS) {
                if (name.startsWith(prefix) && name.endsWith(".jar")) {
                    jars.add(new File(path));
                }
            }
        }
        // Exit code 1 means the wrong number of matching jars, and exit code 2 means wrong usage.
        if (jars.size() != JARS.length) {
            System.err.println("found " + jars + ", expected one jar of each of " + String.join(" ", JARS));
            System.exit(1);
        }

        // A TreeSet sorts the names and drops duplicates, so a package spread over two jars is
        // exported once, in a stable order.
        Set<String> packages = new TreeSet<String>();
        for (File jar : jars) {
            JarFile jf = new JarFile(jar);
            for (Enumeration<JarEntry> e = jf.entries(); e.hasMoreElements();) {
                String name = e.nextElement().getName();
                // indexOf('/') > 0 skips classes in the default package, which have no package to
                // export.
                if (name.endsWith(".class") && name.indexOf('/') > 0) {
                    packages.add(name.substring(0, name.lastIndexOf('/')).replace('/', '.'));
                }
            }
            jf.close();
        }
        StringBuilder exports = new StringBuilder();
        for (String p : packages) {
            if (exports.length() > 0) {
                exports.append(',');
            }
            // For example, org.apache.batik.util becomes org.apache.batik.util;version="1.19.0",
            // and org.w3c.css.sac.helpers gets version 1.3.0.
            exports.append(p).append(";version=\"").append(p.startsWith("org.w3c.css.sac") ? "1.3.0" : "1.19.0").append('"');
        }

        Manifest manifest = new Manifest();
        Attributes main = manifest.getMainAttributes();
        main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        main.putValue("Bundle-ManifestVersion", "2");
        main.putValue("Bundle-SymbolicName", "org.apache.batik.css");
        main.putValue("Bundle-Version", "1.19.0");
        main.putValue("Bundle-Name", "Batik CSS (wrapper of the Maven Central jars)");
        main.putValue("Export-Package", exports.toString());

        // The constructor writes the manifest as the first entry, so its name is marked as written
        // to keep any manifest from the source jars out.
        JarOutputStream out = new JarOutputStream(new FileOutputStream(args[1]), manifest);
        Set<String> written = new HashSet<String>();
        written.add("META-INF/MANIFEST.MF");
        byte[] buf = new byte[8192];
        for (File jar : jars) {
            JarFile jf = new JarFile(jar);
            for (Enumeration<JarEntry> e = jf.entries(); e.hasMoreElements();) {
                JarEntry entry = e.nextElement();
                String name = entry.getName();
                // signatures and manifests of the parts do not fit the merged jar
                if (entry.isDirectory() || name.startsWith("META-INF/") && !name.startsWith("META-INF/services/")
                        || !written.add(name)) {
                    // The first jar that holds a name wins; a later entry of the same name,
                    // service files included, is dropped.
                    continue;
                }
                out.putNextEntry(new JarEntry(name));
                InputStream in = jf.getInputStream(entry);
                // The loop copies in 8 KiB chunks until read reports the end of the entry.
                for (int n; (n = in.read(buf)) > 0;) {
                    out.write(buf, 0, n);
                }
                in.close();
                out.closeEntry();
            }
            jf.close();
        }
        out.close();
        System.out.println(packages.size() + " packages from " + jars.size() + " jars written to " + args[1]);
    }
}

package org.wellarel.pd4ml.tester;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.ViewPart;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.wellarel.pd4ml.tester.compiler.DynamicBase;

/**
 * Base of the result views. A view renders the open test case only while it is visible; a hidden
 * view keeps the case and renders it when it is brought to front.
 * <p>
 * The Java code of the test case is wrapped into the source of a class
 * org.wellarel.pd4ml.tester.compiler.DynamicCode (see buildJavaClass), compiled in memory and
 * run on a thread of its own, named THREAD_NAME_PERFIX + n, which the Terminate button of the
 * Java code view stops.
 */
public abstract class RenderBase extends ViewPart {

    protected File selectedFile;
    protected String javaCode;
    protected String htmlCode;
    protected String encoding;
    /**
     * The case changed while the view was hidden.
     */
    protected boolean todo;
    /**
     * What the view makes, passed to buildJavaClass: 2 sets PNG output and 3 RTF output; other
     * values leave PDF (PDFJavaView sets 1, RTFExtToolView1 3 for RTF or 4 for RTF with WMF).
     */
    protected int mode;
    protected ProgressMeter progressMeter;

    private static int threadCounter = 0;

    private IPartListener2 partListener = new IPartListener2() {
        public void partVisible(IWorkbenchPartReference partRef) {
            // The listener is on the whole page, so it hears every part; only this view, with a
            // pending case, re-renders. The array order matches renderFile, which reads
            // testCase[0] as HTML and testCase[1] as Java.
            if (partRef.getPart(false) == RenderBase.this && todo && selectedFile != null) {
                updateView(selectedFile, new String[] {htmlCode, javaCode}, encoding);
            }
        }
    };

    /**
     * Renders the test case {html, java} of the file if the view is visible.
     */
    public abstract void updateView(File selectedFile, String[] testCase, String encoding);

    public void init(IViewSite site) throws PartInitException {
        super.init(site);
        // This is paired with the removal in dispose. A listener left on the page would keep
        // calling updateView on a closed view.
        site.getPage().addPartListener(partListener);
    }

    public void dispose() {
        getSite().getPage().removePartListener(partListener);
        super.dispose();
    }

    public void setFocus() {
    }

    /**
     * Compiles the Java code of the test case into DynamicCode and runs its conversion on a probe
     * thread. The result goes to the viewer on the UI thread: the bytes made (null when the
     * library failed, see DynamicBase) and the objects the conversion gives back. Code that does
     * not compile, or a conversion that throws, gets no result: the errors are printed to the
     * console (the external tool views take the bytes as the command line and need them).
     */
    protected void renderFile(File file, String[] testCase, String encoding, final ResultViewer viewer) {
        final String html = testCase[0];
        final String enc = encoding;
        final String source = buildJavaClass(testCase[1], mode);
        // The Display is taken before the thread starts; the worker needs it to post the result,
        // because SWT widgets may only be used on the UI thread.
        final Display display = viewer.control.getDisplay();
        final URL base;
        try {
            base = file.toURI().toURL();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return;
        }

        // The thread is counted in only after the URL check, so the early return above leaves the
        // count unchanged; the asyncExec below counts it out again.
        showTerminationButton(true);
        // threadCounter is static, so thread names stay distinct across all result views.
        Thread t = new Thread(AbstractCodeEditor.THREAD_NAME_PERFIX + (threadCounter++)) {
            public void run() {
                DynamicBase.RenderingResult result = null;
                try {
                    // Compiling and running here keeps the UI thread free. Compile errors go to
                    // System.err, which the console view shows.
                    Class<?> dynamicCode = compile(source, System.err);
                    if (dynamicCode != null) {
                        // The cast needs the compiled class to extend DynamicBase, as the source
                        // from dynamicCodeSource does; an override of buildJavaClass has to keep
                        // that.
                        DynamicBase conversion = (DynamicBase) dynamicCode.getDeclaredConstructor().newInstance();
                        result = conversion.doConversion(html, base, enc, progressMeter, viewer);
                    }
                } catch (Exception e) {
                    // Only Exception is caught. The result then stays null, and the button is
                    // still counted out below.
                    e.printStackTrace();
                }
                final DynamicBase.RenderingResult done = result;
                // A thread stopped by Terminate does not get here: the button has counted it out.
                display.asyncExec(new Runnable() {
                    public void run() {
                        showTerminationButton(false);
                        if (done != null) {
                            // With no result the viewer is not called and keeps its previous
                            // output.
                            viewer.updateGUI(done.bytes, done.objects);
                        }
                    }
                });
            }
        };
        t.start();
    }

    /**
     * The source of DynamicCode for the Java code of a test case: the code runs inside
     * parametrizeAndRun(PD4ML pd4ml, PD4PageMark header, PD4PageMark footer, String html,
     * URL base, String encoding, ByteArrayOutputStream outputStream) before the render, and may
     * set up pd4ml, header and footer. Mode 2 sets PNG output and mode 3 RTF output first.
     * The external tool views build it on FakePD4ML instead.
     */
    protected String buildJavaClass(String javaCode, int mode) {
        return dynamicCodeSource(javaCode, mode);
    }

    /**
     * The DynamicCode of the library itself (see buildJavaClass); the Java code view checks the
     * code against it while it is typed.
     */
    static String dynamicCodeSource(String javaCode, int mode) {
        StringBuffer sb = new StringBuffer();

        sb.append("package org.wellarel.pd4ml.tester.compiler;").append('\n');
        sb.append("import java.io.ByteArrayOutputStream;").append('\n');
        sb.append("import java.io.StringReader;").append('\n');
        sb.append("import java.net.URL;").append('\n');
        sb.append("import java.awt.Dimension;").append('\n');
        sb.append("import java.awt.Insets;").append('\n');
        sb.append("import java.awt.Color;").append('\n');

        sb.append("import org.wellarel.pd4ml.PD4ML;").append('\n');
        sb.append("import org.wellarel.pd4ml.PD4Constants;").append('\n');
        sb.append("import org.wellarel.pd4ml.PD4PageMark;").append('\n');

        sb.append("import org.wellarel.pd4ml.tester.compiler.DynamicBase;").append('\n');
        sb.append("public class DynamicCode extends DynamicBase {").append('\n');

        sb.append("\tprotected byte[] parametrizeAndRun( PD4ML pd4ml, PD4PageMark header, PD4PageMark footer, String html, URL base, String encoding, ByteArrayOutputStream outputStream ) throws Exception {").append('\n');
        switch (mode) {
        case 2:
            sb.append("\t\tpd4ml.outputFormat(PD4Constants.PNG8);").append('\n');
            break;
        case 3:
            sb.append("\t\tpd4ml.outputFormat(PD4Constants.RTF);").append('\n');
            break;
        }
        // This marker text has to match, character for character, the text compile() searches for;
        // compile errors are numbered from the line it is on.
        sb.append("\n\n// dymanic code portion\n");
        // The test case's code is placed inside the method body. It can use the seven parameters
        // as locals and throw any exception, since the method declares throws Exception.
        sb.append(javaCode).append('\n');
        sb.append("// end of dymanic code portion\n\n\n");

        sb.append("\t\tpd4ml.render(new StringReader(html), outputStream, base, encoding );").append('\n');
        sb.append("\t\treturn outputStream.toByteArray();").append('\n');
        sb.append("\t}").append('\n');
        sb.append("}").append('\n');
        return sb.toString();
    }

    /**
     * Compiles the source of org.wellarel.pd4ml.tester.compiler.DynamicCode in memory against the
     * tester and the library, and loads it in a class loader of its own (so every run gets the
     * new code) whose parent is the tester's.
     *
     * @param errors where the compile errors are printed, or null
     * @return the class, or null when the source does not compile
     */
    static Class<?> compile(String source, java.io.PrintStream errors) throws IOException {
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        if (compiler == null) {
            if (errors != null) {
                errors.println("No Java compiler: the tester must run on a JDK.");
            }
            return null;
        }
        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<JavaFileObject>();
        StandardJavaFileManager standard = compiler.getStandardFileManager(diagnostics, null, null);
        final Map<String, ByteArrayOutputStream> classes = new HashMap<String, ByteArrayOutputStream>();
        JavaFileManager fileManager = new ForwardingJavaFileManager<JavaFileManager>(standard) {
            public JavaFileObject getJavaFileForOutput(Location location, final String className,
                    JavaFileObject.Kind kind, FileObject sibling) {
                // Class files are kept in memory under their binary name, so nested or anonymous
                // classes of the test code, such as DynamicCode$1, get entries of their own that
                // findClass can serve.
                return new SimpleJavaFileObject(URI.create("mem:///" + className.replace('.', '/') + kind.extension), kind) {
                    public OutputStream openOutputStream() {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        classes.put(className, out);
                        return out;
                    }
                };
            }
        };
        final String code = source;
        JavaFileObject unit = new SimpleJavaFileObject(
                URI.create("string:///org/wellarel/pd4ml/tester/compiler/DynamicCode.java"), JavaFileObject.Kind.SOURCE) {
            public CharSequence getCharContent(boolean ignoreEncodingErrors) {
                return code;
            }
        };
        List<String> options = new ArrayList<String>();
        options.add("-classpath");
        options.add(classPath());
        options.add("-nowarn");
        boolean ok = compiler.getTask(null, fileManager, diagnostics, options, null,
            Collections.singletonList(unit)).call();
        // The compiled bytes are already in the map, so the file manager can be closed before
        // loading.
        fileManager.close();
        if (!ok) {
            if (errors != null) {
                // lines are counted from the first line of the test case's code
                int markerLine = 1;
                int marker = source.indexOf("// dymanic code portion\n");
                for (int i = 0; i < marker; i++) {
                    if (source.charAt(i) == '\n') {
                        markerLine++;
                    }
                }
                for (Diagnostic<? extends JavaFileObject> d : diagnostics.getDiagnostics()) {
                    // Warnings are dropped, in line with -nowarn.
                    if (d.getKind() == Diagnostic.Kind.ERROR) {
                        errors.println("line " + (d.getLineNumber() - markerLine) + ": " + d.getMessage(Locale.getDefault()));
                    }
                }
            }
            return null;
        }
        // A new loader is made for every compile, because one loader cannot define the same class
        // name twice. loadClass asks the parent first, so findClass only serves names the tester's
        // loader does not know.
        ClassLoader loader = new ClassLoader(RenderBase.class.getClassLoader()) {
            protected Class<?> findClass(String name) throws ClassNotFoundException {
                ByteArrayOutputStream out = classes.get(name);
                if (out == null) {
                    throw new ClassNotFoundException(name);
                }
                byte[] b = out.toByteArray();
                return defineClass(name, b, 0, b.length);
            }
        };
        try {
            return loader.loadClass("org.wellarel.pd4ml.tester.compiler.DynamicCode");
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
    }

    /**
     * The class path of the generated code: in the workbench the tester bundle and the jars it
     * carries in lib/ (the library and the servlet API); run outside the OSGi framework, the class
     * path of the JVM.
     */
    private static String classPath() throws IOException {
        Bundle bundle = FrameworkUtil.getBundle(RenderBase.class);
        if (bundle == null) {
            // FrameworkUtil.getBundle returns null when the class was not loaded by an OSGi
            // bundle.
            return System.getProperty("java.class.path");
        }
        // the location of a bundle installed by reference: reference:file:/path/bundle.jar
        String location = bundle.getLocation();
        // Everything up to and including "file:" (5 characters) is cut off, so
        // reference:file:/path/bundle.jar leaves /path/bundle.jar.
        StringBuffer cp = new StringBuffer(location.substring(location.indexOf("file:") + 5));
        String[] jars = {"lib/pd4ml.jar", "lib/javax.servlet-api.jar"};
        for (int i = 0; i < jars.length; i++) {
            // A jar the bundle does not carry is left off the path, and code using its classes
            // then fails to compile.
            URL entry = bundle.getEntry(jars[i]);
            if (entry != null) {
                // FileLocator.toFileURL gives a file URL for the entry and extracts it from a
                // packed bundle if needed, since javac needs plain file paths.
                cp.append(File.pathSeparatorChar).append(FileLocator.toFileURL(entry).getPath());
            }
        }
        return cp.toString();
    }

    /**
     * Counts a probe thread in (true) or out (false) on the Terminate button of the Java code
     * view.
     */
    private void showTerminationButton(boolean show) {
        // getView(false) does not create the view. If the Java code view is not open or not yet
        // created, the count is not changed.
        IViewReference[] refs = getSite().getPage().getViewReferences();
        for (int i = 0; i < refs.length; i++) {
            if ("org.wellarel.pd4ml.tester.JavaCodeView".equals(refs[i].getId())) {
                JavaCodeView v = (JavaCodeView) refs[i].getView(false);
                if (v != null) {
                    v.showTerminationButton(show);
                }
            }
        }
    }

    /**
     * Receives the result of a render on the UI thread.
     */
    public static abstract class ResultViewer {

        /**
         * Its Display is where renderFile posts the result.
         */
        protected Composite control;

        public ResultViewer(Composite control) {
            this.control = control;
        }

        /**
         * @param bytes  the output of the render, or null if it failed
         * @param extras what the render gives back besides (the command line arguments of the
         *               external tool views), or null
         */
        public abstract void updateGUI(byte[] bytes, Object[] extras);
    }
}

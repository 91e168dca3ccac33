/*
 * Calls setters on a FakePD4ML, renders once to collect the matching Pd4Cmd arguments, then runs
 * Pd4Cmd.main with the case file, those arguments and -out. The test passes when Pd4Cmd prints
 * neither "Usage" nor "parameter" and the output file starts with %PDF, so each collected argument
 * has to be one Pd4Cmd accepts.
 */
package org.wellarel.pd4ml.tester.compiler;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Insets;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.wellarel.pd4ml.PD4Constants;
import org.wellarel.pd4ml.PD4PageMark;

/**
 * The external tool views run Pd4Cmd with the arguments FakePD4ML collects from the Java code of a
 * test case: executable, the case's file URL, the arguments, -out file.
 */
class FakePD4MLTest {

    @TempDir
    Path dir;

    @Test
    void collectedArgumentsRunPd4Cmd() throws Exception {
        FakePD4ML pd4ml = new FakePD4ML(false);
        pd4ml.setHtmlWidth(800);
        // Rotating A4 swaps width and height; the result shows up later as "842x595" points.
        pd4ml.setPageSize(pd4ml.changePageOrientation(PD4Constants.A4));
        // Each millimetre value is converted to points and rounded, keeping the Insets order top,
        // left, bottom, right: 10 mm is 28.35 pt, giving 28, and 20 mm is 56.69 pt, giving 57.
        pd4ml.setPageInsetsMM(new Insets(10, 20, 10, 10));
        PD4PageMark header = new PD4PageMark();
        header.setHtmlTemplate("<div align=right>$[page] of $[total]</div>");
        header.setAreaHeight(30);
        // Red 255, green 8, blue 0 become the hex colour "#ff0800" after -bgcolor.
        header.setPageBackgroundColor(new Color(255, 8, 0));
        pd4ml.setPageHeader(header);
        pd4ml.setPermissions("secret", 0xfffff0c0, true);
        pd4ml.generateOutlines(true);
        pd4ml.enableSmartTableBreaks(true);
        pd4ml.disableHyperlinks();
        pd4ml.generateMulticolumn(2, 5, true);
        pd4ml.addStyle("p { color: blue }", true);
        pd4ml.setCookie("JSESSIONID", "4711;path=/");
        pd4ml.setDynamicParams(new TreeMap<String, String>(java.util.Map.of("pd4ml.x", "y")));
        pd4ml.setAuthorName("Probe Author");
        pd4ml.setDocumentTitle("Probe & Title");
        pd4ml.outputRange("1+");
        pd4ml.outputFormat("pdf");

        String html = "<html><body><h1>Probe</h1><p>one page</p></body></html>";
        File caseFile = dir.resolve("case.htm").toFile();
        // The HTML is also written to disk because Pd4Cmd is given the case file's path, not the
        // reader passed to render.
        Files.write(caseFile.toPath(), html.getBytes(StandardCharsets.ISO_8859_1));
        ByteArrayOutputStream commandLine = new ByteArrayOutputStream();
        // Render writes no PDF here; the output stream receives the command line in shell form.
        pd4ml.render(new StringReader(html), commandLine, caseFile.toURI().toURL(), "ISO8859_1");

        Object[] extras = (Object[]) pd4ml.getLastRenderInfo(null);
        // the setters in call order, then what render adds: width, size, encoding, header
        assertArrayEquals(new Object[] {"-insets", "28,57,28,28,pt"}, Arrays.copyOf(extras, 2));
        // Width and size are bare values with no option name in front, unlike the other arguments.
        assertArrayEquals(new Object[] {"800", "842x595", "-encoding", "ISO8859_1",
            "-header", "<div align=right>$[page] of $[total]</div>", "-bgcolor", "#ff0800"},
            Arrays.copyOfRange(extras, extras.length - 8, extras.length));
        // the shell form quotes what the shell would read
        String shell = commandLine.toString();
        // The shell form starts with what render adds, the reverse of the argument array, and
        // single-quotes the header template because it holds spaces, $ and brackets.
        assertTrue(shell.startsWith("800 842x595 -encoding ISO8859_1 -header '<div align=right>$[page] of $[total]</div>' "), shell);
        // The title is quoted because of its space and the ampersand.
        assertTrue(shell.contains("-title 'Probe & Title' "), shell);

        File pdf = dir.resolve("out.pdf").toFile();
        List<String> args = new ArrayList<String>();
        args.add(caseFile.getAbsolutePath());
        for (Object o : extras) {
            args.add((String) o);
        }
        args.add("-out");
        args.add(pdf.getAbsolutePath());

        // Pd4Cmd's messages go to System.out, so the stream is swapped to capture them and put
        // back in finally, even if main throws.
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            // Pd4Cmd is in the unnamed package, which a named package cannot import, so it is
            // loaded by name; the cast to Object passes the array as the single String[] argument
            // instead of spreading it as varargs.
            Class.forName("Pd4Cmd").getMethod("main", String[].class).invoke(null, (Object) args.toArray(new String[0]));
        } finally {
            System.setOut(stdout);
        }
        String out = printed.toString();
        assertFalse(out.contains("Usage"), out);
        assertFalse(out.contains("parameter"), out);
        byte[] bytes = Files.readAllBytes(pdf.toPath());
        assertEquals("%PDF", new String(bytes, 0, 4, StandardCharsets.ISO_8859_1));
    }
}

/*
 * Checks how NavigationView reads saved test cases: readTestCase returns the HTML, the Java code
 * and a charset name, and splitTestCase cuts text at the code comment; the files are built here
 * directly with saveCase.
 */
package org.wellarel.pd4ml.tester;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NavigationViewTest {

    @TempDir
    Path dir;

    /**
     * The file layout AbstractCodeEditor.save() writes: the HTML, then the Java code in a comment
     * between the marker lines, in the charset the HTML declares.
     */
    private File saveCase(String name, String html, String java, String encoding) throws IOException {
        File f = dir.resolve(name).toFile();
        // println appends the platform line separator, so on Windows the file has \r\n line ends,
        // the case splitTestCase is also checked for below.
        PrintStream ps = new PrintStream(new FileOutputStream(f), true, encoding);
        ps.println(html);
        ps.println("<!--  [PD4ML API Code]");
        ps.println(java);
        ps.println("[PD4ML API Code]  -->");
        ps.close();
        return f;
    }

    @Test
    void savedCaseOpensAsItsHtmlAndJavaInTheDeclaredCharset() throws IOException {
        // The euro sign is outside Latin-1, so reading the UTF-8 bytes in any single-byte charset
        // would give other characters, and the equal result shows the meta charset was used.
        String html = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"></head>\n"
            + "<body>Gr\u00fc\u00dfe \u20ac</body></html>";
        String java = "pd4ml.setHtmlWidth(800);\npd4ml.setDocumentTitle(\"\u00e9t\u00e9\");";
        File f = saveCase("case.htm", html, java, "UTF-8");

        String[] read = NavigationView.readTestCase(f, false);
        assertArrayEquals(new String[] {html, java, "UTF-8"}, read);
    }

    @Test
    void fileWithoutCodeCommentIsAllHtml() throws IOException {
        File f = dir.resolve("plain.htm").toFile();
        // No charset is declared and é is the single byte 0xE9, which is not valid UTF-8; the
        // expected result gives back "café", no code, and the name in the ISO8859_1 spelling.
        Files.write(f.toPath(), "<p>caf\u00e9</p>".getBytes(StandardCharsets.ISO_8859_1));

        assertArrayEquals(new String[] {"<p>caf\u00e9</p>", "", "ISO8859_1"}, NavigationView.readTestCase(f, false));
    }

    @Test
    void splitFindsTheLastCodeCommentAndWindowsLineEnds() {
        // The code keeps its inner \r\n, but the line breaks after the opening marker and before
        // the closing marker are dropped, and so is the HTML's trailing \r\n.
        String text = "<p>a</p>\r\n<!--  [PD4ML API Code]\r\nint a = 1;\r\nint b = 2;\r\n[PD4ML API Code]  -->\r\n";
        assertArrayEquals(new String[] {"<p>a</p>", "int a = 1;\r\nint b = 2;"}, NavigationView.splitTestCase(text));

        // An empty line between the markers gives "" as the code, not a lone line break.
        String empty = "<p>b</p>\n<!--  [PD4ML API Code]\n\n[PD4ML API Code]  -->\n";
        assertArrayEquals(new String[] {"<p>b</p>", ""}, NavigationView.splitTestCase(empty));
    }
}

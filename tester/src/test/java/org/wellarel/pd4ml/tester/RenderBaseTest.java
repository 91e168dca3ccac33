/*
 * Compiles test case code with RenderBase and checks both outcomes: a valid snippet becomes a
 * class whose instance, used as a DynamicBase, renders HTML to bytes starting with %PDF, while a
 * faulty one gives null and writes its errors to the stream passed in.
 */
package org.wellarel.pd4ml.tester;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.wellarel.pd4ml.tester.compiler.DynamicBase;

/**
 * The in-process render of PDFJavaView: the Java code of a test case compiled in memory into
 * DynamicCode and run on the real library.
 */
class RenderBaseTest {

    @TempDir
    Path dir;

    @Test
    void testCaseCodeCompilesAndRendersPdf() throws Exception {
        // The snippet uses header, pd4ml and PD4Constants without declaring or importing them, so
        // for it to compile the source from dynamicCodeSource has to supply those names around it.
        String java = "header.setHtmlTemplate(\"<b>$[page]</b>\");\n"
            + "header.setAreaHeight(20);\n"
            + "pd4ml.setPageHeader(header);\n"
            + "pd4ml.setPageSize(PD4Constants.A5);";
        Class<?> code = RenderBase.compile(RenderBase.dynamicCodeSource(java, 1), System.err);
        assertNotNull(code);

        DynamicBase conversion = (DynamicBase) code.getDeclaredConstructor().newInstance();
        DynamicBase.RenderingResult result = conversion.doConversion("<html><body><h1>Probe</h1></body></html>",
            dir.toUri().toURL(), "ISO8859_1", null, null);
        assertTrue(result.bytes.length > 0);
        assertEquals("%PDF", new String(result.bytes, 0, 4, StandardCharsets.ISO_8859_1));
    }

    @Test
    void compileErrorsAreCountedFromTheTestCaseCode() throws Exception {
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        Class<?> code = RenderBase.compile(RenderBase.dynamicCodeSource("pd4ml.setHtmlWidth(800);\npd4ml.noSuchSetting();", 1),
            new PrintStream(errors, true));
        assertNull(code);
        assertTrue(errors.toString().startsWith("line 2: "), errors.toString());
    }
}

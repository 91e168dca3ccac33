package org.wellarel.pd4ml.tester;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.LineStyleEvent;
import org.eclipse.swt.custom.LineStyleListener;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.wellarel.pd4ml.tester.util.Util;

/**
 * Editor of the Java code of a test case: statements that set up pd4ml, header and footer (and
 * may use html, base, encoding and outputStream) before the render. While it is typed, the code
 * is compiled in the background against the library; the info icon shows whether it compiles,
 * and its tool tip (printed to the console on a click) lists the errors.
 */
public class JavaCodeView extends AbstractCodeEditor {

    public static final String ID = "org.wellarel.pd4ml.tester.JavaCodeView";

    /**
     * Time the pre-compiler waits before it starts, so that a burst of key strokes costs one
     * compile: each edit stops the pre-compiler thread of the edit before.
     */
    private static final long PRECOMPILE_DELAY = 500;

    /**
     * Gives each pre-compiler thread a new name suffix: 0, 1, 2 and so on.
     */
    private static int precompilerCounter = 0;

    public JavaCodeView() {
        super();
        lineStyler = new JavaLineStyler();
        type = JAVA_EDITOR;
        errors = false;
    }

    protected void preCompile(final StyledText jeditor) {
        // An earlier pre-compile is stopped first, so only the newest text can set the icon.
        terminatePrecompilerThreads();
        // The text is read here, on the UI thread. The thread never touches the widget's text.
        final String code = jeditor.getText();
        Thread t = new Thread(THREAD_PRECOMP_PERFIX + (precompilerCounter++)) {
            public void run() {
                try {
                    Thread.sleep(PRECOMPILE_DELAY);
                } catch (InterruptedException e) {
                    // Interrupted while waiting: this pre-compile is dropped and the icon keeps
                    // its state.
                    return;
                }
                ByteArrayOutputStream messages = new ByteArrayOutputStream();
                // Auto-flush sends compiler messages into the buffer as they are printed.
                PrintStream ps = new PrintStream(messages, true);
                boolean ok;
                try {
                    // A null result counts as a failed compile, and the printed messages become
                    // the tool tip.
                    ok = RenderBase.compile(RenderBase.dynamicCodeSource(code, 1), ps) != null;
                } catch (Exception e) {
                    // Any exception also counts as a failed compile, with its stack trace as the
                    // tool tip.
                    e.printStackTrace(ps);
                    ok = false;
                }
                final boolean compiled = ok;
                final String text = messages.toString();
                // SWT throws on getDisplay of a disposed widget, so a closed editor ends the
                // thread here.
                if (jeditor.isDisposed()) {
                    return;
                }
                // SWT widgets may only be changed on the UI thread.
                jeditor.getDisplay().asyncExec(new Runnable() {
                    public void run() {
                        // Checked again on the UI thread, because the view may close between
                        // posting and running.
                        if (infoIcon.isDisposed()) {
                            return;
                        }
                        errors = !compiled;
                        infoIcon.setImage(compiled ? null
                            : Util.getImageRegistry(infoIcon.getDisplay()).get("error_icon"));
                        infoIcon.setToolTipText(compiled ? "" : text);
                    }
                });
            }
        };
        // Daemon, so a pending pre-compile does not keep the JVM alive at exit.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Colours Java: keywords, string and character literals, and comments. A block comment may
     * span lines, so the text above the line is scanned to know whether the line starts in one.
     */
    static class JavaLineStyler implements LineStyleListener {

        static final int KEYWORD_COLOR = 0;
        static final int STRING_COLOR = 1;
        static final int COMMENT_COLOR = 2;

        private static final Set<String> KEYWORDS = new HashSet<String>(Arrays.asList(
            "abstract", "assert", "boolean", "break", "byte", "case", "catch", "char", "class",
            "const", "continue", "default", "do", "double", "else", "enum", "extends", "final",
            "finally", "float", "for", "goto", "if", "implements", "import", "instanceof", "int",
            "interface", "long", "native", "new", "package", "private", "protected", "public",
            "return", "short", "static", "strictfp", "super", "switch", "synchronized", "this",
            "throw", "throws", "transient", "try", "void", "volatile", "while", "true", "false",
            "null"));

        /**
         * Created on the first styled line and shared by every styler.
         */
        private static Color[] colors;

        public void lineGetStyle(LineStyleEvent event) {
            String before = "";
            if (event.widget instanceof StyledText) {
                // The text from the document start up to this line, so a block comment opened
                // above is seen.
                before = ((StyledText) event.widget).getTextRange(0, event.lineOffset);
            }
            if (colors == null) {
                // The index order must match KEYWORD_COLOR, STRING_COLOR and COMMENT_COLOR.
                colors = new Color[] {new Color(127, 0, 85), new Color(42, 0, 255), new Color(63, 127, 95)};
            }
            List<int[]> tokens = lineTokens(before, event.lineText);
            StyleRange[] styles = new StyleRange[tokens.size()];
            for (int i = 0; i < styles.length; i++) {
                int[] token = tokens.get(i);
                // Token starts are moved from line offsets to document offsets. Only keywords are
                // bold.
                styles[i] = new StyleRange(event.lineOffset + token[0], token[1], colors[token[2]], null,
                    token[2] == KEYWORD_COLOR ? SWT.BOLD : SWT.NORMAL);
            }
            event.styles = styles;
        }

        /**
         * @return the coloured tokens of the line as {start in the line, length, colour}
         */
        List<int[]> lineTokens(String before, String line) {
            List<int[]> tokens = new ArrayList<int[]>();
            // lineStart is where the line begins in text. Tokens are scanned from the document
            // start so one begun above is found.
            String text = before + line;
            int lineStart = before.length();
            int i = 0;
            while (i < text.length()) {
                char c = text.charAt(i);
                int end = i + 1;
                int color = -1;
                if (text.startsWith("//", i)) {
                    // A line comment runs to the next newline, or to the end of the text.
                    end = text.indexOf('\n', i);
                    end = end < 0 ? text.length() : end;
                    color = COMMENT_COLOR;
                } else if (text.startsWith("/*", i)) {
                    end = text.indexOf("*/", i + 2);
                    end = end < 0 ? text.length() : end + 2;
                    color = COMMENT_COLOR;
                } else if (c == '"' || c == '\'') {
                    // a literal ends at its quote or at the end of the line
                    end = i + 1;
                    while (end < text.length() && text.charAt(end) != c && text.charAt(end) != '\n') {
                        // A backslash skips the next character, so \" does not close the literal.
                        // end can pass the text by one; it is clamped below.
                        end += text.charAt(end) == '\\' ? 2 : 1;
                    }
                    // Takes in the closing quote: for "ab" at 0 the loop stops at 3 and end
                    // becomes 4.
                    end = Math.min(end + 1, text.length());
                    color = STRING_COLOR;
                } else if (Character.isJavaIdentifierStart(c)) {
                    // The whole identifier is read before the lookup, so "format" is not coloured
                    // as "for".
                    while (end < text.length() && Character.isJavaIdentifierPart(text.charAt(end))) {
                        end++;
                    }
                    if (KEYWORDS.contains(text.substring(i, end))) {
                        color = KEYWORD_COLOR;
                    }
                }
                // Tokens that end before the line are dropped. One begun above is cut at the line
                // start: a comment 10..30 with lineStart 20 gives {0, 10, comment}.
                if (color >= 0 && end > lineStart) {
                    int start = Math.max(i, lineStart);
                    tokens.add(new int[] {start - lineStart, Math.min(end, text.length()) - start, color});
                }
                // A character that starts no token moves the scan on by one.
                i = end;
            }
            return tokens;
        }
    }
}

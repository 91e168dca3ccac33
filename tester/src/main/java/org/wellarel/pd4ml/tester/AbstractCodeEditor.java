/*
 * Provides a base Eclipse view with a StyledText code editor and a button row (Apply, Save, Save
 * as Default, Terminate) that edits one entry of a shared code array. The widgets are built in
 * createPartControl, so it must run before openFile. openFile then binds the view to a file, the
 * array and an index. Each edit goes through the modify listener into the preCompile and
 * parseEditorContent hooks, which are empty here, and marks the view dirty. Apply and both saves
 * push the text to every open NavigationView. Undo and redo histories are static, with one pair
 * per code index, and two thread walkers stop threads by name prefix.
 */
package org.wellarel.pd4ml.tester;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.LinkedList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.LineStyleListener;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.part.ViewPart;
import org.wellarel.html.doc.Document;
import org.wellarel.html.doc.PD4MLHtmlParser;
import org.wellarel.pd4ml.tester.util.Util;

public class AbstractCodeEditor extends ViewPart {

    /**
     * The Terminate button stops every live thread whose name starts with this prefix.
     */
    public static final String THREAD_NAME_PERFIX = "pd4ml_probe_";

    /**
     * Name prefix matched by terminatePrecompilerThreads.
     */
    protected static final String THREAD_PRECOMP_PERFIX = "lcd_precompiler_runtime_";

    /**
     * Values for type; HTML_EDITOR changes the flag that promptForSave passes to its dialog.
     */
    protected static final int JAVA_EDITOR = 1;
    protected static final int HTML_EDITOR = 2;

    /**
     * Passed to NavigationView.updateViews with the text, and compared with HTML_EDITOR in
     * promptForSave.
     */
    protected int type;
    protected String htmlSrc = "";
    protected String javaSrc = "";

    /**
     * Registered on the editor only inside createPartControl, so a subclass must assign it before
     * that method runs.
     */
    protected LineStyleListener lineStyler;

    protected StyledText editor;
    /**
     * Controls whether Save as Default is shown and enabled; Save clears it, hiding that button
     * until openFile is called again with template set.
     */
    private boolean template;
    private Button btnSaveAsTemplate;
    private Button btnSave;
    private Button btnApply;
    protected Label infoIcon;

    /**
     * Set by each edit unless xml is set. Cleared by openFile, both save buttons and
     * promptForSave, and set again by save when the file cannot be opened.
     */
    public boolean dirty;

    /**
     * Read by promptForSave for its message text and its dialog flag.
     */
    public boolean errors;

    /**
     * The caller's array itself, not a copy, so saves write back into it. save reads entries 0 and
     * 1, so at least two entries are expected.
     */
    protected String[] savedCode;

    /**
     * Which entry of savedCode the editor shows and which undo/redo pair applies.
     */
    protected int index;

    /**
     * Target of save, and base URL for the HTML parser in both save methods.
     */
    protected File file;

    protected Button btnTerminate;

    /**
     * Number of probe runs reported as started and not yet finished; it never goes below zero.
     */
    private int threadCounter = 0;

    /**
     * When set, edits enable only Apply, and they neither enable the save buttons nor mark the
     * view dirty.
     */
    private boolean xml;

    /**
     * Two histories indexed by code index 0 or 1, shared by every editor instance. Newest snapshot
     * last, at most UNDO_DEPTH entries.
     */
    protected static LinkedList<String>[] undo = new LinkedList[2];

    /**
     * Snapshots undone and available to redo, newest last; any new distinct undo snapshot empties
     * it.
     */
    protected static LinkedList<String>[] redo = new LinkedList[2];

    static {
        undo[0] = new LinkedList<String>();
        redo[0] = new LinkedList<String>();
        undo[1] = new LinkedList<String>();
        redo[1] = new LinkedList<String>();
    }

    protected static final int UNDO_DEPTH = 500;

    /**
     * Records a snapshot with trailing whitespace stripped. A text equal to the newest snapshot is
     * ignored, so repeated calls with unchanged text add nothing and keep redo.
     */
    public static void addToUndo(int index, String value) {
        value = value.replaceFirst("\\s+$", "");
        if (!undo[index].isEmpty() && undo[index].getLast().equals(value)) {
            return;
        }
        undo[index].add(value);
        // Past 500 entries the oldest is evicted, so adding a 501st snapshot drops the first.
        if (undo[index].size() > UNDO_DEPTH) {
            undo[index].removeFirst();
        }

        redo[index].clear();
    }

    /**
     * Returns null when there is nothing to restore.
     */
    public static String undo(int index, String current) {
        if (undo[index].isEmpty()) {
            return null;
        }
        current = current.replaceFirst("\\s+$", "");
        String val;
        // If the shown text is the newest snapshot it is dropped, so the value returned is the one
        // before it. If the shown text was never recorded, nothing is dropped and the newest
        // snapshot is returned.
        if (!undo[index].isEmpty() && undo[index].getLast().equals(current)) {
            undo[index].removeLast();
        }
        // With history [B] and current text B, B is removed and null is returned, and B does not
        // go to redo.
        if (undo[index].isEmpty()) {
            return null;
        }
        // The current text moves to redo and the restored snapshot stays the newest undo entry.
        // Undo with history [A, B] and current text B removes B and returns A, leaving redo
        // holding B.
        redo[index].add(current);
        val = undo[index].getLast();
        return val;
    }

    /**
     * Mirrors undo: returns null when nothing can be redone, otherwise pops the newest redo entry
     * and records it in undo.
     */
    public static String redo(int index, String current) {
        if (redo[index].isEmpty()) {
            return null;
        }
        current = current.replaceFirst("\\s+$", "");
        String val;
        // A redo entry equal to the shown text is skipped. After undo returned A (undo [A], redo
        // [B]), redo with current A pops B, making undo [A, B], and returns B.
        if (!redo[index].isEmpty() && redo[index].getLast().equals(current)) {
            redo[index].removeLast();
        }
        if (redo[index].isEmpty()) {
            return null;
        }
        val = redo[index].removeLast();
        undo[index].add(val);
        return val;
    }

    /**
     * Needs the widgets from createPartControl.
     */
    public void openFile(File file, String[] codeText, int codeIndex, boolean template, boolean xml) {
        this.template = template;
        this.index = codeIndex;
        this.file = file;
        this.xml = xml;

        this.savedCode = codeText;
        // setText fires the modify listener, which enables the buttons and sets dirty, so the
        // buttons are disabled and dirty is cleared only after this call.
        editor.setText(codeText[codeIndex]);

        btnSave.setEnabled(false);
        btnSaveAsTemplate.setEnabled(false);
        btnApply.setEnabled(false);

        if (btnSaveAsTemplate != null) {
            if (this.template) {
                btnSaveAsTemplate.setVisible(true);
            } else {
                btnSaveAsTemplate.setVisible(false);
            }
        }
        parseEditorContent();
        this.dirty = false;
    }

    /**
     * Return <code>true</code> if this file was modified but not saved.
     */
    public boolean isDirty() {
        return this.dirty;
    }

    protected void parseEditorContent() {
    }

    public void createPartControl(Composite parent) {
        parent.setLayout(new FormLayout());

        // Font size 12 where the path separator is ':' and 10 where it is ';'.
        Font font =
            new Font(parent.getDisplay(), "Courier New", File.pathSeparatorChar == ':' ? 12 : 10, SWT.NONE);
        Color bg = Display.getDefault().getSystemColor(SWT.COLOR_WHITE);

        editor = new StyledText(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
        editor.addModifyListener(new ModifyListener() {

            public void modifyText(ModifyEvent e) {
                // set save and save as buttons states:
                if (btnSave != null && btnSaveAsTemplate != null) {
                    // Save stays disabled for xml content, while Apply is enabled for any edit.
                    btnSave.setEnabled(!xml);
                    btnApply.setEnabled(true);

                    if (template) {
                        btnSaveAsTemplate.setEnabled(!xml);
                    }
                }

                // resize line number bar:
                int ww = Integer.toString(editor.getLineCount() + 1).length() * 12;
                // Width is the digit count of lineCount+1 times 12 pixels; for 98 lines, "99"
                // gives 24, so tab stops are 24 and 56.
                editor.setTabStops(new int[]{ww, ww + 32});

                // Both hooks run after every modification, including the one fired by openFile.
                preCompile(editor);
                parseEditorContent();
                if(!xml) {
                	dirty = true;
                }
            }
        });

        editor.addKeyListener(new KeyAdapter() {

            public void keyPressed(KeyEvent e) {
                // Exact equality with SWT.CTRL means Ctrl+A selects all only when no other
                // modifier is held.
                if (e.keyCode == 'a' && e.stateMask == SWT.CTRL) {
                    editor.selectAll();
                }
            }

        });
        FormData fd_sketchCode = new FormData();
        // The editor fills the parent and leaves 30 pixels at the bottom for the button row.
        fd_sketchCode.bottom = new FormAttachment(100, -30);
        fd_sketchCode.right = new FormAttachment(100, -2);
        fd_sketchCode.top = new FormAttachment(0, 4);
        fd_sketchCode.left = new FormAttachment(0, 2);
        editor.setLayoutData(fd_sketchCode);
        editor.addLineStyleListener(lineStyler);
        editor.setEditable(true);
        editor.setFont(font);
        editor.setBackground(bg);

        btnApply = new Button(parent, SWT.NONE);
        btnApply.addSelectionListener(new SelectionAdapter() {
            // Pushes the text and type to each open NavigationView, restoring the view if needed.
            // It neither saves nor clears dirty.
            public void widgetSelected(SelectionEvent e) {
                IViewReference[] refs = getSite().getPage().getViewReferences();
                for (int i = 0; i < refs.length; i++) {
                    if ("org.wellarel.pd4ml.tester.NavigationView".equals(refs[i].getId())) {
                        NavigationView v = (NavigationView)refs[i].getView(true);
                        v.updateViews(editor.getText(), type);
                    }
                }
            }
        });
        FormData fd_btnApply = new FormData();
        // Apply aligns with the editor's right edge, and Save and Save as Default chain leftwards
        // from it with 6-pixel gaps.
        fd_btnApply.top = new FormAttachment(editor, 2);
        fd_btnApply.right = new FormAttachment(editor, 0, SWT.RIGHT);
        btnApply.setLayoutData(fd_btnApply);
        btnApply.setText("Apply");
        btnApply.setImage(Util.getImageRegistry(btnApply.getDisplay()).get("run"));
        btnApply.setEnabled(false);

        btnSave = new Button(parent, SWT.NONE);
        btnSave.setEnabled(false);
        btnSave.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                // Buttons are reset before saving, so a failed save must re-enable Save itself,
                // which save does for a file that cannot be opened.
                template = false;
                btnApply.setEnabled(false);
                btnSave.setEnabled(false);
                btnSaveAsTemplate.setEnabled(false);
                btnSaveAsTemplate.setVisible(false);

                // dirty is cleared before saving; save() sets it again if the file cannot be opened.
                AbstractCodeEditor.this.dirty = false;
                save();

                IViewReference[] refs = getSite().getPage().getViewReferences();
                for (int i = 0; i < refs.length; i++) {
                    if ("org.wellarel.pd4ml.tester.NavigationView".equals(refs[i].getId())) {
                        NavigationView v = (NavigationView)refs[i].getView(true);
                        v.updateViews(editor.getText(), type);
                    }
                }

            }
        });
        FormData fd_btnSave = new FormData();
        fd_btnSave.top = new FormAttachment(editor, 2);
        fd_btnSave.right = new FormAttachment(btnApply, -6);
        btnSave.setLayoutData(fd_btnSave);
        btnSave.setText("Save");

        btnSaveAsTemplate = new Button(parent, SWT.NONE);
        btnSaveAsTemplate.setEnabled(false);
        btnSaveAsTemplate.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                // dirty is cleared after saveTemplate whatever its outcome.
                btnApply.setEnabled(false);
                btnSave.setEnabled(false);
                btnSaveAsTemplate.setEnabled(false);

                saveTemplate();
                AbstractCodeEditor.this.dirty = false;

                IViewReference[] refs = getSite().getPage().getViewReferences();
				for (int i = 0; i < refs.length; i++) {
					if ("org.wellarel.pd4ml.tester.NavigationView".equals(refs[i]
							.getId())) {
						NavigationView v = (NavigationView) refs[i].getView(true);
						v.updateViews(editor.getText(), type);
					}
				}
            }
        });
        FormData fd_btnSaveAsTemplate = new FormData();
        fd_btnSaveAsTemplate.top = new FormAttachment(editor, 2);
        fd_btnSaveAsTemplate.right = new FormAttachment(btnSave, -6);
        btnSaveAsTemplate.setLayoutData(fd_btnSaveAsTemplate);
        btnSaveAsTemplate.setText("Save as Default");

        // A 16x16 label at the left under the editor; clicking it prints its tooltip to standard
        // output.
        infoIcon = new Label(parent, SWT.NONE);
        FormData fd_label = new FormData();
        fd_label.top = new FormAttachment(editor, 6);
        fd_label.left = new FormAttachment(0, 10);
        fd_label.width = 16;
        fd_label.height = 16;
        infoIcon.setLayoutData(fd_label);
        infoIcon.addMouseListener(new MouseAdapter() {

            public void mouseDown(MouseEvent e) {
                System.out.println(infoIcon.getToolTipText());
            }
        });

        btnTerminate = new Button(parent, SWT.NONE);
        btnTerminate.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Climbs to the root thread group so the recursive walk covers threads of all
                // groups.
                ThreadGroup gp = Thread.currentThread().getThreadGroup();
                ThreadGroup pgp;
                while ((pgp = gp.getParent()) != null) {
                    gp = pgp;
                }

                goGroup(gp, "");
            }

            private void goThread(Thread t, String prefix) {
                if (t==null) {
                    return;
                }
                // Each stopped probe thread lowers the counter once, so Terminate disables only
                // when no started run remains.
                if (t.getName().startsWith(THREAD_NAME_PERFIX)) {
                    t.stop();
                    System.out.println(t.getName() + " thread interrupted.");
                    showTerminationButton(false);
                }
            }

            private void goGroup(ThreadGroup g, String prefix) {
                if (g==null) {
                    return;
                }
                // activeCount is an estimate, and enumerate fills at most the array's length.
                // Slots may remain null when threads ended meanwhile, which goThread skips.
                int numThreads = g.activeCount();
                int numGroups = g.activeGroupCount();
                Thread[] threads = new Thread[numThreads];
                ThreadGroup[] groups = new ThreadGroup[numGroups];
                g.enumerate(threads, false);
                g.enumerate(groups, false);
                for (int i = 0; i < numThreads; i++) {
                    goThread(threads[i], prefix +"    ");
                }
                for (int i = 0; i < numGroups; i++) {
                    goGroup(groups[i], prefix +"    ");
                }
            }
        });
        FormData fd_btnTerminate = new FormData();
        // Terminate sits on the button row 106 pixels right of the info icon, disabled until
        // showTerminationButton(true) is called.
        fd_btnTerminate.top = new FormAttachment(btnApply, 0, SWT.TOP);
        fd_btnTerminate.left = new FormAttachment(infoIcon, 106);
        btnTerminate.setLayoutData(fd_btnTerminate);
        btnTerminate.setText("Terminate");
        btnTerminate.setEnabled(false);
    }

    public void showTerminationButton(boolean show) {
        // Raised by each show and lowered by each hide, clamped at zero; two starts and one finish
        // leave 1, so the button stays enabled.
        threadCounter+= (show?1:-1);
        threadCounter = Math.max(0, threadCounter);
        if (threadCounter>0){
            btnTerminate.setEnabled(true);
        } else {
            btnTerminate.setEnabled(false);
        }
    }

    /**
     * Always writes the whole document: the HTML in entry 0, then entry 1 between the "[PD4ML API
     * Code]" comment marker lines, in the encoding the parser finds in the HTML.
     */
    private void save() {
        String fileEncoding = "ISO8859_1";
        // The editor text is stored into the current entry first, so whichever entry is shown is
        // written up to date.
        savedCode[index] = editor.getText();

        try {
            PD4MLHtmlParser parser =
                new PD4MLHtmlParser(new StringReader(savedCode[0]), file.toURL(), null, null,
                    null, null, false, null, null, false, null, null, -1.0, false, null);
            Document doc = parser.buildDocument(null);
            // ISO8859_1 remains only when file cannot be turned into a URL.
            fileEncoding = doc.getEncoding();
            parser = null;
            doc = null;
        } catch (MalformedURLException e) { e.printStackTrace(); }

        System.out.println("saving document " + fileEncoding + " encoded");
        try {
            FileOutputStream out = new FileOutputStream(file);
            // An encoding name PrintStream does not know raises UnsupportedEncodingException, and
            // nothing is written.
            PrintStream ps = new PrintStream(out, true, fileEncoding);
            ps.println(savedCode[0]);
            ps.println("<!--  [PD4ML API Code]");
            ps.println(savedCode[1]);
            ps.println("[PD4ML API Code]  -->");
            ps.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // Marks the view dirty and re-enables Save, which its button handler had disabled, so
            // the user can retry.
            dirty = true;
            btnSave.setEnabled(true);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses and writes only the current entry, without the API code block and with no trailing
     * newline, to defaultdoc.htm in the working directory.
     */
    protected void saveTemplate() {
        String fileEncoding = "ISO8859_1";

        savedCode[index] = editor.getText();

        try {
            PD4MLHtmlParser parser =
                new PD4MLHtmlParser(new StringReader(savedCode[index]), file.toURL(), null, null,
                    null, null, false, null, null, false, null, null, -1.0, false, null);
            Document doc = parser.buildDocument(null);
            fileEncoding = doc.getEncoding();
            parser = null;
            doc = null;
        } catch (MalformedURLException e) { e.printStackTrace(); }

        System.out.println("saving default template " + fileEncoding + " encoded");

        try {
            FileOutputStream out = new FileOutputStream("defaultdoc.htm");
            PrintStream ps = new PrintStream(out, true, fileEncoding);
            ps.print(savedCode[index]);
            ps.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public void promptForSave() {
        // Nothing has been opened yet, so there is nothing to save or restore.
        if (savedCode == null) {
            return;
        }
        PromptForSaveDialog psd =
            new PromptForSaveDialog(editor.getShell(),
                "There are unsaved changes in the code editor."
                    + (errors ? " The code has errors." : ""), errors || type == HTML_EDITOR);
        psd.open();
        // 1024 saves, 1025 restores the last saved text of the current entry, and 1026 saves as
        // default; any other result leaves the text as it is.
        switch (psd.getResult()) {
            case 1024: // save
                save();
                break;
            case 1025: // discard changes
                // This setText fires the modify listener, which marks the view dirty again; the
                // clearing below runs after it.
                editor.setText(savedCode[index]);
                break;
            case 1026: // save as default template
                saveTemplate();
                break;
            default:
                break;
        }

        this.dirty = false;
    }

    /**
     * Hook run on every edit with the editor; empty here.
     */
    protected void preCompile(StyledText jeditor) {
    }

    public void setFocus() {
    }

    /**
     * Same walk as Terminate but matching THREAD_PRECOMP_PERFIX, without printing or touching the
     * thread counter.
     */
    protected void terminatePrecompilerThreads() {
        // find really top group:
        ThreadGroup gp = Thread.currentThread().getThreadGroup();
        ThreadGroup pgp;
        while ((pgp = gp.getParent()) != null) {
            gp = pgp;
        }

        goGroup(gp, THREAD_PRECOMP_PERFIX);
    }

    protected void goThread(Thread t, String prefix) {
        if (t==null) {
            return;
        }
        // Stops any thread whose name starts with prefix; the null check covers empty slots left
        // by enumerate.
        if (t.getName().startsWith(prefix)) {
            t.stop();
        }
    }

    protected void goGroup(ThreadGroup g, String prefix) {
        if (g==null) {
            return;
        }
        int numThreads = g.activeCount();
        int numGroups = g.activeGroupCount();
        Thread[] threads = new Thread[numThreads];
        ThreadGroup[] groups = new ThreadGroup[numGroups];
        g.enumerate(threads, false);
        g.enumerate(groups, false);
        for (int i = 0; i < numThreads; i++) {
            goThread(threads[i], prefix);
        }
        for (int i = 0; i < numGroups; i++) {
            goGroup(groups[i], prefix);
        }
    }
}

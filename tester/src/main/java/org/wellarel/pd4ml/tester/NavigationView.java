package org.wellarel.pd4ml.tester;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.wellarel.html.doc.Document;
import org.wellarel.html.doc.PD4MLHtmlParser;

/**
 * The test cases: a tree of the folders and test case files (.htm, .html, and read-only .dxl)
 * under a root folder. Selecting a file opens its HTML into the HTML view and its Java code into
 * the Java code view, and renders it in the result views. A test case file is the HTML followed
 * by the Java code in a comment between "[PD4ML API Code]" marker lines, as AbstractCodeEditor
 * saves it.
 */
public class NavigationView extends ViewPart {

    /**
     * The editors write these markers on save and splitTestCase looks for them literally, so the
     * spacing must stay exactly as it is.
     */
    private static final String CODE_START = "<!--  [PD4ML API Code]";
    private static final String CODE_END = "[PD4ML API Code]  -->";

    /**
     * The HTML a new test case starts with, written by "Save as Default" into the working
     * directory.
     */
    private static final String TEMPLATE_FILE = "defaultdoc.htm";

    private TreeViewer viewer;
    private File root;

    private File file;
    private String encoding;
    /**
     * The saved test case {html, java}, shared with the editors, which write into it on save.
     */
    private String[] testCase;
    /**
     * The test case as the result views show it: the saved one with the applied edits.
     */
    private String[] applied;

    public void init(IViewSite site, IMemento memento) throws PartInitException {
        init(site);
        // The working directory is the root unless a saved root is still a folder.
        root = new File(System.getProperty("user.dir"));
        if (memento == null) {
            return;
        }
        IMemento m = memento.getChild("navigation-view");
        if (m != null && m.getString("root") != null) {
            File dir = new File(m.getString("root"));
            if (dir.isDirectory()) {
                root = dir;
            }
        }
    }

    public void saveState(IMemento memento) {
        // The key names must match the ones init reads.
        IMemento child = memento.createChild("navigation-view");
        child.putString("root", root.getAbsolutePath());
    }

    public void createPartControl(Composite parent) {
        parent.setLayout(new FormLayout());

        viewer = new TreeViewer(parent, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
        viewer.setContentProvider(new FileContentProvider());
        viewer.setLabelProvider(new LabelProvider() {
            public String getText(Object element) {
                return ((File) element).getName();
            }

            public Image getImage(Object element) {
                ISharedImages images = PlatformUI.getWorkbench().getSharedImages();
                return images.getImage(((File) element).isDirectory()
                    ? ISharedImages.IMG_OBJ_FOLDER : ISharedImages.IMG_OBJ_FILE);
            }
        });
        // folders first, then by name
        viewer.setComparator(new ViewerComparator() {
            public int category(Object element) {
                // Category 0 sorts folders before files. Within a category, items are ordered by
                // their labels.
                return ((File) element).isDirectory() ? 0 : 1;
            }
        });
        viewer.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                File selected = (File) ((IStructuredSelection) event.getSelection()).getFirstElement();
                // Folders and the already open file are ignored, so selecting the open file again
                // does not reload it over its edits.
                if (selected != null && selected.isFile() && !selected.equals(file)) {
                    openTestCase(selected, false);
                }
            }
        });
        viewer.setInput(root);
        FormData fd_tree = new FormData();
        fd_tree.top = new FormAttachment(0, 4);
        fd_tree.left = new FormAttachment(0, 2);
        fd_tree.right = new FormAttachment(100, -2);
        // Leaves 32 px below the tree for the button row.
        fd_tree.bottom = new FormAttachment(100, -32);
        viewer.getTree().setLayoutData(fd_tree);

        Button btnNewFile = new Button(parent, SWT.NONE);
        btnNewFile.setText("New Test");
        btnNewFile.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                create(true);
            }
        });
        FormData fd_btnNewFile = new FormData();
        fd_btnNewFile.top = new FormAttachment(viewer.getTree(), 4);
        fd_btnNewFile.left = new FormAttachment(0, 2);
        btnNewFile.setLayoutData(fd_btnNewFile);

        Button btnNewFolder = new Button(parent, SWT.NONE);
        btnNewFolder.setText("New Folder");
        btnNewFolder.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                create(false);
            }
        });
        FormData fd_btnNewFolder = new FormData();
        fd_btnNewFolder.top = new FormAttachment(viewer.getTree(), 4);
        fd_btnNewFolder.left = new FormAttachment(btnNewFile, 6);
        btnNewFolder.setLayoutData(fd_btnNewFolder);

        Button btnRoot = new Button(parent, SWT.NONE);
        btnRoot.setText("Root...");
        btnRoot.setToolTipText(root.getAbsolutePath());
        btnRoot.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                DirectoryDialog dlg = new DirectoryDialog(viewer.getControl().getShell());
                dlg.setFilterPath(root.getAbsolutePath());
                dlg.setText("Select Test Case Folder");
                dlg.setMessage("Select a directory");
                String dir = dlg.open();
                if (dir != null) {
                    // The open test case stays open. The new root is kept only through saveState.
                    root = new File(dir);
                    ((Button) e.widget).setToolTipText(dir);
                    viewer.setInput(root);
                }
            }
        });
        FormData fd_btnRoot = new FormData();
        fd_btnRoot.top = new FormAttachment(viewer.getTree(), 4);
        fd_btnRoot.right = new FormAttachment(100, -2);
        btnRoot.setLayoutData(fd_btnRoot);
    }

    public void setFocus() {
        viewer.getControl().setFocus();
    }

    /**
     * Takes the text of an editor (type 1 Java code, 2 HTML) as the current test case and renders
     * it in every result view; a hidden view renders it when it is brought to front.
     */
    public void updateViews(String text, int type) {
        // Before any file is opened, there is nothing to render.
        if (applied == null) {
            return;
        }
        // Only the edited half is replaced. Any type other than JAVA_EDITOR counts as HTML.
        applied[type == AbstractCodeEditor.JAVA_EDITOR ? 1 : 0] = text;
        IViewReference[] refs = getSite().getPage().getViewReferences();
        for (int i = 0; i < refs.length; i++) {
            // getView(true) restores a view that has not been created yet.
            IViewPart v = refs[i].getView(true);
            if (v instanceof RenderBase) {
                ((RenderBase) v).updateView(file, new String[] {applied[0], applied[1]}, encoding);
            }
        }
    }

    /**
     * Opens a test case file into the editors and renders it. Unsaved edits of the editors are
     * offered for saving first.
     *
     * @param template the file is a new one made from the default template: the HTML view offers
     *                 "Save as Default"
     */
    private void openTestCase(File selected, boolean template) {
        HtmlView htmlView = (HtmlView) findView("org.wellarel.pd4ml.tester.HtmlView");
        JavaCodeView javaView = (JavaCodeView) findView(JavaCodeView.ID);
        // The prompts come before loading, so a save still writes the editors' old file.
        if (htmlView != null && htmlView.isDirty()) {
            htmlView.promptForSave();
        }
        if (javaView != null && javaView.isDirty()) {
            javaView.promptForSave();
        }

        // Only the extension decides whether a file is treated as read-only XML.
        boolean xml = selected.getName().toLowerCase().endsWith(".dxl");
        String[] loaded;
        try {
            loaded = readTestCase(selected, xml);
        } catch (IOException e) {
            e.printStackTrace();
            // On a read failure, file, encoding and the editors keep the previous test case.
            return;
        }

        file = selected;
        encoding = loaded[2];
        testCase = new String[] {loaded[0], loaded[1]};
        // applied starts as a separate copy, so applied edits never change testCase.
        applied = new String[] {testCase[0], testCase[1]};
        System.out.println("opened " + selected.getAbsolutePath() + " (" + encoding + ")");

        if (htmlView != null) {
            // Both editors share testCase: index 0 is HTML, index 1 is Java. Only the HTML view is
            // ever told the file came from the template.
            htmlView.openFile(selected, testCase, 0, template, xml);
        }
        if (javaView != null) {
            javaView.openFile(selected, testCase, 1, false, xml);
        }
        // Renders the loaded test case. Writing applied[0] back into itself changes nothing.
        updateViews(applied[0], AbstractCodeEditor.HTML_EDITOR);
    }

    private IViewPart findView(String id) {
        IViewReference[] refs = getSite().getPage().getViewReferences();
        for (int i = 0; i < refs.length; i++) {
            if (id.equals(refs[i].getId())) {
                // Returns null when no view with this id is on the page.
                return refs[i].getView(true);
            }
        }
        return null;
    }

    /**
     * Makes a new test case (from the default template, if one was saved) or folder in the
     * selected folder, or in the folder of the selected file.
     */
    private void create(boolean createFile) {
        File dir = root;
        File selected = (File) ((IStructuredSelection) viewer.getSelection()).getFirstElement();
        if (selected != null) {
            // With a file selected, the new item goes next to it.
            dir = selected.isDirectory() ? selected : selected.getParentFile();
        }
        NewFileDialog dialog = new NewFileDialog(viewer.getControl().getShell(), dir, null, createFile);
        // Cancelled, or no name given: nothing is created.
        if (dialog.open() != Window.OK || dialog.getName() == null) {
            return;
        }
        File created = new File(dir, dialog.getName());
        try {
            if (createFile) {
                // A relative name, so the template is read from the working directory, not from
                // the root.
                File template = new File(TEMPLATE_FILE);
                OutputStream out = new FileOutputStream(created);
                // With no saved template, the new test case is an empty file.
                if (template.isFile()) {
                    out.write(readFile(template));
                }
                out.close();
            } else if (!created.mkdir()) {
                System.out.println("cannot create folder " + created.getAbsolutePath());
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // Refreshed first, so the new file or folder exists in the tree before it is selected.
        viewer.refresh();
        // opened before it is selected, so the selection does not open it again as a plain file
        if (createFile) {
            openTestCase(created, true);
        }
        viewer.setSelection(new StructuredSelection(created), true);
    }

    /**
     * Reads a test case file in the charset its HTML declares.
     *
     * @param xml the file is read-only XML (.dxl): all of it is HTML, with no Java code
     * @return {html, java, encoding}
     */
    static String[] readTestCase(File selected, boolean xml) throws IOException {
        byte[] bytes = readFile(selected);
        // Bytes read as ISO8859_1 keep every byte, enough to find the charset of the document.
        String text = new String(bytes, 0, bytes.length, java.nio.charset.StandardCharsets.ISO_8859_1);
        String fileEncoding = detectEncoding(selected, text);
        try {
            // Decoded again in the charset the document declares.
            text = new String(bytes, fileEncoding);
        } catch (UnsupportedEncodingException e) {
            System.out.println("unsupported encoding " + fileEncoding + ", read as ISO8859_1");
            // text keeps the ISO8859_1 decoding, which matches the encoding now reported.
            fileEncoding = "ISO8859_1";
        }
        String[] split = xml ? new String[] {text, ""} : splitTestCase(text);
        return new String[] {split[0], split[1], fileEncoding};
    }

    /**
     * The charset the document declares, as the parser finds it; ISO8859_1 if it declares none.
     */
    private static String detectEncoding(File file, String html) {
        // Used when the parser finds no document.
        String fileEncoding = "ISO8859_1";
        try {
            PD4MLHtmlParser parser =
                new PD4MLHtmlParser(new StringReader(html), file.toURL(), null, null,
                    null, null, false, null, null, false, null, null, -1.0, false, null);
            Document doc = parser.buildDocument(null);
            if (doc != null) {
                fileEncoding = doc.getEncoding();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return fileEncoding;
    }

    private static byte[] readFile(File f) throws IOException {
        InputStream in = new FileInputStream(f);
        try {
            // InputStream.readAllBytes needs Java 9 or later.
            return in.readAllBytes();
        } finally {
            in.close();
        }
    }

    /**
     * Splits the text of a test case file into {html, java}: the Java code stands in a comment
     * between the line CODE_START and the line CODE_END after the HTML. A file without the
     * comment is all HTML, with no Java code.
     */
    static String[] splitTestCase(String text) {
        // The last start marker is used, so the marker text can appear earlier in the HTML.
        int start = text.lastIndexOf(CODE_START);
        // A start marker with no end marker after it leaves the whole file as HTML.
        int end = start < 0 ? -1 : text.indexOf(CODE_END, start);
        if (end < 0) {
            return new String[] {text, ""};
        }
        // The line separator before the start marker belongs to the file format, not to the HTML.
        String html = dropLineEnd(text.substring(0, start));
        int codeStart = start + CODE_START.length();
        // the marker line ends with a line separator
        if (text.startsWith("\r\n", codeStart)) {
            codeStart += 2;
        } else if (codeStart < end && text.charAt(codeStart) == '\n') {
            codeStart++;
        }
        // A single line "<!--  [PD4ML API Code]  -->" matches both markers. end then lies inside
        // the start marker and the Java code is empty.
        String java = codeStart <= end ? dropLineEnd(text.substring(codeStart, end)) : "";
        return new String[] {html, java};
    }

    /**
     * The text without the one line separator it ends with.
     */
    private static String dropLineEnd(String s) {
        // Only one separator is removed: "a\n\n" gives "a\n".
        if (s.endsWith("\r\n")) {
            return s.substring(0, s.length() - 2);
        } else if (s.endsWith("\n")) {
            return s.substring(0, s.length() - 1);
        }
        return s;
    }

    /**
     * The folders and test case files under a folder.
     */
    private static class FileContentProvider implements ITreeContentProvider {

        public Object[] getElements(Object inputElement) {
            return getChildren(inputElement);
        }

        public Object[] getChildren(Object parentElement) {
            File[] files = ((File) parentElement).listFiles(new FileFilter() {
                public boolean accept(File f) {
                    // Hidden folders are left out. Files are matched by extension only, ignoring
                    // case.
                    return f.isDirectory() ? !f.isHidden() : isTestCase(f.getName().toLowerCase());
                }
            });
            // listFiles returns null for an unreadable or vanished folder, so an empty list is
            // shown instead.
            return files == null ? new Object[0] : files;
        }

        public Object getParent(Object element) {
            return ((File) element).getParentFile();
        }

        public boolean hasChildren(Object element) {
            // Every folder gets an expander, even an empty one.
            return ((File) element).isDirectory();
        }

        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        }

        public void dispose() {
        }

        private static boolean isTestCase(String name) {
            return name.endsWith(".htm") || name.endsWith(".html") || name.endsWith(".dxl");
        }
    }
}

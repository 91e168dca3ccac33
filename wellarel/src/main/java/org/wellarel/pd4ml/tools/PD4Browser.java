/*
 * A Swing desktop tool that previews an HTML page and converts it to PDF or RTF. The preview is
 * built by the library's own HTML parser, painted into an image, and shown in a scrolling pane. A
 * conversion takes the address in the address box, writes a temporary PDF or RTF file, and opens
 * that file with an external viewer command. When main gets both a source and a destination
 * argument, it renders straight to the file and exits instead. PD4Browser owns the window and the
 * address history. The nested PD4Converter holds every setting: it loads them from the static
 * configFile when it is constructed, saves them back on exit, and performs conversions with the
 * library renderer. Loading, PDF and RTF work each run on a new thread through OperationThread,
 * which shows a busy panel while the work runs. main must set configFile before any converter is
 * created, and initGUI must run before loadHistory or renderPage because both use the components
 * it builds.
 */
package org.wellarel.pd4ml.tools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.ComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

import org.wellarel.html.doc.Document;
import org.wellarel.html.doc.PD4MLHtmlParser;
import org.wellarel.pd4ml.PD4ML;
import org.wellarel.pd4ml.PD4PageMark;
import org.wellarel.pd4ml.PD4Util;
import org.wellarel.pd4ml.pdf.PD4Device;

/**
 * The frame itself. It keeps one parsed Document and renders it again whenever the window is
 * resized, at the new viewport width.
 */
public class PD4Browser extends JFrame
    implements HyperlinkListener
{
    /**
     * Set while a render is queued on the event thread, so a burst of resize events schedules only
     * one renderPage. It is cleared after that render finishes.
     */
    protected boolean dirty;
    /**
     * Plain 11-point face (style 0 is Font.PLAIN), shared by the zoom labels and the HTML width
     * label.
     */
    private static final Font labelFont = new Font("Tahoma", 0, 11);
    /**
     * Editable address box. Index 0 holds the most recent entry, and exit saves the first ten
     * items as history.0 to history.9.
     */
    private JComboBox urlCombo;
    /**
     * Holds every setting and performs conversions. The options dialog writes into it directly
     * through this package-visible field.
     */
    PD4Converter converter;
    private JLabel picture;
    /**
     * The last document built by loadDocument. It is null until the first load, and while it is
     * null renderPage only updates the width label.
     */
    protected Document document;
    /**
     * Kept after loading because renderPage records its profile checkpoints through it. renderPage
     * reaches those calls only when document is non-null, and loadDocument sets document right
     * after creating the parser.
     */
    private PD4MLHtmlParser parser;
    /**
     * Profiling switch handed to each new parser through setProfile. It starts false.
     */
    private boolean profile;
    /**
     * Directory for temporary output files, read from the dir.tmp property. When it is null,
     * File.createTempFile uses the system default temporary directory.
     */
    private static String tempDir;
    /**
     * Properties file that PD4Converter reads in its constructor and writes in saveProperties.
     * main assigns it from -config or a default name before any converter exists.
     */
    private static File configFile = null;
    /**
     * Fixed locations checked in order on systems whose file separator is "/". The first existing
     * regular file becomes the PDF viewer.
     */
    private String acroReaderPaths[] = {
        "/usr/bin/acroread", "/usr/local/bin/acroread", "/bin/acroread", "/sbin/acroread", "/usr/X11R6/bin/acroread"
    };
    /**
     * Relative paths appended to each windowsProgramDirs entry. The constructor tries every path
     * under one directory before moving on to the next directory.
     */
    private String windowsAcrobatPaths[] = {
        "/Adobe/Reader 13.0/Reader/AcroRd32.exe", "/Adobe/Reader 12.0/Reader/AcroRd32.exe", "/Adobe/Reader 11.0/Reader/AcroRd32.exe", "/Adobe/Reader 10.0/Reader/AcroRd32.exe", "/Adobe/Reader 9.0/Reader/AcroRd32.exe", "/Adobe/Reader 8.0/Reader/AcroRd32.exe", "/Adobe/Acrobat 13.0/Acrobat/AcroRd32.exe", "/Adobe/Acrobat 12.0/Acrobat/AcroRd32.exe", "/Adobe/Acrobat 11.0/Acrobat/AcroRd32.exe", "/Adobe/Acrobat 10.0/Acrobat/AcroRd32.exe", 
        "/Adobe/Acrobat 9.0/Acrobat/AcroRd32.exe", "/Adobe/Acrobat 13.0/Reader/AcroRd32.exe", "/Adobe/Acrobat 12.0/Reader/AcroRd32.exe", "/Adobe/Acrobat 11.0/Reader/AcroRd32.exe", "/Adobe/Acrobat 10.0/Reader/AcroRd32.exe", "/Adobe/Acrobat 9.0/Reader/AcroRd32.exe", "/Adobe/Acrobat 9.0/Reader/AcroRd32.exe", "/Adobe/Acrobat 8.0/Reader/AcroRd32.exe", "/Adobe/Acrobat 7.0/Reader/AcroRd32.exe", "/Adobe/Acrobat 6.0/Reader/AcroRd32.exe", 
        "/Adobe/Acrobat 5.0/Reader/AcroRd32.exe"
    };
    /**
     * Program roots tried in order for the PDF viewer search on backslash-separator systems.
     */
    private String windowsProgramDirs[] = {
        "C:/Program Files", "C:/Programme", "C:/Program Files (x86)", "C:/Programme (x86)", "D:/Program Files", "D:/Programme", "D:/Program Files (x86)", "D:/Programme (x86)"
    };
    /**
     * The single fixed location checked for the RTF viewer on "/"-separator systems.
     */
    private String openOfficePaths[] = {
        "/usr/local/bin/openoffice"
    };
    /**
     * Relative paths appended to each windowsRtfRoots entry for the RTF viewer search. The order
     * decides which match wins.
     */
    private String wordPaths[] = {
        "/Microsoft Office/OFFICE19/winword.exe", "/Microsoft Office/OFFICE18/winword.exe", "/Microsoft Office/OFFICE17/winword.exe", "/Microsoft Office/OFFICE16/winword.exe", "/Microsoft Office/OFFICE15/winword.exe", "/Microsoft Office/OFFICE14/winword.exe", "/Microsoft Office/OFFICE13/winword.exe", "/Microsoft Office/OFFICE12/winword.exe", "/Microsoft Office/OFFICE11/winword.exe", "/system32/write.exe"
    };
    /**
     * Roots for the RTF search. They repeat the program roots and add two system directories, so
     * the last relative path can match under those.
     */
    private String windowsRtfRoots[] = {
        "C:/Program Files", "C:/Programme", "C:/Program Files (x86)", "C:/Programme (x86)", "D:/Program Files", "D:/Programme", "D:/Program Files (x86)", "D:/Programme (x86)", "C:/windows", "D:/windows"
    };
    /**
     * Set by applyOptions when a change needs the page reloaded: the render patch flag, the proxy
     * host or the proxy port. The Options menu handler clears it before showing the dialog and
     * reloads if it is set once the modal dialog returns.
     */
    protected boolean optionsChanged;
    /**
     * Status label showing the viewport width used for layout. renderPage refreshes it on every
     * call.
     */
    HtmlWidthLabel widthLabel;
    /**
     * Hosts the rendered picture. OperationThread swaps its view to busyPanel and back. Its
     * viewport width is the layout width for the preview and for conversions, and exit saves it as
     * userSpace.width.
     */
    JScrollPane scrollPane;
    /**
     * White panel holding the busy icon. It is shown in place of the picture while a background
     * operation runs.
     */
    private JPanel busyPanel;
    /**
     * Cache of the constants class that render searches for the page-format field. It stays null
     * until the first conversion fills it.
     */
    static Class pd4mlConstantsClass;

    /**
     * Refills the address box from the saved keys history.0 up to history.9, stopping at the first
     * missing key. A gap therefore hides every later entry. Must run after initGUI has created
     * urlCombo.
     */
    private void loadHistory()
    {
        for(int i = 0; i < 10; i++)
        {
            // Uses the one-argument getProperty, which is not the form that PD4Converter overrides
            // to trim values.
            String item = converter.properties.getProperty((new StringBuffer()).append("history.").append(i).toString());
            if(item != null)
            {
                // Inserting at index i keeps the saved order, so history.0 becomes the first
                // entry.
                urlCombo.insertItemAt(item, i);
                continue;
            }
            // The built-in start address is added only when no history exists at all. A later gap
            // just ends the loop.
            if(i == 0)
                urlCombo.insertItemAt("http://converter.example/", 0);
            break;
        }
    }

    /**
     * Creates the converter, which loads the saved settings immediately, then chooses the external
     * viewer commands. A non-empty viewer.executeble or viewer.rtf.executeble property wins.
     * Otherwise the search depends on the file separator: a backslash scans root-and-path
     * combinations, a slash checks a fixed list, and anything else uses the command "open". When a
     * search finds nothing, the converter's default viewer names remain.
     */
    public PD4Browser()
    {
        super();
        dirty = false;
        profile = false;
        optionsChanged = false;
        // The PD4Converter constructor reads configFile, so main or another caller must have set
        // it before this line.
        converter = new PD4Converter();
        String property = converter.properties.getProperty("viewer.executeble");
        if(property == null || property.length() == 0)
        {
            // A separator of "\\" selects the Windows-style search over program roots, and "/"
            // selects the Unix-style list of fixed paths.
            String fs = System.getProperty("file.separator");
            if(fs.equals("\\"))
            {
                // Labelled so that the first match ends both nested loops. For example, a match
                // under the first root stops the search before any later root is checked.
                searchPdf:
                for(int i = 0; i < windowsProgramDirs.length; i++)
                {
                    String dir = windowsProgramDirs[i];
                    for(int j = 0; j < windowsAcrobatPaths.length; j++)
                    {
                        String tmp = (new StringBuffer()).append(dir).append(windowsAcrobatPaths[j]).toString();
                        File f = new File(tmp);
                        // Only an existing regular file qualifies. A directory of the same name is
                        // skipped and the search continues.
                        if(!f.exists() || !f.isFile())
                            continue;
                        converter.pdfViewerPath = tmp;
                        break searchPdf;
                    }

                }

            } else
            if(fs.equals("/"))
            {
                for(int i = 0; i < acroReaderPaths.length; i++)
                {
                    String tmp = acroReaderPaths[i];
                    File f = new File(tmp);
                    if(f.exists() && f.isFile())
                    {
                        converter.pdfViewerPath = tmp;
                        break;
                    }
                }

            } else
            {
                // Any other separator falls back to the plain command name "open".
                converter.pdfViewerPath = "open";
            }
        } else
        {
            // An explicit property value is used as is, without checking that the file exists.
            // generatePdf checks existence later and asks for a viewer if needed.
            converter.pdfViewerPath = property;
        }
        // The same selection is made for the RTF viewer, using its own property, roots and
        // candidate lists.
        String rtfProperty = converter.properties.getProperty("viewer.rtf.executeble");
        if(rtfProperty == null || rtfProperty.length() == 0)
        {
            String fs = System.getProperty("file.separator");
            if(fs.equals("\\"))
            {
                // As with the PDF search, the first existing file across all roots and paths ends
                // both loops.
                searchRtf:
                for(int i = 0; i < windowsRtfRoots.length; i++)
                {
                    String dir = windowsRtfRoots[i];
                    for(int j = 0; j < wordPaths.length; j++)
                    {
                        String tmp = (new StringBuffer()).append(dir).append(wordPaths[j]).toString();
                        File f = new File(tmp);
                        if(!f.exists() || !f.isFile())
                            continue;
                        converter.rtfViewerPath = tmp;
                        break searchRtf;
                    }

                }

            } else
            if(fs.equals("/"))
            {
                for(int i = 0; i < openOfficePaths.length; i++)
                {
                    String tmp = openOfficePaths[i];
                    File f = new File(tmp);
                    if(f.exists() && f.isFile())
                    {
                        converter.rtfViewerPath = tmp;
                        break;
                    }
                }

            } else
            {
                converter.rtfViewerPath = "open";
            }
        } else
        {
            converter.rtfViewerPath = rtfProperty;
        }
    }

    /**
     * Formats a colour as #rrggbb in lower-case hex, padding each channel to two digits. For
     * example, red 255, green 8, blue 0 gives "#ff0800". Alpha is dropped. The options dialog and
     * the saved properties hold this text, and Color.decode can read it back.
     */
    private static String colorToHex(Color color)
    {
        String colorStr = "#";
        String temp = Integer.toHexString(color.getRed());
        if(temp.length() < 2)
            temp = (new StringBuffer()).append("0").append(temp).toString();
        colorStr = (new StringBuffer()).append(colorStr).append(temp).toString();
        temp = Integer.toHexString(color.getGreen());
        if(temp.length() < 2)
            temp = (new StringBuffer()).append("0").append(temp).toString();
        colorStr = (new StringBuffer()).append(colorStr).append(temp).toString();
        temp = Integer.toHexString(color.getBlue());
        if(temp.length() < 2)
            temp = (new StringBuffer()).append("0").append(temp).toString();
        colorStr = (new StringBuffer()).append(colorStr).append(temp).toString();
        return colorStr;
    }

    /**
     * Builds the whole main window: the address row with GO, PDF and RTF buttons, the File, Edit
     * and About menus, the scrolling picture with a ruler, the width and zoom labels, and the busy
     * panel. It also applies the saved size and position and adds the resize listener. Any
     * exception is printed, and the frame is left as far as construction got.
     */
    public void initGUI()
    {
        try
        {
            addWindowListener(new WindowAdapter() {

                // Closing the window goes through exit, so history and settings are saved before
                // the process ends.
                public void windowClosing(WindowEvent evt)
                {
                    exit();
                }

            });
            setTitle("PD4ML Converter");
            urlCombo = new JComboBox();
            // Both picking and editing in the address box arrive here. handleUrlAction tells them
            // apart by the action command.
            urlCombo.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent evt)
                {
                    handleUrlAction(evt);
                }

            });
            // Selecting all the text on focus lets a typed address replace the old one directly.
            urlCombo.getEditor().getEditorComponent().addFocusListener(new FocusListener() {

                public void focusGained(FocusEvent arg0)
                {
                    ((JTextField)urlCombo.getEditor().getEditorComponent()).selectAll();
                }

                public void focusLost(FocusEvent focusevent)
                {
                }

            });
            // GO reloads whatever the box currently shows, without changing the history order.
            JButton goButton = new JButton();
            goButton.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent evt)
                {
                    onGo(evt);
                }

            });
            // The PDF and RTF buttons each start a background conversion of the current address.
            JButton pdfButton = new JButton();
            pdfButton.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent evt)
                {
                    onPdf(evt);
                }

            });
            JButton rtfButton = new JButton();
            rtfButton.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent evt)
                {
                    onRtf(evt);
                }

            });
            JPanel urlPanel = new JPanel(new GridBagLayout());
            getContentPane().setLayout(new BorderLayout());
            urlCombo.setEditable(true);
            urlCombo.setAutoscrolls(true);
            // Anchor 10 is CENTER and fill 2 is HORIZONTAL, with weightx 1.0, so the address box
            // takes all spare width. The buttons use fill 0 (NONE) and keep their 60 by 22 size.
            urlPanel.add(urlCombo, new GridBagConstraints(0, 0, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(5, 5, 5, 0), 0, 0));
            goButton.setText("GO");
            goButton.setPreferredSize(new Dimension(60, 22));
            urlPanel.add(goButton, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(5, 5, 5, 0), 0, 0));
            pdfButton.setText("PDF");
            pdfButton.setPreferredSize(new Dimension(60, 22));
            urlPanel.add(pdfButton, new GridBagConstraints(2, 0, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(5, 5, 5, 0), 0, 0));
            rtfButton.setText("RTF");
            rtfButton.setPreferredSize(new Dimension(60, 22));
            // Only the last button gets a right inset, closing the row with a 5-pixel margin.
            urlPanel.add(rtfButton, new GridBagConstraints(3, 0, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(5, 5, 5, 5), 0, 0));
            getContentPane().add("North", urlPanel);
            JMenuBar menuBar1 = new JMenuBar();
            JMenu fileMenu = new JMenu();
            JMenuItem jMenuItem1 = new JMenuItem();
            JSeparator jSeparatorFile = new JSeparator();
            JMenuItem exitMenu = new JMenuItem();
            JMenu editMenu = new JMenu();
            JMenuItem optionsMenu = new JMenuItem();
            JMenu aboutMenu = new JMenu();
            JMenuItem jMenuItem2 = new JMenuItem();
            setJMenuBar(menuBar1);
            fileMenu.setText("File");
            fileMenu.setVisible(true);
            menuBar1.add(fileMenu);
            jMenuItem1.setPreferredSize(new Dimension(150, 16));
            jMenuItem1.setText("Open local file...");
            jMenuItem1.setVisible(true);
            jMenuItem1.setBounds(new Rectangle(5, 5, 100, 30));
            jMenuItem1.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent event)
                {
                    openLocalFile();
                }

            });
            fileMenu.add(jMenuItem1);
            jSeparatorFile.setLayout(null);
            jSeparatorFile.setVisible(true);
            jSeparatorFile.setBounds(new Rectangle(5, 5, 100, 30));
            fileMenu.add(jSeparatorFile);
            exitMenu.setText("Exit");
            exitMenu.setVisible(true);
            exitMenu.setBounds(new Rectangle(5, 5, 100, 30));
            exitMenu.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent evt)
                {
                    exit();
                }

            });
            fileMenu.add(exitMenu);
            editMenu.setText("Edit");
            editMenu.setVisible(true);
            menuBar1.add(editMenu);
            optionsMenu.setText("Options...");
            optionsMenu.setVisible(true);
            optionsMenu.setPreferredSize(new Dimension(100, 16));
            optionsMenu.setBounds(new Rectangle(5, 5, 100, 16));
            optionsMenu.addActionListener(new ActionListener() {

                // Opens the modal options dialog. Because show blocks until the dialog closes,
                // optionsChanged can be checked right afterwards to decide whether to reload.
                public void actionPerformed(ActionEvent event)
                {
                    optionsChanged = false;
                    PD4BrowserOptions dialog = new PD4BrowserOptions(PD4Browser.this);
                    dialog.setResizable(false);
                    dialog.setModal(true);
                    // When PD4Device.isVersionOlder14 is true, the dialog is centred by hand. For
                    // example, a 1280 by 1024 screen and the 500 by 400 dialog give location (390,
                    // 312). Otherwise it is centred on the first frame that Frame.getFrames
                    // returns.
                    if(PD4Device.isVersionOlder14())
                    {
                        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
                        Dimension size = dialog.getSize();
                        dialog.setLocation((screenSize.width - size.width) / 2, (screenSize.height - size.height) / 2);
                    } else
                    {
                        dialog.setLocationRelativeTo(Frame.getFrames()[0]);
                    }
                    dialog.show();
                    if(optionsChanged)
                        startLoading();
                }

            });
            editMenu.add(optionsMenu);
            aboutMenu.setText("About");
            aboutMenu.setVisible(true);
            menuBar1.add(aboutMenu);
            jMenuItem2.setText("About...");
            jMenuItem2.setVisible(true);
            jMenuItem2.setPreferredSize(new Dimension(100, 16));
            jMenuItem2.setBounds(new Rectangle(5, 5, 100, 16));
            jMenuItem2.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent event)
                {
                    // The about dialog is made modal and placed the same way as the options
                    // dialog.
                    PD4BrowserAbout dialog = new PD4BrowserAbout(PD4Browser.this);
                    dialog.setResizable(false);
                    dialog.setModal(true);
                    if(PD4Device.isVersionOlder14())
                    {
                        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
                        Dimension size = dialog.getSize();
                        dialog.setLocation((screenSize.width - size.width) / 2, (screenSize.height - size.height) / 2);
                    } else
                    {
                        dialog.setLocationRelativeTo(Frame.getFrames()[0]);
                    }
                    dialog.show();
                }

            });
            aboutMenu.add(jMenuItem2);
            // The picture is a JLabel whose icon is the rendered page image. renderPage replaces
            // that icon on each call.
            picture = new ScrollablePicture(PD4Browser.this);
            picture.setBackground(Color.white);
            // The constants 22 and 31 are VERTICAL_SCROLLBAR_ALWAYS and
            // HORIZONTAL_SCROLLBAR_NEVER. The page is laid out to the viewport width, so only
            // vertical scrolling is offered.
            scrollPane = new JScrollPane(picture, 22, 31);
            scrollPane.setOpaque(false);
            picture.setOpaque(true);
            // Pixel ruler shown above the page as the column header, so it scrolls horizontally
            // with the view.
            Rule headerRuler = new Rule();
            scrollPane.setColumnHeaderView(headerRuler);
            Border shadowBorder = new ShadowBorder();
            Border emptyBorder = new EmptyBorder(5, 5, 5, 5);
            // Five pixels of empty space sit outside the one-pixel frame and its drop shadow.
            scrollPane.setBorder(new CompoundBorder(emptyBorder, shadowBorder));
            getContentPane().add("Center", scrollPane);
            // FlowLayout alignment 3 is LEADING, with 5 pixels between labels and no vertical gap.
            JPanel bottomPanel = new JPanel(new FlowLayout(3, 5, 0));
            widthLabel = new HtmlWidthLabel();
            bottomPanel.add(widthLabel);
            JLabel zoomOut = new JLabel();
            zoomOut.setText("[ -");
            zoomOut.setPreferredSize(new Dimension(16, 17));
            zoomOut.setBorder(new EmptyBorder(0, 0, 7, 0));
            zoomOut.setFont(labelFont);
            // Clicking "[ -" narrows the whole frame, not the label, by one pixel, never below
            // 100. The resize listener then renders again, so the layout width and the width label
            // drop by one.
            zoomOut.addMouseListener(new MouseListener() {

                public void mouseClicked(MouseEvent arg0)
                {
                    Rectangle rectangle = getBounds();
                    rectangle.width--;
                    if(rectangle.width < 100)
                        rectangle.width = 100;
                    setBounds(rectangle);
                }

                public void mouseEntered(MouseEvent arg0)
                {
                }

                public void mouseExited(MouseEvent arg0)
                {
                }

                public void mousePressed(MouseEvent arg0)
                {
                }

                public void mouseReleased(MouseEvent arg0)
                {
                }

            });
            bottomPanel.add(zoomOut);
            JLabel zoomIn = new JLabel();
            zoomIn.setText("+ ]");
            zoomIn.setPreferredSize(new Dimension(16, 17));
            zoomIn.setBorder(new EmptyBorder(0, 0, 7, 0));
            zoomIn.setFont(labelFont);
            // Clicking "+ ]" widens the frame by one pixel, with no upper limit. The resize
            // listener then renders the page again at the new width.
            zoomIn.addMouseListener(new MouseListener() {

                public void mouseClicked(MouseEvent arg0)
                {
                    Rectangle rectangle = getBounds();
                    rectangle.width++;
                    setBounds(rectangle);
                }

                public void mouseEntered(MouseEvent arg0)
                {
                }

                public void mouseExited(MouseEvent arg0)
                {
                }

                public void mousePressed(MouseEvent arg0)
                {
                }

                public void mouseReleased(MouseEvent arg0)
                {
                }

            });
            bottomPanel.add(zoomIn);
            getContentPane().add(bottomPanel, "South");
            busyPanel = new JPanel();
            busyPanel.setBackground(Color.white);
            busyPanel.setLayout(new BorderLayout());
            java.net.URL u = getClass().getResource("/resources/icons/busy.gif");
            ImageIcon busyIcon = new ImageIcon(u);
            busyPanel.add(new JLabel(busyIcon), "Center");
            // Applies the saved size, or the default of 780 by 580, from the converter.
            setSize(new Dimension(converter.windowWidth, converter.windowHeight));
            int x = 0;
            int y = 0;
            // A value of -1 in either coordinate means no position was saved, so the window is
            // centred on the default screen. For a 1920 by 1080 screen at the origin and the
            // default size, that gives (570, 250).
            if(converter.windowX != -1 && converter.windowY != -1)
            {
                x = converter.windowX;
                y = converter.windowY;
            } else
            {
                GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
                Rectangle screenBounds = ge.getDefaultScreenDevice().getDefaultConfiguration().getBounds();
                x = screenBounds.x + (screenBounds.width - converter.windowWidth) / 2;
                y = screenBounds.y + (screenBounds.height - converter.windowHeight) / 2;
            }
            setLocation(x, y);
            addComponentListener(new ComponentListener() {

                public void componentHidden(ComponentEvent componentevent)
                {
                }

                public void componentMoved(ComponentEvent componentevent)
                {
                }

                public void componentResized(ComponentEvent e)
                {
                    // re-render once per burst of resize events
                    if(!dirty)
                    {
                        dirty = true;
                        SwingUtilities.invokeLater(new Runnable() {

                            public void run()
                            {
                                // Clearing dirty after the render lets the next resize schedule a
                                // fresh render.
                                renderPage();
                                dirty = false;
                            }

                        });
                    }
                }

                public void componentShown(ComponentEvent componentevent)
                {
                }

            });
        }
        catch(Exception e)
        {
            e.printStackTrace(System.err);
        }
    }

    /**
     * Lets the user pick a local .html, .htm or .svg file, with directories shown for navigation.
     * It remembers the chosen directory for the next dialog and for the saved settings. The file's
     * file: URL is then added to the address box as the selected entry.
     */
    protected void openLocalFile()
    {
        JFileChooser chooser = new JFileChooser(converter.localFileDir);
        chooser.setFileFilter(new HtmlFilter(PD4Browser.this));
        // 0 is JFileChooser.APPROVE_OPTION. Cancelling the dialog changes nothing.
        if(chooser.showOpenDialog(this) == 0)
        {
            converter.localFileDir = chooser.getCurrentDirectory();
            try
            {
                selectUrl(chooser.getSelectedFile().toURL().toString(), true);
            }
            catch(MalformedURLException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Saves the first ten address entries as history.0 to history.9, then the frame bounds and the
     * current viewport width through saveProperties, and ends the JVM with status 0. Keys beyond
     * the current item count keep whatever value the properties already held.
     */
    protected void exit()
    {
        for(int i = 0; i < 10 && i < urlCombo.getItemCount(); i++)
        {
            String s = urlCombo.getItemAt(i).toString();
            converter.properties.setProperty((new StringBuffer()).append("history.").append(i).toString(), s);
        }

        // The viewport width is stored as userSpace.width, which command-line rendering uses as
        // its HTML width.
        converter.saveProperties(getBounds(), scrollPane.getViewport().getWidth());
        System.exit(0);
    }

    /**
     * Reacts to the address box. On comboBoxChanged, from a list pick or a programmatic selection,
     * the chosen entry moves to the top and a load starts. On comboBoxEdited, from Enter in the
     * editor, the typed text is normalised, an identical older entry is dropped, and the address
     * is added through selectUrl if it parses as a URL. Typed addresses that fail to parse are
     * ignored silently.
     */
    protected void handleUrlAction(ActionEvent event)
    {
        String cmd = event.getActionCommand();
        if("comboBoxChanged".equals(cmd))
        {
            int i = urlCombo.getSelectedIndex();
            // Index 0 already heads the list. For index 3, the item is removed and reinserted at
            // 0, so the most recent pick moves to the front.
            if(i > 0)
            {
                String s = (String)urlCombo.getSelectedItem();
                urlCombo.removeItemAt(i);
                urlCombo.insertItemAt(s, 0);
                urlCombo.setSelectedIndex(0);
                urlCombo.repaint();
            }
            startLoading();
        } else
        if("comboBoxEdited".equals(cmd))
        {
            String selectedItem = (String)urlCombo.getSelectedItem();
            int selectedIndex = urlCombo.getSelectedIndex();
            if(selectedItem.length() > 0)
            {
                if(!selectedItem.startsWith("http://") && !selectedItem.startsWith("https://") && !selectedItem.startsWith("file:"))
                {
                    selectedItem = (new StringBuffer()).append("http://").append(selectedItem).toString();
                    ((JTextField)urlCombo.getEditor().getEditorComponent()).setText(selectedItem);
                    urlCombo.repaint();
                }
                // Backslashes in a file: address become forward slashes, so "file:/C:\docs\a.html"
                // becomes "file:/C:/docs/a.html". indexOf > 0 holds for any backslash, because
                // "file:" fills positions 0 to 4.
                if(selectedItem.startsWith("file:") && selectedItem.indexOf('\\') > 0)
                {
                    selectedItem = selectedItem.replace('\\', '/');
                    ((JTextField)urlCombo.getEditor().getEditorComponent()).setText(selectedItem);
                    urlCombo.repaint();
                }
                // Removes at most one other entry equal to the typed address, so the list holds no
                // duplicate once selectUrl adds it.
                for(int i = 0; i < urlCombo.getItemCount(); i++)
                {
                    if(i == selectedIndex)
                        continue;
                    String item = (String)urlCombo.getItemAt(i);
                    if(selectedItem.equals(item))
                    {
                        urlCombo.removeItemAt(i);
                        break;
                    }
                }

                try
                {
                    // Constructing a URL here is only a syntax check. With highlight false,
                    // selectUrl adds the entry without selecting it.
                    new URL(selectedItem);
                    selectUrl(selectedItem, false);
                }
                catch(MalformedURLException e) { }
            }
        }
    }

    /**
     * Used by showGUI for a start-up address. Highlighting selects the entry, which fires the
     * combo box action and so starts the load.
     */
    private void openUrl(String url)
    {
        selectUrl(url, true);
    }

    /**
     * GO always reloads and reparses the current address, even when it has not changed.
     */
    protected void onGo(ActionEvent event)
    {
        startLoading();
    }

    /**
     * The conversion runs on a worker thread behind the busy panel. The picture comes back when
     * generatePdf returns or throws.
     */
    protected void onPdf(ActionEvent event)
    {
        new OperationThread(new IndeterminateOperation() {

            public void run()
            {
                generatePdf();
            }

        });
    }

    protected void onRtf(ActionEvent event)
    {
        new OperationThread(new IndeterminateOperation() {

            public void run()
            {
                generateRtf();
            }

        });
    }

    /**
     * Converts the current address into a temporary .pdf file, in tempDir if one is set, at the
     * current viewport width. It then launches the PDF viewer with the file. If the viewer path
     * does not name an existing file, the user is asked to browse for one. If there is still no
     * existing file, the PDF is written but not opened. I/O errors are printed, and the file is
     * marked for deletion when the JVM exits.
     */
    protected void generatePdf()
    {
        String selectedItem = (String)urlCombo.getSelectedItem();
        // An empty address does nothing, and no file is created.
        if(selectedItem.length() > 0)
        {
            // Applies the same prefixing as handleUrlAction and shows the result in the editor.
            // PD4Converter.render applies the same rule again.
            if(!selectedItem.startsWith("http://") && !selectedItem.startsWith("https://") && !selectedItem.startsWith("file:"))
            {
                selectedItem = (new StringBuffer()).append("http://").append(selectedItem).toString();
                ((JTextField)urlCombo.getEditor().getEditorComponent()).setText(selectedItem);
                urlCombo.repaint();
            }
            try
            {
                File outputFile = null;
                outputFile = tempDir == null ? File.createTempFile("pd4ml", ".pdf") : File.createTempFile("pd4ml", ".pdf", new File(tempDir));
                outputFile.deleteOnExit();
                converter.render(selectedItem, outputFile, scrollPane.getViewport().getWidth(), false);
                String path = outputFile.getAbsolutePath();
                String cmdExe = null;
                // browseViewer shows its modal chooser from this worker thread. Cancelling keeps
                // the old path, and the second exists check then skips the launch.
                if(!(new File(converter.pdfViewerPath)).exists())
                    browseViewer(false);
                if((new File(converter.pdfViewerPath)).exists())
                {
                    // The viewer path, the configured parameters and the file path are joined with
                    // single spaces into one command string. With empty parameters this yields two
                    // spaces, which Runtime.exec's whitespace splitting ignores.
                    cmdExe = (new StringBuffer()).append(converter.pdfViewerPath).append(" ").append(converter.viewerParams).append(" ").append(path).toString();
                    Runtime.getRuntime().exec(cmdExe);
                }
            }
            catch(IOException e)
            {
                e.printStackTrace(System.err);
            }
        }
    }

    /**
     * Follows the same flow as generatePdf, but passes rtf=true to render, writes a temporary .rtf
     * file and launches the RTF viewer path instead.
     */
    protected void generateRtf()
    {
        String selectedItem = (String)urlCombo.getSelectedItem();
        if(selectedItem.length() > 0)
        {
            if(!selectedItem.startsWith("http://") && !selectedItem.startsWith("https://") && !selectedItem.startsWith("file:"))
            {
                selectedItem = (new StringBuffer()).append("http://").append(selectedItem).toString();
                ((JTextField)urlCombo.getEditor().getEditorComponent()).setText(selectedItem);
                urlCombo.repaint();
            }
            try
            {
                File outputFile = null;
                outputFile = tempDir == null ? File.createTempFile("pd4ml", ".rtf") : File.createTempFile("pd4ml", ".rtf", new File(tempDir));
                outputFile.deleteOnExit();
                converter.render(selectedItem, outputFile, scrollPane.getViewport().getWidth(), true);
                String path = outputFile.getAbsolutePath();
                String cmdExe = null;
                if(!(new File(converter.rtfViewerPath)).exists())
                    browseViewer(true);
                if((new File(converter.rtfViewerPath)).exists())
                {
                    cmdExe = (new StringBuffer()).append(converter.rtfViewerPath).append(" ").append(converter.viewerParams).append(" ").append(path).toString();
                    Runtime.getRuntime().exec(cmdExe);
                }
            }
            catch(IOException e)
            {
                e.printStackTrace(System.err);
            }
        }
    }

    /**
     * Reloads on a worker thread. The busy panel covers the view until loadDocument returns or
     * throws.
     */
    protected void startLoading()
    {
        new OperationThread(new IndeterminateOperation() {

            public void run()
            {
                loadDocument();
            }

        });
    }

    /**
     * Parses the current address into a Document using the converter's font, debug, PDF/A and
     * extra-style settings, then renders it into the preview. It runs on the worker thread created
     * by startLoading.
     */
    protected void loadDocument()
    {
        // Sets the proxySet, proxyHost and proxyPort system properties whenever a host and a
        // non-zero port are configured. These are JVM-wide, and this code does not remove them
        // when the options are later cleared.
        if(converter.proxyHost != null && converter.proxyHost.length() != 0 && converter.proxyPort != 0)
        {
            System.getProperties().setProperty("proxySet", "true");
            System.getProperties().setProperty("proxyHost", converter.proxyHost);
            System.getProperties().setProperty("proxyPort", (new StringBuffer()).append("").append(converter.proxyPort).toString());
        }
        String selectedItem = (String)urlCombo.getSelectedItem();
        // For a null or empty address nothing is parsed, and the previous document stays on
        // screen.
        if(selectedItem != null && selectedItem.length() > 0)
        {
            if(!selectedItem.startsWith("http://") && !selectedItem.startsWith("https://") && !selectedItem.startsWith("file:"))
            {
                selectedItem = (new StringBuffer()).append("http://").append(selectedItem).toString();
                // The prefixed address is added to the box and selected, which also fires the
                // combo box's action listener.
                selectUrl(selectedItem, true);
            }
            URL url = null;
            try
            {
                url = new URL(selectedItem);
            }
            catch(MalformedURLException e)
            {
                // An address that still fails to parse ends the whole process with status 1.
                e.printStackTrace(System.err);
                System.exit(1);
            }
            String ttfFontsDir = null;
            // A blank fonts directory is passed to the parser as null.
            if(converter.ttfFontsDir != null && converter.ttfFontsDir.trim().length() > 0)
                ttfFontsDir = converter.ttfFontsDir;
            parser = new PD4MLHtmlParser(url, ttfFontsDir, converter.serifFont, converter.sansSerifFont, converter.monospaceFont, false, null, null, converter.debugInfo, null, null, -1D, converter.pdfa);
            parser.setProfile(profile);
            // The extra CSS from style.add is attached as one additional style, with the same true
            // flag that render passes to addStyle.
            if(converter.extraStyle != null)
            {
                org.wellarel.html.doc.PD4MLHtmlParser.AdditionalStyle astyles[] = new org.wellarel.html.doc.PD4MLHtmlParser.AdditionalStyle[1];
                astyles[0] = new org.wellarel.html.doc.PD4MLHtmlParser.AdditionalStyle(converter.extraStyle, true);
                parser.setMoreStyles(astyles);
            }
            // Replaces the previous document before rendering. renderPage then lays it out at the
            // current viewport width.
            document = parser.buildDocument(null);
            renderPage();
        }
    }

    /**
     * Makes url an entry of the address box. An exact existing match is reused; otherwise url is
     * inserted at index 0. With highlight true the entry is selected, which fires the combo box's
     * action listener. Existing entries are not moved here; handleUrlAction moves a picked entry
     * to the top.
     */
    final void selectUrl(String url, boolean highlight)
    {
        ComboBoxModel model = urlCombo.getModel();
        int urlIndex = -1;
        for(int i = 0; i < model.getSize(); i++)
            if(url.equals((String)model.getElementAt(i)))
            {
                urlIndex = i;
                break;
            }

        if(urlIndex == -1)
        {
            urlCombo.insertItemAt(url, 0);
            urlIndex = 0;
        }
        if(highlight && urlIndex != -1)
            urlCombo.setSelectedIndex(urlIndex);
    }

    /**
     * Lays the current document out at the viewport width and paints it into a fresh image, which
     * the picture label then shows. The image height is the larger of the content and viewport
     * heights, capped at 48000 pixels. For example, a 2000-pixel page in a 500-pixel viewport
     * gives a 2000-pixel image, while a 300-pixel page is padded to 500 with white. Called on the
     * event thread after a resize, and on worker threads after loading.
     */
    final void renderPage()
    {
        long startTime = System.currentTimeMillis();
        int width = scrollPane.getViewport().getWidth();
        // The label is updated before the null check, so the width shows even before any page is
        // loaded.
        widthLabel.setWidth(width);
        if(document == null)
            return;
        // These preparation steps repeat on every render, including renders of the same document
        // at a new width.
        document.splitContentElementsByScriptGroups();
        document.postParse(0);
        document.layout(width);
        int height = document.getHeight();
        int height2 = scrollPane.getViewport().getHeight();
        if(height > height2)
            height2 = height;
        else
            height = height2;
        // Content below 48000 pixels is not painted, because the image stops at that height.
        if(height > 48000)
            height = 48000;
        // Type 6 is BufferedImage.TYPE_4BYTE_ABGR. A width of 0, when the viewport has not yet
        // been laid out, makes this constructor throw IllegalArgumentException.
        BufferedImage image = new BufferedImage(width, height, 6);
        Graphics g = image.getGraphics();
        g.setColor(Color.white);
        // The white fill is the page background, since a new image of this type starts fully
        // transparent.
        g.fillRect(0, 0, width, height);
        document.paint(0, 0, new Rectangle(0, 0, width, height), g);
        picture.setIcon(new ImageIcon(image));
        // Profiling checkpoints. The second follows repaint, which only queues painting rather
        // than doing it.
        parser.profile("layouted");
        repaint();
        parser.profile("painted");
        // When the document has debug output turned on, the time since this method started is
        // printed.
        if(document.isDebugOn())
        {
            long duration = System.currentTimeMillis() - startTime;
            System.out.println((new StringBuffer()).append("done in ").append(duration).append("ms.").toString());
        }
    }

    /**
     * Entry point with three modes, chosen by the bare arguments left after the options. No bare
     * argument opens an empty browser, one opens the browser at that address, and two convert the
     * first to the second file as PDF and then exit. -config names the settings file, default
     * pd4browser.properties in the working directory. -configure.fonts dir [encoding] only writes
     * the font configuration. Bare arguments after the second are ignored.
     */
    public static void main(String args[])
    {
        int i = 0;
        String configPath = null;
        String src = null;
        String dest = null;
        String fontsDir = null;
        String fontsEncoding = null;
        // Options and bare arguments may be mixed. For "-config my.props page.html out.pdf",
        // configPath is my.props, src is page.html and dest is out.pdf.
        while(i < args.length) 
            if("-configure.fonts".equals(args[i]))
            {
                // -configure.fonts consumes its directory and an optional encoding, then ends
                // argument parsing, so anything after them is ignored.
                i++;
                // A flag at the end of the arguments with no value prints the message and returns
                // without starting anything.
                if(i == args.length)
                {
                    System.out.println("invalid parameters. using default properties file location");
                    return;
                }
                fontsDir = args[i];
                i++;
                if(i < args.length)
                    fontsEncoding = args[i];
                break;
            } else
            if("-config".equals(args[i]))
            {
                i++;
                if(i == args.length)
                {
                    System.out.println("invalid parameters. using default properties file location");
                    return;
                }
                // A later -config overrides an earlier one.
                configPath = args[i];
                i++;
            } else
            if(src == null)
            {
                src = args[i];
                i++;
            } else
            if(dest == null)
            {
                dest = args[i];
                i++;
            } else
            {
                i++;
            }
        // Must be set before any PD4Converter is built, because its constructor loads this file.
        if(configPath != null)
            configFile = new File(configPath);
        else
            configFile = new File("pd4browser.properties");
        // Font mode writes the font properties file for the given directory. If no settings file
        // exists yet, it also creates one whose ttf.fonts.dir is that directory. It then returns
        // without opening the window.
        if(fontsDir != null)
            try
            {
                PD4Util.generateFontPropertiesFile(fontsDir, fontsEncoding);
                if(!configFile.exists())
                {
                    PD4Converter conv = new PD4Converter();
                    conv.ttfFontsDir = fontsDir;
                    // The rectangle is stored as window.x 850, window.y 600, window.width 100 and
                    // window.height 100, and 800 is stored as userSpace.width.
                    conv.saveProperties(new Rectangle(850, 600, 100, 100), 800);
                }
                System.out.println("done.");
                return;
            }
            catch(IOException e)
            {
                e.printStackTrace(System.err);
                return;
            }
        if(src == null && dest == null)
            showGUI(null);
        else
        if(src != null && dest == null)
            showGUI(src);
        else
        {
            // Headless conversion. Width -1 makes render use the saved userSpace.width, and the
            // output here is always PDF. The process exits with status 0 even when the conversion
            // throws.
            PD4Converter conv = new PD4Converter();
            try
            {
                conv.render(src, new File(dest), -1, false);
            }
            catch(IOException e)
            {
                e.printStackTrace(System.err);
            }
            System.exit(0);
        }
    }

    /**
     * Creates and shows the browser window, and the order matters. The constructor loads the
     * settings, and initGUI builds components sized from them. loadHistory needs the address box.
     * The first renderPage only sets the width label, since no document exists yet. A given url is
     * added and selected after the window is visible, which starts its load.
     */
    public static void showGUI(String url)
    {
        try
        {
            PD4Browser frame = new PD4Browser();
            frame.initGUI();
            frame.loadHistory();
            try
            {
                // Tries the Windows look and feel by class name. Where it cannot be loaded, the
                // default look stays and a message is printed.
                UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
                SwingUtilities.updateComponentTreeUI(frame);
            }
            catch(Exception e)
            {
                System.err.println("Could not load LookAndFeel");
            }
            frame.renderPage();
            frame.setVisible(true);
            if(url != null)
                frame.openUrl(url);
        }
        catch(Exception e)
        {
            e.printStackTrace(System.err);
        }
    }

    /**
     * Handles activated hyperlinks from a JEditorPane. Frame-targeted links are passed to that
     * pane's HTMLDocument; other links become the selected address-box entry, which starts loading
     * them. Entered and exited events are ignored.
     */
    public void hyperlinkUpdate(HyperlinkEvent event)
    {
        if(event.getEventType() == javax.swing.event.HyperlinkEvent.EventType.ACTIVATED)
        {
            JEditorPane jeditorpane = (JEditorPane)event.getSource();
            if(event instanceof HTMLFrameHyperlinkEvent)
            {
                HTMLFrameHyperlinkEvent evt = (HTMLFrameHyperlinkEvent)event;
                HTMLDocument doc = (HTMLDocument)jeditorpane.getDocument();
                doc.processHTMLFrameHyperlinkEvent(evt);
            } else
            {
                try
                {
                    // Failures here, such as a link event with no URL, are printed rather than
                    // thrown.
                    selectUrl(event.getURL().toString(), true);
                }
                catch(Throwable t)
                {
                    t.printStackTrace(System.err);
                }
            }
        }
    }

    /**
     * Shows a file chooser that starts in the last viewer directory. On approval it stores the
     * chosen file as the RTF or PDF viewer and remembers its directory; cancelling changes
     * nothing. The path is not validated here; callers check File.exists.
     */
    protected void browseViewer(boolean isRtf)
    {
        if(isRtf)
        {
            JFileChooser chooser = new JFileChooser(converter.viewerDir);
            chooser.setDialogTitle("Browse for RTF Viewer");
            if(chooser.showOpenDialog(this) == 0)
            {
                converter.viewerDir = chooser.getCurrentDirectory();
                converter.rtfViewerPath = chooser.getSelectedFile().getPath();
            }
        } else
        {
            JFileChooser chooser = new JFileChooser(converter.viewerDir);
            chooser.setDialogTitle("Browse for PDF Viewer");
            if(chooser.showOpenDialog(this) == 0)
            {
                converter.viewerDir = chooser.getCurrentDirectory();
                converter.pdfViewerPath = chooser.getSelectedFile().getPath();
            }
        }
    }

    /**
     * Replaces every occurrence of subj in tree with repl, scanning left to right and resuming
     * after each inserted replacement, so the replacement text is never searched again. A null
     * tree or subj returns tree unchanged. A null repl deletes the matches. The options dialog
     * uses it to turn line breaks into a literal backslash-n and back.
     */
    private static String replaceAll(String tree, String subj, String repl)
    {
        if(tree == null)
            return tree;
        if(subj == null)
            return tree;
        if(repl == null)
            repl = "";
        // For "x--y--z" with "--" replaced by "+", the first match at 1 gives "x+y--z". The search
        // resumes at 2 and finds the next match at 3, and the result is "x+y+z".
        for(int index = tree.indexOf(subj); index != -1; index = tree.indexOf(subj, repl.length() + index))
            tree = (new StringBuffer()).append(tree.substring(0, index)).append(repl).append(tree.substring(subj.length() + index)).toString();

        return tree;
    }

    /**
     * Loads a class by name and turns ClassNotFoundException into NoClassDefFoundError. render's
     * reflective lookup therefore fails with an Error rather than a checked exception, and none of
     * render's catch clauses handles it.
     */
    static Class classForName(String s)
    {
        try
        {
            return Class.forName(s);
        }
        catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Runs one IndeterminateOperation on a new thread named "IndeterminateOperation" as soon as it
     * is constructed; callers keep no reference to it. The busy panel is shown before the
     * operation runs, and finish puts the picture back whatever the outcome.
     */
    private class OperationThread
    {

        private Thread thread;

        public OperationThread(final IndeterminateOperation iOperation)
        {
            thread = new Thread(new Runnable() {

                public void run()
                {
                    try
                    {
                        scrollPane.setViewportView(busyPanel);
                        iOperation.run();
                        finish(true);
                    }
                    catch(InterruptedException e)
                    {
                        // An InterruptedException ends the operation quietly. Any other Throwable
                        // is printed after the picture has been restored.
                        finish(false);
                    }
                    catch(Throwable t)
                    {
                        finish(false);
                        t.printStackTrace();
                    }
                }

            }, "IndeterminateOperation");
            thread.start();
        }

        /**
         * Drops the thread reference and restores the rendered picture in the scroll pane, after
         * both success and failure.
         */
        private synchronized void finish(boolean done)
        {
            thread = null;
            scrollPane.setViewportView(picture);
        }
    }

    /**
     * A unit of work for OperationThread. It may throw InterruptedException to stop early, and the
     * thread treats that as an ordinary end with no stack trace.
     */
    public interface IndeterminateOperation
    {

        public abstract void run()
            throws InterruptedException;
    }

    /**
     * File-chooser filter for openLocalFile. It lists directories and files ending in .html, .htm
     * or .svg, in any letter case.
     */
    public static class HtmlFilter extends FileFilter
    {

        private final PD4Browser browser;

        public boolean accept(File f)
        {
            String ext;
            if(f.isDirectory())
                return true;
            ext = getExtension(f);
            if(ext == null)
                return false;
            if(ext.equals("html") || ext.equals("htm") || ext.equals("svg"))
                return true;
            return false;
        }

        /**
         * Returns the lower-cased text after the last dot, or null when there is no dot or the dot
         * is the first or last character. For example, "Page.HTM" gives "htm", while ".hidden" and
         * "name." give null.
         */
        private String getExtension(File file)
        {
            String ext = null;
            String s = file.getName();
            int i = s.lastIndexOf('.');
            if(i > 0 && i < s.length() - 1)
                ext = s.substring(i + 1).toLowerCase();
            return ext;
        }

        public String getDescription()
        {
            return "Just HTMLs";
        }

        public HtmlFilter(PD4Browser browser)
        {
            this.browser = browser;
        }
    }

    /**
     * Modal about dialog of 400 by 300 pixels. Its panel draws a background image, with version
     * and contact labels at fixed positions. Clicking the panel or OK closes it.
     */
    public static class PD4BrowserAbout extends JDialog
    {

        final PD4Browser browser;

        public void initGUI()
        {
            try
            {
                PD4Panel contentPane = new PD4Panel(browser, "/resources/dialogs/about.gif");
                // A null layout makes each label's setBounds its final position on the image.
                contentPane.setLayout(null);
                contentPane.addMouseListener(new MouseAdapter() {

                    public void mouseClicked(MouseEvent evt)
                    {
                        dispose();
                    }

                });
                BorderLayout thisLayout = new BorderLayout();
                getContentPane().setLayout(thisLayout);
                thisLayout.setHgap(0);
                thisLayout.setVgap(0);
                setSize(new Dimension(400, 300));
                JPanel buttonPanel = new JPanel();
                FlowLayout buttonPanelLayout = new FlowLayout();
                // FlowLayout alignment 2 is RIGHT, which puts OK at the right edge.
                buttonPanelLayout.setAlignment(2);
                buttonPanel.setLayout(buttonPanelLayout);
                JButton jButton = new JButton(" OK ");
                jButton.addActionListener(new ActionListener() {

                    public void actionPerformed(ActionEvent event)
                    {
                        dispose();
                    }

                });
                buttonPanel.add(jButton);
                // probes HTML template support; the result is not used
                String templ = "test";
                PD4PageMark testMark = new PD4PageMark();
                boolean templatesSupported = true;
                try
                {
                    testMark.setHtmlTemplate(templ);
                    if(!templ.equals(testMark.getHtmlTemplate()))
                        templatesSupported = false;
                }
                catch(Throwable t)
                {
                    templatesSupported = false;
                }
                // The version string comes from the library at run time.
                String version = PD4ML.getVersion();
                Font versionFont = new Font("Tahoma", 1, 15);
                JLabel jLabel1 = new JLabel((new StringBuffer()).append("version: ").append(version).toString());
                jLabel1.setFont(versionFont);
                jLabel1.setBounds(180, 30, 200, 20);
                contentPane.add(jLabel1);
                Font infoFont = new Font("Tahoma", 0, 12);
                JLabel jLabel2 = new JLabel("web: http://converter.example");
                jLabel2.setFont(infoFont);
                jLabel2.setBounds(180, 100, 200, 20);
                contentPane.add(jLabel2);
                JLabel jLabel3 = new JLabel("tech support: support@converter.example");
                jLabel3.setFont(infoFont);
                jLabel3.setBounds(180, 120, 200, 20);
                contentPane.add(jLabel3);
                JLabel jLabel4 = new JLabel("sales: sales@converter.example");
                jLabel4.setFont(infoFont);
                jLabel4.setBounds(180, 140, 200, 20);
                contentPane.add(jLabel4);
                // Date.getYear counts from 1900, so subtracting 100 gives the year within the
                // century, floored at 4. A single-digit result gets a leading zero in the label.
                int year = Math.max(4, (new Date()).getYear() - 100);
                JLabel jLabel5 = new JLabel((new StringBuffer()).append("Copyright \ufffd2004-").append(year >= 10 ? "" : "0").append(year).append(" Example Software").toString());
                jLabel5.setFont(infoFont);
                jLabel5.setBounds(180, 180, 200, 20);
                contentPane.add(jLabel5);
                getContentPane().add(contentPane);
                getContentPane().add("South", buttonPanel);
            }
            catch(Exception e)
            {
                e.printStackTrace(System.err);
            }
        }

        /**
         * The dialog builds its contents in the constructor; callers only size, place and show it.
         */
        public PD4BrowserAbout(PD4Browser mainFrame)
        {
            super(mainFrame, "About PD4ML Converter", true);
            browser = mainFrame;
            initGUI();
        }
    }

    /**
     * Modal options dialog with six tabs: page format, rendering, PDF viewer, connection, header
     * and footer. Its fields are filled from the converter when it opens. Apply or OK copies them
     * back through applyOptions, while Cancel closes without copying. Values go straight into
     * browser.converter, so they take effect at the next render and are saved on exit.
     */
    public static class PD4BrowserOptions extends JDialog
    {

        protected JTextField viewerPathField;
        protected JComboBox pageFormatBox;
        protected JCheckBox landscapeBox;
        protected JTextField marginTopField;
        protected JTextField marginLeftField;
        protected JTextField marginRightField;
        protected JTextField marginBottomField;
        protected JComboBox insetsUnitsBox;
        protected JCheckBox patchBox;
        protected JCheckBox splitBox;
        protected JTextField viewerParamsField;
        protected JTextField proxyHostField;
        protected JTextField proxyPortField;
        protected JTextField headerHeightField;
        protected JTextField headerSkipField;
        protected JTextField headerFontSizeField;
        protected JTextField headerColorField;
        protected JTextField headerTitleField;
        protected JComboBox headerTitleAlignBox;
        protected JTextField headerPageNumField;
        protected JComboBox headerPageNumAlignBox;
        protected JTextField headerInitPageField;
        protected JTextField footerHeightField;
        protected JTextField footerSkipField;
        protected JTextField footerFontSizeField;
        protected JTextField footerColorField;
        protected JTextField footerTitleField;
        protected JComboBox footerTitleAlignBox;
        protected JTextField footerPageNumField;
        protected JComboBox footerPageNumAlignBox;
        protected JTextField footerInitPageField;
        final PD4Browser browser;

        /**
         * Builds each tab as a PD4Panel with a background image and absolutely positioned
         * controls, then the button row. populateFields runs last, after every field exists.
         */
        public void initGUI()
        {
            try
            {
                JTabbedPane tabs = new JTabbedPane();
                PD4Panel dummyPanel = new PD4Panel(browser, "/resources/dialogs/options1.gif");
                dummyPanel.setLayout(null);
                // render uses these names as field names of the constants class, so each item must
                // match such a field exactly. "A4" is preselected until populateFields applies the
                // saved format.
                pageFormatBox = new JComboBox();
                pageFormatBox.setBounds(29, 32, 120, 21);
                pageFormatBox.addItem("A10");
                pageFormatBox.addItem("A9");
                pageFormatBox.addItem("A8");
                pageFormatBox.addItem("A7");
                pageFormatBox.addItem("A6");
                pageFormatBox.addItem("A5");
                pageFormatBox.addItem("A4");
                pageFormatBox.addItem("A3");
                pageFormatBox.addItem("A2");
                pageFormatBox.addItem("A1");
                pageFormatBox.addItem("A0");
                pageFormatBox.addItem("ISOB5");
                pageFormatBox.addItem("ISOB4");
                pageFormatBox.addItem("ISOB3");
                pageFormatBox.addItem("ISOB2");
                pageFormatBox.addItem("ISOB1");
                pageFormatBox.addItem("ISOB0");
                pageFormatBox.addItem("HALFLETTER");
                pageFormatBox.addItem("LETTER");
                pageFormatBox.addItem("TABLOID");
                pageFormatBox.addItem("LEDGER");
                pageFormatBox.addItem("NOTE");
                pageFormatBox.addItem("LEGAL");
                pageFormatBox.addItem("ArchA");
                pageFormatBox.addItem("ArchB");
                pageFormatBox.addItem("ArchC");
                pageFormatBox.addItem("ArchD");
                pageFormatBox.addItem("ArchE");
                pageFormatBox.addItem("ArchE1");
                pageFormatBox.setSelectedItem("A4");
                dummyPanel.add(pageFormatBox);
                landscapeBox = new JCheckBox("");
                landscapeBox.setOpaque(false);
                landscapeBox.setBounds(23, 93, 150, 20);
                dummyPanel.add(landscapeBox);
                marginTopField = new JTextField();
                marginTopField.setBounds(282, 32, 30, 20);
                dummyPanel.add(marginTopField);
                marginLeftField = new JTextField();
                marginLeftField.setBounds(282, 57, 30, 20);
                dummyPanel.add(marginLeftField);
                marginRightField = new JTextField();
                marginRightField.setBounds(282, 81, 30, 20);
                dummyPanel.add(marginRightField);
                marginBottomField = new JTextField();
                marginBottomField.setBounds(282, 105, 30, 20);
                dummyPanel.add(marginBottomField);
                // The units choice "mm" makes render use millimetre insets; any other value gives
                // point insets.
                insetsUnitsBox = new JComboBox();
                insetsUnitsBox.setBounds(212, 137, 99, 21);
                insetsUnitsBox.addItem("mm");
                insetsUnitsBox.addItem("points");
                insetsUnitsBox.setSelectedIndex(0);
                dummyPanel.add(insetsUnitsBox);
                PD4Panel tabPanel12 = new PD4Panel(browser, "/resources/dialogs/options2.gif");
                tabPanel12.setLayout(null);
                patchBox = new JCheckBox("");
                patchBox.setOpaque(false);
                patchBox.setBounds(21, 26, 150, 20);
                tabPanel12.add(patchBox);
                splitBox = new JCheckBox("");
                splitBox.setOpaque(false);
                splitBox.setBounds(21, 46, 150, 20);
                tabPanel12.add(splitBox);
                PD4Panel dummyPanel1 = new PD4Panel(browser, "/resources/dialogs/options3.gif");
                dummyPanel1.setLayout(null);
                viewerPathField = new JTextField();
                viewerPathField.setBounds(93, 30, 150, 20);
                dummyPanel1.add(viewerPathField);
                viewerParamsField = new JTextField();
                viewerParamsField.setBounds(93, 55, 150, 20);
                dummyPanel1.add(viewerParamsField);
                JButton browseBtn = new JButton("Browse...");
                // browseViewer writes the converter's PDF viewer path at once, so a chosen viewer
                // stays even if the dialog is then cancelled. The field is refreshed to show the
                // new path.
                browseBtn.addActionListener(new ActionListener() {

                    public void actionPerformed(ActionEvent event)
                    {
                        browser.browseViewer(false);
                        viewerPathField.setText(browser.converter.pdfViewerPath);
                        viewerPathField.repaint();
                    }

                });
                browseBtn.setBounds(252, 28, 80, 22);
                dummyPanel1.add(browseBtn);
                PD4Panel dummyPanel2 = new PD4Panel(browser, "/resources/dialogs/options4.gif");
                dummyPanel2.setLayout(null);
                proxyHostField = new JTextField();
                proxyHostField.setBounds(93, 30, 95, 20);
                dummyPanel2.add(proxyHostField);
                proxyPortField = new JTextField();
                proxyPortField.setBounds(93, 55, 45, 20);
                dummyPanel2.add(proxyPortField);
                PD4Panel headerPanel = new PD4Panel(browser, "/resources/dialogs/options5.gif");
                headerPanel.setLayout(null);
                headerHeightField = new JTextField();
                headerHeightField.setBounds(153, 30, 30, 20);
                headerPanel.add(headerHeightField);
                headerSkipField = new JTextField();
                headerSkipField.setBounds(153, 55, 30, 20);
                headerPanel.add(headerSkipField);
                headerFontSizeField = new JTextField();
                headerFontSizeField.setBounds(292, 30, 30, 20);
                headerPanel.add(headerFontSizeField);
                headerColorField = new JTextField();
                headerColorField.setBounds(292, 55, 75, 20);
                headerPanel.add(headerColorField);
                headerTitleField = new JTextField();
                headerTitleField.setBounds(153, 115, 215, 20);
                headerPanel.add(headerTitleField);
                headerTitleAlignBox = new JComboBox();
                headerTitleAlignBox.setBounds(153, 140, 55, 21);
                headerTitleAlignBox.addItem("left");
                headerTitleAlignBox.addItem("center");
                headerTitleAlignBox.addItem("right");
                headerTitleAlignBox.setSelectedIndex(0);
                headerPanel.add(headerTitleAlignBox);
                headerPageNumField = new JTextField();
                headerPageNumField.setBounds(153, 200, 215, 20);
                headerPanel.add(headerPageNumField);
                headerPageNumAlignBox = new JComboBox();
                headerPageNumAlignBox.setBounds(153, 225, 55, 21);
                headerPageNumAlignBox.addItem("left");
                headerPageNumAlignBox.addItem("center");
                headerPageNumAlignBox.addItem("right");
                headerPageNumAlignBox.setSelectedIndex(0);
                headerPanel.add(headerPageNumAlignBox);
                headerInitPageField = new JTextField();
                headerInitPageField.setBounds(338, 225, 30, 20);
                headerPanel.add(headerInitPageField);
                // The footer tab reuses the header tab's background image and an identical layout
                // of controls.
                PD4Panel footerPanel = new PD4Panel(browser, "/resources/dialogs/options5.gif");
                footerPanel.setLayout(null);
                footerHeightField = new JTextField();
                footerHeightField.setBounds(153, 30, 30, 20);
                footerPanel.add(footerHeightField);
                footerSkipField = new JTextField();
                footerSkipField.setBounds(153, 55, 30, 20);
                footerPanel.add(footerSkipField);
                footerFontSizeField = new JTextField();
                footerFontSizeField.setBounds(292, 30, 30, 20);
                footerPanel.add(footerFontSizeField);
                footerColorField = new JTextField();
                footerColorField.setBounds(292, 55, 75, 20);
                footerPanel.add(footerColorField);
                footerTitleField = new JTextField();
                footerTitleField.setBounds(153, 115, 215, 20);
                footerPanel.add(footerTitleField);
                footerTitleAlignBox = new JComboBox();
                footerTitleAlignBox.setBounds(153, 140, 55, 21);
                footerTitleAlignBox.addItem("left");
                footerTitleAlignBox.addItem("center");
                footerTitleAlignBox.addItem("right");
                footerTitleAlignBox.setSelectedIndex(0);
                footerPanel.add(footerTitleAlignBox);
                footerPageNumField = new JTextField();
                footerPageNumField.setBounds(153, 200, 215, 20);
                footerPanel.add(footerPageNumField);
                footerPageNumAlignBox = new JComboBox();
                footerPageNumAlignBox.setBounds(153, 225, 55, 21);
                footerPageNumAlignBox.addItem("left");
                footerPageNumAlignBox.addItem("center");
                footerPageNumAlignBox.addItem("right");
                footerPageNumAlignBox.setSelectedIndex(0);
                footerPanel.add(footerPageNumAlignBox);
                footerInitPageField = new JTextField();
                footerInitPageField.setBounds(338, 225, 30, 20);
                footerPanel.add(footerInitPageField);
                // Tabs appear in the order of these calls.
                tabs.addTab("Page Format", dummyPanel);
                tabs.addTab("Rendering", tabPanel12);
                tabs.addTab("PDF Viewer", dummyPanel1);
                tabs.addTab("Connection", dummyPanel2);
                tabs.addTab("Header", headerPanel);
                tabs.addTab("Footer", footerPanel);
                BorderLayout thisLayout = new BorderLayout();
                getContentPane().setLayout(thisLayout);
                thisLayout.setHgap(0);
                thisLayout.setVgap(0);
                // This 500 by 400 size is what the browser reads when it centres the dialog by
                // hand.
                setSize(new Dimension(500, 400));
                JPanel buttonPanel = new JPanel();
                FlowLayout buttonPanelLayout = new FlowLayout();
                buttonPanelLayout.setAlignment(2);
                buttonPanel.setLayout(buttonPanelLayout);
                JButton applyBtn = new JButton("Apply");
                applyBtn.addActionListener(new ActionListener() {

                    public void actionPerformed(ActionEvent event)
                    {
                        // Apply copies the fields without closing the dialog. Any reload still
                        // waits until the dialog closes.
                        applyOptions();
                    }

                });
                buttonPanel.add(applyBtn);
                JButton jButton = new JButton(" OK ");
                jButton.addActionListener(new ActionListener() {

                    public void actionPerformed(ActionEvent event)
                    {
                        applyOptions();
                        dispose();
                    }

                });
                buttonPanel.add(jButton);
                JButton jButton2 = new JButton("Cancel");
                jButton2.addActionListener(new ActionListener() {

                    public void actionPerformed(ActionEvent event)
                    {
                        dispose();
                    }

                });
                buttonPanel.add(jButton2);
                getContentPane().add(tabs);
                getContentPane().add("South", buttonPanel);
                // populateFields needs every control created above, so it must stay the final
                // step.
                populateFields();
            }
            catch(Exception e)
            {
                e.printStackTrace(System.err);
            }
        }

        /**
         * Opens a second, separate options dialog for the same browser rather than showing this
         * one. Being modal, it blocks in setVisible until it closes.
         */
        public void showGUI()
        {
            try
            {
                PD4BrowserOptions frame = new PD4BrowserOptions(browser);
                frame.setVisible(true);
            }
            catch(Exception e)
            {
                e.printStackTrace(System.err);
            }
        }

        /**
         * Copies every control into the converter. Margins and the proxy port turn negative
         * numbers into their absolute value; text that is not a number falls back to 10 for
         * margins or 0 for the port, and the field is rewritten. Header and footer numbers that
         * fail to parse or are out of range keep the previous setting. optionsChanged is raised
         * only when the render patch flag, the proxy host or the proxy port changes.
         */
        protected void applyOptions()
        {
            if(pageFormatBox.getSelectedItem() != null)
                browser.converter.pageFormat = pageFormatBox.getSelectedItem().toString();
            browser.converter.landscape = landscapeBox.isSelected();
            try
            {
                browser.converter.marginTop = Integer.parseInt(marginTopField.getText());
                // For example, "-5" becomes 5, and "abc" becomes 10 with the field reset to "10".
                if(browser.converter.marginTop < 0)
                    browser.converter.marginTop = -browser.converter.marginTop;
            }
            catch(NumberFormatException nfe)
            {
                browser.converter.marginTop = 10;
                marginTopField.setText("10");
            }
            try
            {
                browser.converter.marginLeft = Integer.parseInt(marginLeftField.getText());
                if(browser.converter.marginLeft < 0)
                    browser.converter.marginLeft = -browser.converter.marginLeft;
            }
            catch(NumberFormatException nfe)
            {
                browser.converter.marginLeft = 10;
                marginLeftField.setText("10");
            }
            try
            {
                browser.converter.marginRight = Integer.parseInt(marginRightField.getText());
                if(browser.converter.marginRight < 0)
                    browser.converter.marginRight = -browser.converter.marginRight;
            }
            catch(NumberFormatException nfe)
            {
                browser.converter.marginRight = 10;
                marginRightField.setText("10");
            }
            try
            {
                browser.converter.marginBottom = Integer.parseInt(marginBottomField.getText());
                if(browser.converter.marginBottom < 0)
                    browser.converter.marginBottom = -browser.converter.marginBottom;
            }
            catch(NumberFormatException nfe)
            {
                browser.converter.marginBottom = 10;
                marginBottomField.setText("10");
            }
            if(insetsUnitsBox.getSelectedItem() != null)
                browser.converter.insetsUnits = insetsUnitsBox.getSelectedItem().toString();
            // Only a real change raises optionsChanged, so an unchanged flag does not force a
            // reload.
            if(browser.converter.renderPatch != patchBox.isSelected())
            {
                browser.optionsChanged = true;
                browser.converter.renderPatch = patchBox.isSelected();
            }
            browser.converter.splitRendering = splitBox.isSelected();
            // The viewer path and parameters are taken as typed, with no check that the file
            // exists.
            browser.converter.pdfViewerPath = viewerPathField.getText();
            browser.converter.viewerParams = viewerParamsField.getText();
            // Compared as text, so clearing the host field counts as a change even when the port
            // stays the same.
            if(!proxyHostField.getText().equals(browser.converter.proxyHost))
            {
                browser.optionsChanged = true;
                browser.converter.proxyHost = proxyHostField.getText();
            }
            int oldPort = browser.converter.proxyPort;
            try
            {
                browser.converter.proxyPort = Integer.parseInt(proxyPortField.getText());
                if(browser.converter.proxyPort < 0)
                    browser.converter.proxyPort = -browser.converter.proxyPort;
            }
            catch(NumberFormatException nfe)
            {
                browser.converter.proxyPort = 0;
                proxyPortField.setText("0");
            }
            // A port change also triggers a reload, for example from 8080 to 0 when the field
            // holds "abc".
            if(oldPort != browser.converter.proxyPort)
                browser.optionsChanged = true;
            try
            {
                int height = Integer.parseInt(headerHeightField.getText());
                // The value goes both into the header mark and into headerHeight, which is the
                // value saveProperties stores. Negative values are ignored.
                if(height >= 0)
                    browser.converter.header.setAreaHeight(browser.converter.headerHeight = height);
            }
            catch(NumberFormatException e) { }
            try
            {
                int skip = Integer.parseInt(headerSkipField.getText());
                if(skip >= 0)
                    browser.converter.header.setPagesToSkip(skip);
            }
            catch(NumberFormatException e) { }
            try
            {
                int fontSize = Integer.parseInt(headerFontSizeField.getText());
                // A font size must be positive, so 0 is ignored.
                if(fontSize > 0)
                    browser.converter.header.setFontSize(fontSize);
            }
            catch(NumberFormatException e) { }
            try
            {
                // Color.decode reads forms such as "#ff0800" or "0xff0800". An unreadable value
                // leaves the colour unchanged.
                Color clr = Color.decode(headerColorField.getText());
                browser.converter.header.setColor(clr);
            }
            catch(Exception e) { }
            String s = headerTitleField.getText();
            // An empty template becomes null. Otherwise, a backslash followed by n typed in the
            // field becomes a real line break, the reverse of populateFields.
            if(s.length() == 0)
                s = null;
            else
                s = PD4Browser.replaceAll(s, "\\n", "\n");
            browser.converter.header.setTitleTemplate(s);
            // The list position (0 left, 1 center, 2 right) is passed as the alignment value.
            // populateFields maps back through the named PD4PageMark constants.
            if(headerTitleAlignBox.getSelectedItem() != null)
                browser.converter.header.setTitleAlignment(headerTitleAlignBox.getSelectedIndex());
            s = headerPageNumField.getText();
            if(s.length() == 0)
                s = null;
            else
                s = PD4Browser.replaceAll(s, "\\n", "\n");
            browser.converter.header.setPageNumberTemplate(s);
            if(headerPageNumAlignBox.getSelectedItem() != null)
                browser.converter.header.setPageNumberAlignment(headerPageNumAlignBox.getSelectedIndex());
            try
            {
                int initPage = Integer.parseInt(headerInitPageField.getText());
                // The initial page number may be 0 or more; negative values are ignored.
                if(initPage >= 0)
                    browser.converter.header.setInitialPageNumber(initPage);
            }
            catch(NumberFormatException e) { }
            // The footer fields follow the same rules as the header fields above.
            try
            {
                int height = Integer.parseInt(footerHeightField.getText());
                if(height >= 0)
                    browser.converter.footer.setAreaHeight(browser.converter.footerHeight = height);
            }
            catch(NumberFormatException e) { }
            try
            {
                int skip = Integer.parseInt(footerSkipField.getText());
                if(skip >= 0)
                    browser.converter.footer.setPagesToSkip(skip);
            }
            catch(NumberFormatException e) { }
            try
            {
                int fontSize = Integer.parseInt(footerFontSizeField.getText());
                if(fontSize > 0)
                    browser.converter.footer.setFontSize(fontSize);
            }
            catch(NumberFormatException e) { }
            try
            {
                Color clr = Color.decode(footerColorField.getText());
                browser.converter.footer.setColor(clr);
            }
            catch(Exception e) { }
            String footerTemplate = footerTitleField.getText();
            if(footerTemplate.length() == 0)
                footerTemplate = null;
            else
                footerTemplate = PD4Browser.replaceAll(footerTemplate, "\\n", "\n");
            browser.converter.footer.setTitleTemplate(footerTemplate);
            if(footerTitleAlignBox.getSelectedItem() != null)
                browser.converter.footer.setTitleAlignment(footerTitleAlignBox.getSelectedIndex());
            footerTemplate = footerPageNumField.getText();
            if(footerTemplate.length() == 0)
                footerTemplate = null;
            else
                footerTemplate = PD4Browser.replaceAll(footerTemplate, "\\n", "\n");
            browser.converter.footer.setPageNumberTemplate(footerTemplate);
            if(footerPageNumAlignBox.getSelectedItem() != null)
                browser.converter.footer.setPageNumberAlignment(footerPageNumAlignBox.getSelectedIndex());
            try
            {
                int initPage = Integer.parseInt(footerInitPageField.getText());
                if(initPage >= 0)
                    browser.converter.footer.setInitialPageNumber(initPage);
            }
            catch(NumberFormatException e) { }
        }

        /**
         * Loads the controls from the converter. Real line breaks in templates are shown as
         * backslash-n so they fit in one-line fields. Each alignment constant is mapped to its
         * list text. An alignment matching none of the three constants yields "", which is not a
         * list item, so that box keeps its current selection.
         */
        protected void populateFields()
        {
            pageFormatBox.setSelectedItem(browser.converter.pageFormat);
            landscapeBox.setSelected(browser.converter.landscape);
            marginTopField.setText((new StringBuffer()).append("").append(browser.converter.marginTop).toString());
            marginLeftField.setText((new StringBuffer()).append("").append(browser.converter.marginLeft).toString());
            marginRightField.setText((new StringBuffer()).append("").append(browser.converter.marginRight).toString());
            marginBottomField.setText((new StringBuffer()).append("").append(browser.converter.marginBottom).toString());
            // An insets unit that is not in the list likewise leaves "mm" selected.
            insetsUnitsBox.setSelectedItem(browser.converter.insetsUnits);
            patchBox.setSelected(browser.converter.renderPatch);
            splitBox.setSelected(browser.converter.splitRendering);
            viewerPathField.setText(browser.converter.pdfViewerPath);
            viewerParamsField.setText(browser.converter.viewerParams);
            proxyHostField.setText(browser.converter.proxyHost);
            proxyPortField.setText((new StringBuffer()).append("").append(browser.converter.proxyPort).toString());
            headerHeightField.setText((new StringBuffer()).append("").append(browser.converter.headerHeight).toString());
            headerSkipField.setText((new StringBuffer()).append("").append(browser.converter.header.getPagesToSkip()).toString());
            headerFontSizeField.setText((new StringBuffer()).append("").append(browser.converter.header.getFontSize()).toString());
            // colorToHex gives the #rrggbb text that applyOptions decodes back.
            headerColorField.setText(PD4Browser.colorToHex(browser.converter.header.getColor()));
            // replaceAll returns null for a null template, and setText(null) leaves the field
            // empty.
            headerTitleField.setText(PD4Browser.replaceAll(browser.converter.header.getTitleTemplate(), "\n", "\\n"));
            String item = "";
            switch(browser.converter.header.getTitleAlignment())
            {
            case PD4PageMark.LEFT_ALIGN:
                item = "left";
                break;
            case PD4PageMark.CENTER_ALIGN:
                item = "center";
                break;
            case PD4PageMark.RIGHT_ALIGN:
                item = "right";
                break;
            }
            headerTitleAlignBox.setSelectedItem(item);
            headerPageNumField.setText(PD4Browser.replaceAll(browser.converter.header.getPageNumberTemplate(), "\n", "\\n"));
            item = "";
            switch(browser.converter.header.getPageNumberAlignment())
            {
            case PD4PageMark.LEFT_ALIGN:
                item = "left";
                break;
            case PD4PageMark.CENTER_ALIGN:
                item = "center";
                break;
            case PD4PageMark.RIGHT_ALIGN:
                item = "right";
                break;
            }
            headerPageNumAlignBox.setSelectedItem(item);
            headerInitPageField.setText((new StringBuffer()).append("").append(browser.converter.header.getInitialPageNumber()).toString());
            footerHeightField.setText((new StringBuffer()).append("").append(browser.converter.footerHeight).toString());
            footerSkipField.setText((new StringBuffer()).append("").append(browser.converter.footer.getPagesToSkip()).toString());
            footerFontSizeField.setText((new StringBuffer()).append("").append(browser.converter.footer.getFontSize()).toString());
            footerColorField.setText(PD4Browser.colorToHex(browser.converter.footer.getColor()));
            footerTitleField.setText(PD4Browser.replaceAll(browser.converter.footer.getTitleTemplate(), "\n", "\\n"));
            item = "";
            switch(browser.converter.footer.getTitleAlignment())
            {
            case PD4PageMark.LEFT_ALIGN:
                item = "left";
                break;
            case PD4PageMark.CENTER_ALIGN:
                item = "center";
                break;
            case PD4PageMark.RIGHT_ALIGN:
                item = "right";
                break;
            }
            footerTitleAlignBox.setSelectedItem(item);
            footerPageNumField.setText(PD4Browser.replaceAll(browser.converter.footer.getPageNumberTemplate(), "\n", "\\n"));
            item = "";
            switch(browser.converter.footer.getPageNumberAlignment())
            {
            case PD4PageMark.LEFT_ALIGN:
                item = "left";
                break;
            case PD4PageMark.CENTER_ALIGN:
                item = "center";
                break;
            case PD4PageMark.RIGHT_ALIGN:
                item = "right";
                break;
            }
            footerPageNumAlignBox.setSelectedItem(item);
            footerInitPageField.setText((new StringBuffer()).append("").append(browser.converter.footer.getInitialPageNumber()).toString());
        }

        /**
         * Fields are cleared before initGUI builds and fills them. browser must be set before
         * initGUI, because the panels and populateFields read it.
         */
        public PD4BrowserOptions(PD4Browser mainFrame)
        {
            super(mainFrame, "Options", true);
            viewerPathField = null;
            pageFormatBox = null;
            landscapeBox = null;
            marginTopField = null;
            marginLeftField = null;
            marginRightField = null;
            marginBottomField = null;
            insetsUnitsBox = null;
            patchBox = null;
            splitBox = null;
            viewerParamsField = null;
            proxyHostField = null;
            proxyPortField = null;
            headerHeightField = null;
            headerSkipField = null;
            headerFontSizeField = null;
            headerColorField = null;
            headerTitleField = null;
            headerTitleAlignBox = null;
            headerPageNumField = null;
            headerPageNumAlignBox = null;
            headerInitPageField = null;
            footerHeightField = null;
            footerSkipField = null;
            footerFontSizeField = null;
            footerColorField = null;
            footerTitleField = null;
            footerTitleAlignBox = null;
            footerPageNumField = null;
            footerPageNumAlignBox = null;
            footerInitPageField = null;
            browser = mainFrame;
            initGUI();
        }
    }

    /**
     * Transparent panel that paints an image resource at its top-left corner and then its child
     * components on top. It serves as the background of the dialog tabs and the about box.
     */
    public static class PD4Panel extends JPanel
    {

        String resourcePath;
        ImageIcon icon;
        Image image;
        private final PD4Browser browser;

        /**
         * The image is drawn before super.paintComponent. Because the panel is not opaque, the
         * superclass does not paint a background over it.
         */
        public void paintComponent(Graphics g)
        {
            g.drawImage(image, 0, 0, this);
            super.paintComponent(g);
        }

        public PD4Panel(PD4Browser browser1, String path)
        {
            super();
            browser = browser1;
            resourcePath = null;
            icon = null;
            image = null;
            setOpaque(false);
            resourcePath = (new StringBuffer()).append("").append(path).toString();
            // The path is resolved through this class's getResource. The leading "/" used by the
            // callers makes it a path from the classpath root.
            java.net.URL u = getClass().getResource(resourcePath);
            icon = new ImageIcon(u);
            image = icon.getImage();
        }
    }

    /**
     * Draws a one-pixel outline in the look-and-feel shadow colour, plus a two-pixel soft drop
     * shadow on the right and bottom. This is why the insets are 1 on top and left and 3 on bottom
     * and right.
     */
    public static class ShadowBorder extends AbstractBorder
    {

        private static final Insets borderInsets = new Insets(1, 1, 3, 3);


        public Insets getBorderInsets(Component c)
        {
            return borderInsets;
        }

        /**
         * Draws relative to (x, y). The outline uses the full shadow colour, the next column and
         * row alpha 170, and the outermost alpha 70, so the shadow fades outward. For a 10 by 8
         * area, the outline's right edge is column 7 and its bottom row is row 5, with shadow in
         * columns 8 to 9 and rows 6 to 7.
         */
        public void paintBorder(Component c, Graphics g, int x, int y, int w, int h)
        {
            Color shadow = UIManager.getColor("controlShadow");
            // Falls back to gray when the look and feel defines no controlShadow colour.
            if(shadow == null)
                shadow = Color.GRAY;
            Color shadowOuter = new Color(shadow.getRed(), shadow.getGreen(), shadow.getBlue(), 170);
            Color shadowCorner = new Color(shadow.getRed(), shadow.getGreen(), shadow.getBlue(), 70);
            // The translation is undone at the end, so the caller gets the Graphics back with its
            // origin unchanged.
            g.translate(x, y);
            g.setColor(shadow);
            g.fillRect(0, 0, w - 3, 1);
            g.fillRect(0, 0, 1, h - 3);
            g.fillRect(w - 3, 1, 1, h - 3);
            g.fillRect(1, h - 3, w - 3, 1);
            g.setColor(shadowOuter);
            g.fillRect(w - 3, 0, 1, 1);
            g.fillRect(0, h - 3, 1, 1);
            g.fillRect(w - 2, 1, 1, h - 3);
            g.fillRect(1, h - 2, w - 3, 1);
            g.setColor(shadowCorner);
            g.fillRect(w - 2, 0, 1, 1);
            g.fillRect(0, h - 2, 1, 1);
            g.fillRect(w - 2, h - 2, 1, 1);
            g.fillRect(w - 1, 1, 1, h - 2);
            g.fillRect(1, h - 1, w - 2, 1);
            g.translate(-x, -y);
        }
    }

    /**
     * Horizontal ruler for the scroll pane's column header. It draws a tick every 10 pixels and a
     * longer, numbered tick every 50, in the same pixel units as the layout width.
     */
    public static class Rule extends JComponent
    {

        private static final Font rulerFont;

        protected void paintComponent(Graphics g)
        {
            // Only the clip area is cleared and redrawn.
            Rectangle clip = g.getClipBounds();
            g.setColor(Color.white);
            g.fillRect(clip.x, clip.y, clip.width, clip.height);
            g.setFont(rulerFont);
            g.setColor(Color.gray);
            g.drawLine(0, clip.height - 1, clip.width - 1, clip.height - 1);
            // Ticks run from the clip start, rounded down to a multiple of 10, to one step past
            // the clip end. For clip x 37 and width 100, the loop covers 30 up to 130, with 140 as
            // its bound.
            int start = clip.x / 10 * 10;
            int start2 = ((clip.x + clip.width) / 10 + 1) * 10;
            for(int i = start; i < start2; i += 10)
            {
                int h;
                // Multiples of 50 get the 15-pixel tick and their number, drawn 3 pixels to the
                // right; all other ticks are 3 pixels long.
                if(i % 50 == 0)
                {
                    h = 15;
                    g.drawString(Integer.toString(i), i + 3, 10);
                } else
                {
                    h = 3;
                }
                // Each tick runs from y 14 up to 15 - h - 1. A short tick covers y 11 to 14, and a
                // long one reaches past the top edge. The tick at the rounded start is skipped,
                // though its label is still drawn.
                if(i != start)
                    g.drawLine(i, 14, i, 15 - h - 1);
            }

        }

        public Rule()
        {
            // The preferred height of 15 fixes the header's height; the width comes from the
            // scroll pane.
            setPreferredSize(new Dimension(15, 15));
        }

        static 
        {
            rulerFont = new Font("SansSerif", 0, 10);
        }
    }

    /**
     * Status label reporting the layout width, for example "HTML WIDTH: 760px".
     */
    static class HtmlWidthLabel extends JLabel
    {

        public void setWidth(int width)
        {
            setText((new StringBuffer()).append("HTML WIDTH: ").append(width).append("px").toString());
        }

        public HtmlWidthLabel()
        {
            super();
            setPreferredSize(new Dimension(150, 16));
            setBorder(new EmptyBorder(0, 2, 8, 0));
            setFont(PD4Browser.labelFont);
        }
    }

    /**
     * Label holding the rendered page image, whose scrolling snaps to 30-pixel steps. It never
     * stretches to the viewport, so the image's own size decides the scroll range.
     */
    public static class ScrollablePicture extends JLabel
        implements Scrollable
    {

        private int scrollIncrement;
        private final PD4Browser browser;

        public Dimension getPreferredScrollableViewportSize()
        {
            return getPreferredSize();
        }

        /**
         * Returns the distance to the next multiple of 30 in the scroll direction; orientation 0
         * is SwingConstants.HORIZONTAL. At position 75, scrolling back gives 15 (to 60) and
         * scrolling forward gives 15 (to 90). At 60, scrolling back gives a full 30.
         */
        public int getScrollableUnitIncrement(Rectangle rectangle, int orientation, int direction)
        {
            int currentPosition = 0;
            if(orientation == 0)
                currentPosition = rectangle.x;
            else
                currentPosition = rectangle.y;
            if(direction < 0)
            {
                int newPosition = currentPosition - currentPosition / scrollIncrement * scrollIncrement;
                return newPosition != 0 ? newPosition : scrollIncrement;
            } else
            {
                return ((currentPosition / scrollIncrement + 1) * scrollIncrement - currentPosition) + 0;
            }
        }

        /**
         * A page scroll moves by the visible extent minus 30, keeping 30 pixels of the previous
         * view in sight.
         */
        public int getScrollableBlockIncrement(Rectangle rectangle, int orientation, int direction)
        {
            if(orientation == 0)
                return rectangle.width - scrollIncrement;
            else
                return rectangle.height - scrollIncrement;
        }

        public boolean getScrollableTracksViewportWidth()
        {
            return false;
        }

        public boolean getScrollableTracksViewportHeight()
        {
            return false;
        }

        public ScrollablePicture(PD4Browser browser1)
        {
            super();
            browser = browser1;
            // The step used by both increment methods. It must stay non-zero, because both methods
            // divide by it.
            scrollIncrement = 30;
        }
    }

    /**
     * Holds all conversion settings. The constructor sets defaults, then overrides them from
     * configFile. saveProperties writes them back along with the window bounds, and render
     * configures a fresh library renderer from them for one conversion. The browser and the
     * options dialog read and write the fields directly.
     */
    public static class PD4Converter
    {

        /**
         * Shared store for settings and address history. saveProperties writes the whole store, so
         * keys it never sets itself, such as the history, are saved as well.
         */
        Properties properties;
        protected File localFileDir;
        protected File viewerDir;
        /**
         * Window size and position restored by initGUI. A value of -1 for x or y means centre the
         * window on screen.
         */
        protected int windowHeight;
        protected int windowWidth;
        protected int windowX;
        protected int windowY;
        /**
         * Name of a page-size field in the library constants class, resolved by reflection in
         * render.
         */
        protected String pageFormat;
        protected boolean landscape;
        protected int marginTop;
        protected int marginLeft;
        protected int marginRight;
        protected int marginBottom;
        /**
         * "mm" selects millimetre insets in render; any other value selects points.
         */
        protected String insetsUnits;
        protected boolean renderPatch;
        protected boolean splitRendering;
        protected boolean interpolateImages;
        protected boolean adobeFontMetrics;
        protected String ttfFontsDir;
        protected String serifFont;
        protected String sansSerifFont;
        protected String monospaceFont;
        protected boolean bookmarkDestinations;
        protected boolean bookmarkHeadings;
        protected boolean hyperlinks;
        protected boolean debugInfo;
        protected boolean tableBreaks;
        protected boolean pdfForms;
        /**
         * Viewer executables used to open the output. generatePdf and generateRtf ask for a new
         * one when the path does not exist.
         */
        protected String pdfViewerPath;
        protected String rtfViewerPath;
        /**
         * Extra text placed between the viewer path and the output file in the launch command.
         */
        protected String viewerParams;
        protected String proxyHost;
        /**
         * A port of 0 or an empty host means no proxy properties are set.
         */
        protected int proxyPort;
        protected String author;
        protected String title;
        /**
         * The encryption settings are only read from the properties file and passed to the
         * renderer. saveProperties does not write them, so they persist only as keys already held
         * in the loaded properties.
         */
        private boolean strongEncryption;
        private int permissionMask;
        private String permissionPassword;
        /**
         * Page marks passed to the renderer as header and footer. The options dialog edits them in
         * place.
         */
        protected PD4PageMark header;
        protected PD4PageMark footer;
        /**
         * HTML width for headless conversion, loaded from userSpace.width, which exit saves from
         * the viewport width.
         */
        protected int userSpaceWidth;
        protected boolean adjustToContent;
        protected boolean protectDimensions;
        /**
         * Optional column spec such as "3,10mm" or "2,25pt", parsed in render.
         */
        private String multicolumn;
        /**
         * Extra CSS. When absent it is saved as the text "null", which loadProperties turns back
         * into null.
         */
        private String extraStyle;
        private boolean pdfa;
        /**
         * Area heights as loaded or as set in the options dialog, kept separately from the marks'
         * own values.
         */
        private int headerHeight;
        private int footerHeight;

        /**
         * Copies every setting, plus the given window bounds and viewport width, into properties
         * and writes the file to configFile, ignoring write errors. Null values passed through
         * StringBuffer are saved as the text "null", and loadProperties maps that back to null for
         * the title, the style and the templates. Keys set from a String directly must not be
         * null, because Properties rejects null values.
         */
        public void saveProperties(Rectangle bounds, int width)
        {
            if(multicolumn != null)
                properties.setProperty("pdf.multicolumn", multicolumn);
            properties.setProperty("insets.top", (new StringBuffer()).append("").append(marginTop).toString());
            properties.setProperty("insets.left", (new StringBuffer()).append("").append(marginLeft).toString());
            properties.setProperty("insets.right", (new StringBuffer()).append("").append(marginRight).toString());
            properties.setProperty("insets.bottom", (new StringBuffer()).append("").append(marginBottom).toString());
            properties.setProperty("insets.units", insetsUnits);
            properties.setProperty("page.format", pageFormat);
            properties.setProperty("page.orientation", (new StringBuffer()).append("").append(landscape).toString());
            properties.setProperty("rendering.patch", (new StringBuffer()).append("").append(renderPatch).toString());
            properties.setProperty("rendering.split", (new StringBuffer()).append("").append(splitRendering).toString());
            properties.setProperty("images.interpolate", (new StringBuffer()).append("").append(interpolateImages).toString());
            properties.setProperty("adobe.font.metrics", (new StringBuffer()).append("").append(adobeFontMetrics).toString());
            properties.setProperty("pdf.pdfa", (new StringBuffer()).append("").append(pdfa).toString());
            properties.setProperty("userSpace.width", (new StringBuffer()).append("").append(width).toString());
            properties.setProperty("ttf.fonts.dir", ttfFontsDir);
            properties.setProperty("ttf.fonts.default.serif", serifFont != null ? serifFont : "");
            properties.setProperty("ttf.fonts.default.sansserif", sansSerifFont != null ? sansSerifFont : "");
            properties.setProperty("ttf.fonts.default.monospace", monospaceFont != null ? monospaceFont : "");
            properties.setProperty("page.bookmarks.destinations", (new StringBuffer()).append("").append(bookmarkDestinations).toString());
            properties.setProperty("page.bookmarks.headings", (new StringBuffer()).append("").append(bookmarkHeadings).toString());
            properties.setProperty("page.hyperlinks", (new StringBuffer()).append("").append(hyperlinks).toString());
            properties.setProperty("debug.info.enable", (new StringBuffer()).append("").append(debugInfo).toString());
            properties.setProperty("table.breaks.enable", (new StringBuffer()).append("").append(tableBreaks).toString());
            properties.setProperty("pdf.forms.enable", (new StringBuffer()).append("").append(pdfForms).toString());
            properties.setProperty("pdf.protect.pud", (new StringBuffer()).append("").append(protectDimensions).toString());
            properties.setProperty("viewer.rtf.executeble", rtfViewerPath);
            properties.setProperty("viewer.executeble", pdfViewerPath);
            properties.setProperty("viewer.params", viewerParams);
            properties.setProperty("proxy.host", proxyHost);
            properties.setProperty("proxy.port", (new StringBuffer()).append("").append(proxyPort).toString());
            properties.setProperty("style.add", (new StringBuffer()).append("").append(extraStyle).toString());
            properties.setProperty("document.author", (new StringBuffer()).append("").append(author).toString());
            properties.setProperty("document.title", (new StringBuffer()).append("").append(title).toString());
            // The font style is saved as its int value (0 plain, 1 bold, 2 italic, 3 both).
            // loadProperties rebuilds a Font from the face, style and size.
            properties.setProperty("header.font.style", (new StringBuffer()).append("").append(header.getFont().getStyle()).toString());
            properties.setProperty("header.font.face", header.getFont().getName());
            properties.setProperty("header.font.size", (new StringBuffer()).append("").append(header.getFontSize()).toString());
            // The heights stored are the ones loaded or set in Options, not an area height that a
            // render measured for an automatic (-1) mark.
            properties.setProperty("header.height", (new StringBuffer()).append("").append(headerHeight).toString());
            properties.setProperty("header.color", (new StringBuffer()).append("").append(PD4Browser.colorToHex(header.getColor())).toString());
            properties.setProperty("header.init.page.num", (new StringBuffer()).append("").append(header.getInitialPageNumber()).toString());
            // Alignment constants are saved as left, center or right. An unmatched value saves an
            // empty string, which loadProperties ignores.
            String item = "";
            switch(header.getPageNumberAlignment())
            {
            case PD4PageMark.LEFT_ALIGN:
                item = "left";
                break;
            case PD4PageMark.CENTER_ALIGN:
                item = "center";
                break;
            case PD4PageMark.RIGHT_ALIGN:
                item = "right";
                break;
            }
            properties.setProperty("header.page.num.align", (new StringBuffer()).append("").append(item).toString());
            properties.setProperty("header.page.num.template", (new StringBuffer()).append("").append(header.getPageNumberTemplate()).toString());
            properties.setProperty("header.pages.to.skip", (new StringBuffer()).append("").append(header.getPagesToSkip()).toString());
            item = "";
            switch(header.getTitleAlignment())
            {
            case PD4PageMark.LEFT_ALIGN:
                item = "left";
                break;
            case PD4PageMark.CENTER_ALIGN:
                item = "center";
                break;
            case PD4PageMark.RIGHT_ALIGN:
                item = "right";
                break;
            }
            properties.setProperty("header.title.align", (new StringBuffer()).append("").append(item).toString());
            properties.setProperty("header.title.template", (new StringBuffer()).append("").append(header.getTitleTemplate()).toString());
            properties.setProperty("footer.font.style", (new StringBuffer()).append("").append(footer.getFont().getStyle()).toString());
            properties.setProperty("footer.font.face", footer.getFont().getName());
            properties.setProperty("footer.font.size", (new StringBuffer()).append("").append(footer.getFontSize()).toString());
            properties.setProperty("footer.height", (new StringBuffer()).append("").append(footerHeight).toString());
            properties.setProperty("footer.color", (new StringBuffer()).append("").append(PD4Browser.colorToHex(footer.getColor())).toString());
            properties.setProperty("footer.init.page.num", (new StringBuffer()).append("").append(footer.getInitialPageNumber()).toString());
            item = "";
            switch(footer.getPageNumberAlignment())
            {
            case PD4PageMark.LEFT_ALIGN:
                item = "left";
                break;
            case PD4PageMark.CENTER_ALIGN:
                item = "center";
                break;
            case PD4PageMark.RIGHT_ALIGN:
                item = "right";
                break;
            }
            // dir.tmp is written only when a temp directory is configured.
            if(PD4Browser.tempDir != null)
                properties.setProperty("dir.tmp", PD4Browser.tempDir);
            properties.setProperty("footer.page.num.align", (new StringBuffer()).append("").append(item).toString());
            properties.setProperty("footer.page.num.template", (new StringBuffer()).append("").append(footer.getPageNumberTemplate()).toString());
            properties.setProperty("footer.pages.to.skip", (new StringBuffer()).append("").append(footer.getPagesToSkip()).toString());
            item = "";
            switch(footer.getTitleAlignment())
            {
            case PD4PageMark.LEFT_ALIGN:
                item = "left";
                break;
            case PD4PageMark.CENTER_ALIGN:
                item = "center";
                break;
            case PD4PageMark.RIGHT_ALIGN:
                item = "right";
                break;
            }
            properties.setProperty("footer.title.align", (new StringBuffer()).append("").append(item).toString());
            properties.setProperty("footer.title.template", (new StringBuffer()).append("").append(footer.getTitleTemplate()).toString());
            Rectangle bnds = header.getWatermarkBounds();
            String imgUrl = header.getWatermarkUrl();
            // A watermark is saved only when both its bounds and a non-blank image URL exist. The
            // bounds are written as "x,y,w,h" with fractional parts cut off.
            if(bnds != null && imgUrl != null && imgUrl.trim().length() > 0)
            {
                properties.setProperty("header.watermark.bounds", (new StringBuffer()).append((int)bnds.getX()).append(",").append((int)bnds.getY()).append(",").append((int)bnds.getWidth()).append(",").append((int)bnds.getHeight()).toString());
                properties.setProperty("header.watermark.opacity", (new StringBuffer()).append("").append(header.getWatermarkOpacity()).toString());
                properties.setProperty("header.watermark.url", imgUrl);
            }
            bnds = footer.getWatermarkBounds();
            imgUrl = footer.getWatermarkUrl();
            if(bnds != null && imgUrl != null && imgUrl.trim().length() > 0)
            {
                properties.setProperty("footer.watermark.bounds", (new StringBuffer()).append((int)bnds.getX()).append(",").append((int)bnds.getY()).append(",").append((int)bnds.getWidth()).append(",").append((int)bnds.getHeight()).toString());
                properties.setProperty("footer.watermark.opacity", (new StringBuffer()).append("").append(footer.getWatermarkOpacity()).toString());
                properties.setProperty("footer.watermark.url", imgUrl);
            }
            // HTML templates are saved only when non-blank; otherwise any value already held in
            // properties stays.
            String tmpl = header.getHtmlTemplate();
            if(tmpl != null && tmpl.trim().length() > 0)
                properties.setProperty("header.html.template", tmpl);
            tmpl = footer.getHtmlTemplate();
            if(tmpl != null && tmpl.trim().length() > 0)
                properties.setProperty("footer.html.template", tmpl);
            properties.setProperty("window.width", (new StringBuffer()).append("").append(bounds.width).toString());
            properties.setProperty("window.height", (new StringBuffer()).append("").append(bounds.height).toString());
            properties.setProperty("window.x", (new StringBuffer()).append("").append(bounds.x).toString());
            properties.setProperty("window.y", (new StringBuffer()).append("").append(bounds.y).toString());
            properties.setProperty("userSpace.adjustToContent", (new StringBuffer()).append("").append(adjustToContent).toString());
            if(localFileDir != null)
                properties.setProperty("dir.openlocalfile", localFileDir.getAbsolutePath());
            if(viewerDir != null)
                properties.setProperty("dir.viewer", viewerDir.getAbsolutePath());
            // Properties.store also writes a comment line and a timestamp. Any IOException is
            // ignored, so a failed save goes unreported.
            try
            {
                BufferedOutputStream is = new BufferedOutputStream(new FileOutputStream(PD4Browser.configFile));
                properties.store(is, "");
                is.close();
            }
            catch(IOException e) { }
        }

        /**
         * Reads configFile into properties; a missing or unreadable file leaves them empty. It
         * then sets each field, using the current default as the fallback text, so a missing key
         * keeps the constructor's value. Integer keys go through Integer.parseInt, so a
         * non-numeric value throws NumberFormatException out of the PD4Converter constructor.
         * Footer settings are applied before header settings.
         */
        private void loadProperties()
        {
            try
            {
                BufferedInputStream is = new BufferedInputStream(new FileInputStream(PD4Browser.configFile));
                properties.load(is);
                is.close();
            }
            catch(FileNotFoundException fnfe) { }
            catch(IOException ioe) { }
            // Uses the one-argument form, which returns null when the key is absent, so temp files
            // then go to the system default directory.
            PD4Browser.tempDir = properties.getProperty("dir.tmp");
            multicolumn = properties.getProperty("pdf.multicolumn", multicolumn);
            marginTop = Integer.parseInt(properties.getProperty("insets.top", (new StringBuffer()).append("").append(marginTop).toString()));
            marginLeft = Integer.parseInt(properties.getProperty("insets.left", (new StringBuffer()).append("").append(marginLeft).toString()));
            marginRight = Integer.parseInt(properties.getProperty("insets.right", (new StringBuffer()).append("").append(marginRight).toString()));
            marginBottom = Integer.parseInt(properties.getProperty("insets.bottom", (new StringBuffer()).append("").append(marginBottom).toString()));
            insetsUnits = properties.getProperty("insets.units", insetsUnits);
            pageFormat = properties.getProperty("page.format", pageFormat);
            // Boolean keys are true only for the text "true" in any case; anything else, such as
            // "yes", reads as false.
            landscape = "true".equalsIgnoreCase(properties.getProperty("page.orientation", (new StringBuffer()).append("").append(landscape).toString()));
            renderPatch = "true".equalsIgnoreCase(properties.getProperty("rendering.patch", (new StringBuffer()).append("").append(renderPatch).toString()));
            splitRendering = "true".equalsIgnoreCase(properties.getProperty("rendering.split", (new StringBuffer()).append("").append(splitRendering).toString()));
            userSpaceWidth = Integer.parseInt(properties.getProperty("userSpace.width", (new StringBuffer()).append("").append(userSpaceWidth).toString()));
            interpolateImages = "true".equalsIgnoreCase(properties.getProperty("images.interpolate", (new StringBuffer()).append("").append(interpolateImages).toString()));
            adobeFontMetrics = "true".equalsIgnoreCase(properties.getProperty("adobe.font.metrics", (new StringBuffer()).append("").append(adobeFontMetrics).toString()));
            permissionPassword = properties.getProperty("permissions.password");
            // Together with a missing password, a mask of 0 means render sets no permissions.
            permissionMask = Integer.parseInt(properties.getProperty("permissions.mask", "0"));
            // Unlike the other booleans, this key needs exactly lower-case "true".
            strongEncryption = "true".equals(properties.getProperty("permissions.encryption.strong", "false"));
            ttfFontsDir = properties.getProperty("ttf.fonts.dir", ttfFontsDir);
            serifFont = properties.getProperty("ttf.fonts.default.serif", serifFont);
            sansSerifFont = properties.getProperty("ttf.fonts.default.sansserif", sansSerifFont);
            monospaceFont = properties.getProperty("ttf.fonts.default.monospace", monospaceFont);
            bookmarkDestinations = "true".equalsIgnoreCase(properties.getProperty("page.bookmarks.destinations", (new StringBuffer()).append("").append(bookmarkDestinations).toString()));
            bookmarkHeadings = "true".equalsIgnoreCase(properties.getProperty("page.bookmarks.headings", (new StringBuffer()).append("").append(bookmarkHeadings).toString()));
            hyperlinks = "true".equalsIgnoreCase(properties.getProperty("page.hyperlinks", (new StringBuffer()).append("").append(hyperlinks).toString()));
            debugInfo = "true".equalsIgnoreCase(properties.getProperty("debug.info.enable", (new StringBuffer()).append("").append(debugInfo).toString()));
            tableBreaks = "true".equalsIgnoreCase(properties.getProperty("table.breaks.enable", (new StringBuffer()).append("").append(tableBreaks).toString()));
            pdfForms = "true".equalsIgnoreCase(properties.getProperty("pdf.forms.enable", (new StringBuffer()).append("").append(pdfForms).toString()));
            pdfa = "true".equalsIgnoreCase(properties.getProperty("pdf.pdfa", (new StringBuffer()).append("").append(pdfa).toString()));
            protectDimensions = "true".equalsIgnoreCase(properties.getProperty("pdf.protect.pud", (new StringBuffer()).append("").append(protectDimensions).toString()));
            author = properties.getProperty("document.author", author);
            title = properties.getProperty("document.title", title);
            // saveProperties writes the text "null" for a null title, so that text is turned back
            // into null here.
            if("null".equals(title))
                title = null;
            extraStyle = properties.getProperty("style.add");
            if("null".equals(extraStyle))
                extraStyle = null;
            viewerParams = properties.getProperty("viewer.params", viewerParams);
            proxyHost = properties.getProperty("proxy.host", proxyHost);
            proxyPort = Integer.parseInt(properties.getProperty("proxy.port", (new StringBuffer()).append("").append(proxyPort).toString()));
            windowWidth = Integer.parseInt(properties.getProperty("window.width", (new StringBuffer()).append("").append(windowWidth).toString()));
            windowHeight = Integer.parseInt(properties.getProperty("window.height", (new StringBuffer()).append("").append(windowHeight).toString()));
            windowX = Integer.parseInt(properties.getProperty("window.x", (new StringBuffer()).append("").append(windowX).toString()));
            windowY = Integer.parseInt(properties.getProperty("window.y", (new StringBuffer()).append("").append(windowY).toString()));
            adjustToContent = "true".equalsIgnoreCase(properties.getProperty("userSpace.adjustToContent", (new StringBuffer()).append("").append(adjustToContent).toString()));
            String tmp = properties.getProperty("dir.openlocalfile");
            if(tmp != null)
                localFileDir = new File(tmp);
            tmp = properties.getProperty("dir.viewer");
            if(tmp != null)
                viewerDir = new File(tmp);
            // Template text, font, height, page numbering and templates are set first, so the
            // checks below can normalise them.
            footer.setHtmlTemplate(properties.getProperty("footer.html.template", footer.getHtmlTemplate()));
            int fontSize = Integer.parseInt(properties.getProperty("footer.font.size", (new StringBuffer()).append("").append(footer.getFontSize()).toString()));
            int fontStyle = Integer.parseInt(properties.getProperty("footer.font.style", (new StringBuffer()).append("").append(footer.getFont().getStyle()).toString()));
            String fontFace = properties.getProperty("footer.font.face", (new StringBuffer()).append("").append(footer.getFont().getName()).toString());
            // The font is rebuilt from face, style and size, each defaulting to the mark's current
            // font.
            footer.setFont(new Font(fontFace, fontStyle, fontSize));
            footer.setAreaHeight(Integer.parseInt(properties.getProperty("footer.height", (new StringBuffer()).append("").append(footer.getAreaHeight()).toString())));
            // The loaded height is also copied to footerHeight, the value that saveProperties
            // writes and the options dialog shows.
            footerHeight = footer.getAreaHeight();
            footer.setInitialPageNumber(Integer.parseInt(properties.getProperty("footer.init.page.num", (new StringBuffer()).append("").append(footer.getInitialPageNumber()).toString())));
            footer.setPagesToSkip(Integer.parseInt(properties.getProperty("footer.pages.to.skip", (new StringBuffer()).append("").append(footer.getPagesToSkip()).toString())));
            footer.setPageNumberTemplate(properties.getProperty("footer.page.num.template", footer.getPageNumberTemplate()));
            footer.setTitleTemplate(properties.getProperty("footer.title.template", footer.getTitleTemplate()));
            String value = footer.getPageNumberTemplate();
            // Both "null", which saveProperties writes for a null template, and empty text mean no
            // template.
            if("null".equals(value) || "".equals(value))
                footer.setPageNumberTemplate(null);
            value = footer.getTitleTemplate();
            if("null".equals(value) || "".equals(value))
                footer.setTitleTemplate(null);
            value = properties.getProperty("footer.color");
            // A missing or unreadable colour key makes Color.decode throw. The exception is
            // ignored, so the current colour stays.
            try
            {
                Color clr = Color.decode(value);
                footer.setColor(clr);
            }
            catch(Exception e) { }
            value = properties.getProperty("footer.page.num.align");
            if(value != null)
            {
                // Alignment text is matched after lower-casing and trimming, so " Center " works.
                // Unknown text keeps the current alignment.
                value = value.toLowerCase().trim();
                if(value.equals("left"))
                    footer.setPageNumberAlignment(PD4PageMark.LEFT_ALIGN);
                else
                if(value.equals("center"))
                    footer.setPageNumberAlignment(PD4PageMark.CENTER_ALIGN);
                else
                if(value.equals("right"))
                    footer.setPageNumberAlignment(PD4PageMark.RIGHT_ALIGN);
            }
            value = properties.getProperty("footer.title.align");
            if(value != null)
            {
                value = value.toLowerCase().trim();
                if(value.equals("left"))
                    footer.setTitleAlignment(PD4PageMark.LEFT_ALIGN);
                else
                if(value.equals("center"))
                    footer.setTitleAlignment(PD4PageMark.CENTER_ALIGN);
                else
                if(value.equals("right"))
                    footer.setTitleAlignment(PD4PageMark.RIGHT_ALIGN);
            }
            header.setHtmlTemplate(properties.getProperty("header.html.template", header.getHtmlTemplate()));
            fontSize = Integer.parseInt(properties.getProperty("header.font.size", (new StringBuffer()).append("").append(header.getFontSize()).toString()));
            fontStyle = Integer.parseInt(properties.getProperty("header.font.style", (new StringBuffer()).append("").append(header.getFont().getStyle()).toString()));
            fontFace = properties.getProperty("header.font.face", (new StringBuffer()).append("").append(header.getFont().getName()).toString());
            header.setFont(new Font(fontFace, fontStyle, fontSize));
            header.setAreaHeight(Integer.parseInt(properties.getProperty("header.height", (new StringBuffer()).append("").append(header.getAreaHeight()).toString())));
            headerHeight = header.getAreaHeight();
            header.setInitialPageNumber(Integer.parseInt(properties.getProperty("header.init.page.num", (new StringBuffer()).append("").append(header.getInitialPageNumber()).toString())));
            header.setPagesToSkip(Integer.parseInt(properties.getProperty("header.pages.to.skip", (new StringBuffer()).append("").append(header.getPagesToSkip()).toString())));
            header.setPageNumberTemplate(properties.getProperty("header.page.num.template", header.getPageNumberTemplate()));
            header.setTitleTemplate(properties.getProperty("header.title.template", header.getTitleTemplate()));
            value = header.getPageNumberTemplate();
            if("null".equals(value) || "".equals(value))
                header.setPageNumberTemplate(null);
            value = header.getTitleTemplate();
            if("null".equals(value) || "".equals(value))
                header.setTitleTemplate(null);
            value = properties.getProperty("header.color");
            try
            {
                Color clr = Color.decode(value);
                header.setColor(clr);
            }
            catch(Exception e) { }
            value = properties.getProperty("header.page.num.align");
            if(value != null)
            {
                value = value.toLowerCase().trim();
                if(value.equals("left"))
                    header.setPageNumberAlignment(PD4PageMark.LEFT_ALIGN);
                else
                if(value.equals("center"))
                    header.setPageNumberAlignment(PD4PageMark.CENTER_ALIGN);
                else
                if(value.equals("right"))
                    header.setPageNumberAlignment(PD4PageMark.RIGHT_ALIGN);
            }
            value = properties.getProperty("header.title.align");
            if(value != null)
            {
                value = value.toLowerCase().trim();
                if(value.equals("left"))
                    header.setTitleAlignment(PD4PageMark.LEFT_ALIGN);
                else
                if(value.equals("center"))
                    header.setTitleAlignment(PD4PageMark.CENTER_ALIGN);
                else
                if(value.equals("right"))
                    header.setTitleAlignment(PD4PageMark.RIGHT_ALIGN);
            }
            // Bounds are stored as "x,y,w,h", for example "10,20,200,100". A missing key, or fewer
            // than four numbers, leaves bounds null, and then no watermark is set.
            value = properties.getProperty("header.watermark.bounds");
            Rectangle bounds = null;
            try
            {
                StringTokenizer tok = new StringTokenizer(value, ",");
                int x = Integer.parseInt(tok.nextToken());
                int y = Integer.parseInt(tok.nextToken());
                int w = Integer.parseInt(tok.nextToken());
                int h = Integer.parseInt(tok.nextToken());
                bounds = new Rectangle(x, y, w, h);
            }
            catch(Exception e) { }
            // Opacity defaults to 100. A watermark is set only when both an image URL and bounds
            // exist.
            int opacity = Integer.parseInt(properties.getProperty("header.watermark.opacity", "100"));
            String imgUrl = properties.getProperty("header.watermark.url");
            if(imgUrl != null && bounds != null)
                header.setWatermark(imgUrl, bounds, opacity);
            value = properties.getProperty("footer.watermark.bounds");
            bounds = null;
            try
            {
                StringTokenizer tok = new StringTokenizer(value, ",");
                int x = Integer.parseInt(tok.nextToken());
                int y = Integer.parseInt(tok.nextToken());
                int w = Integer.parseInt(tok.nextToken());
                int h = Integer.parseInt(tok.nextToken());
                bounds = new Rectangle(x, y, w, h);
            }
            catch(Exception e) { }
            opacity = Integer.parseInt(properties.getProperty("footer.watermark.opacity", "100"));
            imgUrl = properties.getProperty("footer.watermark.url");
            if(imgUrl != null && bounds != null)
                footer.setWatermark(imgUrl, bounds, opacity);
        }

        /**
         * Converts one address to a PDF, or to RTF when rtf is true, and writes it to file using a
         * fresh library renderer configured from the current settings. A negative htmlWidth means
         * use userSpaceWidth. An empty url leaves the file untouched and renders nothing.
         */
        private void render(String url, File file, int htmlWidth, boolean rtf)
            throws IOException
        {
            if(htmlWidth < 0)
                htmlWidth = userSpaceWidth;
            if(url.length() > 0)
            {
                if(!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("file:"))
                    url = (new StringBuffer()).append("http://").append(url).toString();
                FileOutputStream os = new FileOutputStream(file);
                // The proxy is set through system properties, which apply to the whole JVM.
                // PD4Device.isVersionOlder14 decides which key names are used.
                if(proxyHost != null && proxyHost.length() != 0 && proxyPort != 0)
                {
                    if(PD4Device.isVersionOlder14())
                    {
                        System.getProperties().setProperty("proxySet", "true");
                        System.getProperties().setProperty("proxyHost", proxyHost);
                        System.getProperties().setProperty("proxyPort", (new StringBuffer()).append("").append(proxyPort).toString());
                    } else
                    {
                        System.getProperties().setProperty("http.proxySet", "true");
                        System.getProperties().setProperty("http.proxyHost", proxyHost);
                        System.getProperties().setProperty("http.proxyPort", (new StringBuffer()).append("").append(proxyPort).toString());
                    }
                }
                PD4ML pd4ml = new PD4ML();
                try
                {
                    // Looks up a public field named after pageFormat, for example A4, on the
                    // constants class, which is loaded once and cached in pd4mlConstantsClass. A
                    // name with no such field prints NoSuchFieldException, and the renderer keeps
                    // its default page size.
                    Dimension pageSize = (Dimension)(PD4Browser.pd4mlConstantsClass == null ? (PD4Browser.pd4mlConstantsClass = PD4Browser.classForName("org.wellarel.pd4ml.PD4Constants")) : PD4Browser.pd4mlConstantsClass).getField(pageFormat).get(pd4ml);
                    // For landscape, the renderer swaps the orientation of the looked-up size
                    // before it is applied.
                    if(landscape)
                        pageSize = pd4ml.changePageOrientation(pageSize);
                    pd4ml.setPageSize(pageSize);
                }
                catch(SecurityException e)
                {
                    e.printStackTrace(System.err);
                }
                catch(NoSuchFieldException e)
                {
                    e.printStackTrace(System.err);
                }
                catch(IllegalArgumentException e)
                {
                    e.printStackTrace(System.err);
                }
                catch(IllegalAccessException e)
                {
                    e.printStackTrace(System.err);
                }
                // Insets take top, left, bottom and right, in that order, from the margins in
                // millimetres or points.
                if(insetsUnits.equals("mm"))
                    pd4ml.setPageInsetsMM(new Insets(marginTop, marginLeft, marginBottom, marginRight));
                else
                    pd4ml.setPageInsets(new Insets(marginTop, marginLeft, marginBottom, marginRight));
                // Both branches pass the width unchanged, so a width of 0 is passed too.
                if(htmlWidth > 0)
                    pd4ml.setHtmlWidth(htmlWidth);
                else
                    pd4ml.setHtmlWidth(htmlWidth);
                // With adjustToContent, the renderer is asked to adjust the HTML width after the
                // width above has been set.
                if(adjustToContent)
                    pd4ml.adjustHtmlWidth();
                pd4ml.enableImgSplit(splitRendering);
                pd4ml.interpolateImages(interpolateImages);
                pd4ml.enableSmartTableBreaks(tableBreaks);
                if(protectDimensions)
                    pd4ml.protectPhysicalUnitDimensions();
                pd4ml.generatePdfForms(pdfForms, null);
                pd4ml.generatePdfa(pdfa);
                pd4ml.useTTF(ttfFontsDir, true);
                pd4ml.setDefaultTTFs(serifFont, sansSerifFont, monospaceFont);
                // Header and footer heights are reset to the loaded or Options value before every
                // render, so an automatic (-1) height is measured again for each document.
                if(header != null)
                    header.setAreaHeight(headerHeight);
                if(footer != null)
                    footer.setAreaHeight(footerHeight);
                pd4ml.setPageHeader(header);
                pd4ml.setPageFooter(footer);
                if(extraStyle != null)
                    pd4ml.addStyle(extraStyle, true);
                if(debugInfo)
                    pd4ml.enableDebugInfo();
                // When both outline options are set, the headings call comes last, in line with
                // the warning printed below.
                if(bookmarkDestinations)
                    pd4ml.generateOutlines(false);
                if(bookmarkHeadings)
                {
                    if(bookmarkDestinations)
                        System.err.println("Warning: both page.bookmarks.destinations and page.bookmarks.headings are set to true. Ignoring page.bookmarks.destinations");
                    pd4ml.generateOutlines(true);
                }
                if(!hyperlinks)
                    pd4ml.disableHyperlinks();
                if(title != null && title.length() > 0)
                    pd4ml.setDocumentTitle(title);
                if(author != null && author.length() > 0)
                    pd4ml.setAuthorName(author);
                // Permissions apply when a non-blank password or a non-zero mask is set. A mask
                // without a password uses a fixed placeholder password.
                if(permissionPassword != null && permissionPassword.trim().length() != 0 || permissionMask != 0)
                {
                    if(permissionPassword == null || permissionPassword.trim().length() == 0)
                        permissionPassword = "empty";
                    pd4ml.setPermissions(permissionPassword, permissionMask, strongEncryption);
                }
                // Parses "n,space" with an optional mm or pt suffix. "3,10mm" gives 3 columns with
                // space 10 in millimetres, and "2,25pt" gives 2 columns with space 25 in points. A
                // failed parse, or a spec with no comma, prints the usage message and skips
                // multicolumn output.
                if(multicolumn != null)
                {
                    String def = multicolumn.trim();
                    int commaIdx = def.indexOf(',');
                    try
                    {
                        if(commaIdx < 0)
                            throw new Exception();
                        int n = Integer.parseInt(def.substring(0, commaIdx));
                        // The last two characters are checked as units. In "2,25" they are "25",
                        // which matches neither suffix, so all the text after the comma is parsed
                        // as the space, with mms false.
                        String units = def.substring(def.length() - 2);
                        boolean mms = false;
                        if("mm".equalsIgnoreCase(units))
                        {
                            mms = true;
                            def = def.substring(0, def.length() - 2);
                        }
                        if("pt".equalsIgnoreCase(units))
                            def = def.substring(0, def.length() - 2);
                        int space = Integer.parseInt(def.substring(commaIdx + 1));
                        pd4ml.generateMulticolumn(n, space, mms);
                    }
                    catch(Exception e)
                    {
                        System.err.println((new StringBuffer()).append("Invalid multicolumn definition: ").append(multicolumn).append("\nExample: '3,10mm' or '2,25pt'").toString());
                    }
                }
                // RTF output is chosen by format name before rendering; otherwise the renderer's
                // default output is used.
                if(rtf)
                    pd4ml.outputFormat("rtf");
                pd4ml.render(url, os);
            }
        }

        /**
         * Sets the defaults first, then calls loadProperties, which falls back to those defaults
         * for missing keys. The defaults must therefore be assigned before that call.
         */
        public PD4Converter()
        {
            super();
            // When PD4Device.isVersionOlder14 is false, values read through the two-argument
            // getProperty are trimmed, so stray spaces around numbers do not break parseInt, and a
            // null result stays null. The one-argument getProperty is not overridden.
            properties = PD4Device.isVersionOlder14() ? new Properties() : new Properties() {

                public String getProperty(String propName, String defValue)
                {
                    String s = super.getProperty(propName, defValue);
                    return s != null ? s.trim() : null;
                }

            };
            localFileDir = null;
            viewerDir = null;
            // The default window is 780 by 580, with no saved position.
            windowHeight = 580;
            windowWidth = 780;
            windowX = -1;
            windowY = -1;
            landscape = false;
            marginTop = 10;
            marginLeft = 10;
            marginRight = 10;
            marginBottom = 10;
            insetsUnits = "mm";
            renderPatch = true;
            splitRendering = true;
            interpolateImages = false;
            adobeFontMetrics = true;
            // loadDocument treats an empty fonts directory as none.
            ttfFontsDir = "";
            bookmarkDestinations = false;
            bookmarkHeadings = false;
            hyperlinks = true;
            debugInfo = false;
            tableBreaks = false;
            pdfForms = false;
            // Viewer names kept when neither a property nor the browser's search supplies a path.
            pdfViewerPath = "acroread.exe";
            rtfViewerPath = "word.exe";
            viewerParams = "";
            proxyHost = "";
            proxyPort = 0;
            author = "";
            title = "";
            strongEncryption = false;
            permissionMask = 0;
            permissionPassword = null;
            header = new PD4PageMark();
            footer = new PD4PageMark();
            // Default HTML width for headless conversion, equal to the default window width.
            userSpaceWidth = 780;
            adjustToContent = false;
            protectDimensions = false;
            pageFormat = "A4";
            loadProperties();
        }
    }


}

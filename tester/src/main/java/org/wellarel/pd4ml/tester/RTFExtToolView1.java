/*
 * An Eclipse view that renders the selected test case with an external command-line tool and shows
 * the resulting RTF file in an embedded Windows OLE document viewer (WordPad, Word or OpenOffice,
 * chosen by ProgID). updateView passes a ResultViewer callback to the inherited renderFile. Its
 * updateGUI builds the argument list from the executable, extra-params and work-directory fields,
 * runs the process into a temp file, waits for it, and then calls openDocument. openDocument
 * disposes every child control and rebuilds the whole part through createPartControl with the new
 * file loaded. Modify listeners keep the workDir, executable and extraParams fields in step with
 * their text boxes, and saveState/init persist them through an IMemento. The dotnet flag is
 * derived from the executable's file name and decides both the input-path form and the FakePD4ML
 * flag in the source text that buildJavaClass generates.
 */
package org.wellarel.pd4ml.tester;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.ole.win32.OleClientSite;
import org.eclipse.swt.ole.win32.OleFrame;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.wellarel.pd4ml.tester.util.ErrorMessageDialog;
import org.wellarel.pd4ml.tester.util.Util;

public class RTFExtToolView1 extends RenderBase {

    public static final String ID = "org.wellarel.pd4ml.tester.RTFExtView1";
    private static final String OUTFILE_EXT = ".rtf";

    /**
     * OLE site hosting the current document; replaced on every rebuild of the part and given focus
     * afterwards.
     */
    private OleClientSite site;
    private OleFrame viewer;
    private Combo comboViewerType;
    private String[] items;
    private Composite parent;
    /**
     * Label text saved before a rebuild disposes the label, so it can be put back on the newly
     * created label.
     */
    private String documentStatus;
    /**
     * Last rendered output file; null until the first render, in which case createPartControl
     * opens an empty document of the chosen type.
     */
    private File document;
    /**
     * Index into the viewer combo items, 0 to 2; getTypeFromIndex maps it to the ProgID held in
     * viewerType.
     */
    protected int viewerTypeIndex;
    protected String viewerType;
    private Combo comboMode;

    protected ProgressBar progressBar;
    protected Label documentSizeLabel;
    protected int browserType;
    protected Text commandLine;

    public RTFExtToolView1() {
        browserType = 2048;
    }

	/**
	 * Writes under the same child key that init reads. The type and mode ints are stored as
	 * decimal strings. It reads the text widgets, so it needs the part controls to exist and not
	 * be disposed.
	 */
	public void saveState( IMemento memento ) {
		IMemento child = memento.createChild( "external-rtf-tool-view1" );
		child.putString( "work-dir", workingDirectoryText.getText() );
		child.putString( "executable", executableText.getText() );
		child.putString( "extra-params", extraParamsText.getText() );
		child.putString( "recent-exec-path", recentExecutablePath );
		child.putString( "type", "" + viewerTypeIndex );
		child.putString( "mode", "" + mode );
    }

	public void init( IViewSite site, IMemento memento ) throws PartInitException {
		// The superclass init must run first. The memento is null when the view has no saved
		// state, and the fields then stay unset until createPartControl supplies defaults.
		init( site );

        if( memento == null ) {
			return;
		}

		IMemento viewmento = memento.getChild( "external-rtf-tool-view1" );
        if( viewmento != null ) {
			workDir = viewmento.getString( "work-dir" );
			executable = viewmento.getString( "executable" );
			extraParams = viewmento.getString( "extra-params" );
			recentExecutablePath = viewmento.getString( "recent-exec-path" );
			// A missing type falls back to WordPad (index 0). A non-numeric value makes parseInt
			// throw NumberFormatException, which leaves init before mode is read.
			String value = viewmento.getString( "type" );
			if( value == null ) {
				viewerTypeIndex = 0;
			} else {
				viewerTypeIndex = Integer.parseInt( value );
			}
			// Mode 3 is the first entry ("RTF") of the mode combo, which maps combo index i to
			// mode i + 3.
			value = viewmento.getString( "mode" );
            if( value == null ) {
                mode = 3;
            } else {
                mode = Integer.parseInt( value );
            }
		}
	}

    // Update the view with the selected file
    public void updateView( File selFile, String[] testCase, String encoding ) {
        // The test case is stored before the visibility check so that a later re-render, such as
        // the one the mode combo triggers, can reuse it; index 0 holds the HTML and index 1 the
        // Java snippet.
        selectedFile = selFile;
        javaCode = testCase[1];
        htmlCode = testCase[0];
        this.encoding = encoding;
        todo = false;
        if( getSite().getPage().isPartVisible( this ) ) {
            renderFile( selectedFile, testCase, encoding,
				new ResultViewer( viewer ) {
					public void updateGUI( byte[] bytes, Object[] extras ) {
						// The bytes handed back are taken as the command-line text to display and
						// are decoded with the platform default charset.
						final String cmdLine = new String( bytes );
						commandLine.getDisplay().asyncExec( new Runnable() {
							public void run() {
                                // The runnable runs later on the UI thread, and by then the text
                                // widget may have been disposed (for example by a rebuild of the
                                // part or by closing it).
                                if (commandLine.isDisposed()) return;
                                commandLine.setText( cmdLine );
							}
						});
						try {
							// The temp file name gets a random middle part and the .rtf suffix.
							// deleteOnExit keeps the file until the JVM ends, so the OLE viewer
							// can still open it after this method returns.
							File out = File.createTempFile( "pd4ml", OUTFILE_EXT );
							out.deleteOnExit();
                            if (! out.canWrite()) {
                                documentSizeLabel.setText("Cannot write to " + out.getAbsolutePath());
                                return;
                            }
                            String path;
                            // A .NET tool is given a plain absolute path, while the Java tool gets
                            // a file URI; for example C:\t\a.htm becomes file:/C:/t/a.htm.
                            if (dotnet) {
                                path = selectedFile.getAbsolutePath();
                            } else {
                                path = selectedFile.toURI().toString();
                            }
                            // Argument order: executable, the non-empty extra params, input path,
                            // any extras, then -out <temp file> -type RTF_WMF. For example: java
                            // -Xmx512m -cp pd4ml.jar;fonts.jar Pd4Cmd file:/C:/t/a.htm -out
                            // C:\Temp\pd4ml123.rtf -type RTF_WMF.
                            Vector<String> execVector = new Vector<String>();
                            execVector.add(executableText.getText());
                            // split never returns null. The empty strings that empty extra
                            // params or two spaces in a row give are skipped.
                            String[] ss = extraParamsText.getText().split(" ");
                            if (ss != null) {
                                for( int i = 0; i < ss.length; i++ ) {
                                    if (ss[i].length() > 0) execVector.add(ss[i]);
                                }
                            }
                            execVector.add(path);
                            // Each element of extras must be a String, or the cast throws
                            // ClassCastException.
                            if (extras != null) {
                                for( int i = 0; i < extras.length; i++ ) {
                                    execVector.add((String) extras[i]);
                                }
                            }
                            execVector.add("-out");
                            execVector.add(out.getAbsolutePath());
                            execVector.add("-type");
                            execVector.add("RTF_WMF");
                            // Copies the list into the array that Runtime.exec takes and echoes
                            // every argument to the console, one per line.
                            String[] execArray = new String[execVector.size()];
                            for( int i = 0; i < execArray.length; i++ ) {
                                execArray[i] = execVector.get(i);
                                System.out.println(execArray[i]);
                            }

                            progressBar.setVisible( true );
                            progressBar.setMaximum( 100 );
                            progressBar.setSelection( 5 );

                            // Because an env array is given, the child's environment holds only
                            // SystemRoot and none of this JVM's other variables, PATH included.
                            // The child starts in the directory from the work-directory field.
                            String[] env = new String[1];
                            env[0] = "SystemRoot=" + System.getenv( "SYSTEMROOT" );
                            Process p = Runtime.getRuntime().exec( execArray, env,
					                                      new File( workingDirectoryText.getText() ));

                            // Then retreive the process output
                            Thread outThread = new Thread() {
                                public void run() {
                                    BufferedReader is = new BufferedReader(
                                            new InputStreamReader( p.getInputStream() ));
                                    String line;
                                    try {
                                        while( (line = is.readLine()) != null )
                                            System.out.println( line );
                                    } catch( IOException e ) {
                                        e.printStackTrace();
                                    } finally {
                                        System.out.flush();
                                    }
                                }
                            };
                            // Stdout is drained on its own thread so that the child cannot block
                            // on a full output pipe while this thread waits in waitFor.
                            outThread.start();

                            // Stderr is drained on a second thread for the same reason; its lines
                            // go to System.err so they appear separately on the console.
                            Thread errThread = new Thread() {
                                public void run() {
                                    BufferedReader is = new BufferedReader(
                                            new InputStreamReader( p.getErrorStream() ));
                                    String line;
                                    try {
                                        while( (line = is.readLine()) != null )
                                            System.err.println( line );
                                    } catch( IOException e ) {
                                        e.printStackTrace();
                                    } finally {
                                        System.err.flush();
                                    }
                                }
                            };
                            errThread.start();

                            try {
                                // Blocks the calling thread until the tool exits. The progress bar
                                // shows 5 percent during this wait and jumps to 100 afterwards.
                                p.waitFor();
                            } catch( InterruptedException e ) {
                                e.printStackTrace();
                            }

                            progressBar.setSelection( 100 );
                            // Exit code 0 reports the output size. Any other code is shown in hex,
                            // for example 1 as "1" and -1 as "ffffffff", together with the size of
                            // whatever was written, which is 0 when nothing was written.
                            if( p.exitValue() == 0 ) {
                                documentSizeLabel.setText( "Output file size: " + Util.formatNumber( out.length() ));
                            } else {
                                documentSizeLabel.setText(
									"Execution failed. See console for possible error messages. "
                                    + "Exit value: " + String.format( "%x", p.exitValue() )
									+ " Generated: " + Util.formatNumber( out.length() ));
                            }
                            // The process has already exited by now. The reader threads are
                            // interrupted after it is destroyed and end once their streams reach
                            // end of input.
                            p.destroy();
                            outThread.interrupt();
                            errThread.interrupt();

                            // Rebuilds the whole part, so documentSizeLabel and progressBar refer
                            // to new widgets after this call. The label text set above is carried
                            // over by openDocument.
                            openDocument(viewer, out);

                            progressBar.setVisible( false );
                            // Hide the termination button in the Java code view
                            JavaCodeView v = null;
                            // Every open view with the Java code view id is created if needed
                            // (getView(true)) and its termination button is hidden, now that the
                            // external process has finished.
                            IViewReference[] refs = getSite().getPage().
                                getViewReferences();
                            for( int i = 0; i < refs.length; i++ ) {
                                if( "org.wellarel.pd4ml.tester.JavaCodeView".equals( refs[i].getId() )) {
                                    v = (JavaCodeView) refs[i].getView( true );
                                    if( v != null ) {
                                        v.showTerminationButton( false );
                                    }
                                }
                            }
						} catch( IOException e ) {
							// Covers failures in creating the temp file and in starting the
							// process. The progress bar can stay visible in that case, because the
							// line that hides it is not reached.
							documentSizeLabel.setText( "Error: " + e.getMessage() );
							e.printStackTrace();
						}
					}
				});
        } else {
            // Marks the render as pending while the view is not visible.
            todo = true;
        }
    }

    /**
     * Shows document by disposing all children of parent and calling createPartControl again,
     * which opens the file in a new OLE site. The viewer parameter is not used.
     */
    private void openDocument( OleFrame viewer, File document ) {
        // The label is about to be disposed, so its text is kept here and restored after the
        // rebuild.
        documentStatus = documentSizeLabel != null && ! documentSizeLabel.isDisposed()
            ? documentSizeLabel.getText() : null;
        this.document = document;
        Control[] children = parent.getChildren();
        for (int i = 0; i < children.length; i++) {
			children[i].dispose();
		}
        try {
			createPartControl(parent);  //updates the label as well
        } catch (Throwable e1) {
        	// The error dialog appears only while the shell is visible. Either way the view falls
        	// back to WordPad and rebuilds once more, and this second attempt is not guarded.
        	if( parent.getShell().isVisible()) {
        		ErrorMessageDialog emd = new ErrorMessageDialog( parent.getShell(), 
				                                   	e1.getMessage(), "", false );
				emd.open();
        	}
			viewerTypeIndex = 0;
			viewerType = "WordPad.Document.1";
			createPartControl( parent );
		}
		// createPartControl resets the label to an empty string, so the saved status is applied
		// only after the rebuild.
		documentSizeLabel.setText( documentStatus );
		parent.layout();
		site.setFocus();
	}

    /**
     * Builds every control of the part; it runs at first creation and after each rebuild. All
     * controls use FormLayout attachments, most of them offsets from the bottom of the OLE frame,
     * so the frame is created first.
     */
    public void createPartControl(Composite parent) {
        parent.setLayout(new FormLayout());
        this.parent = parent;

        // Sets viewerType from viewerTypeIndex before the OLE site is created with that ProgID.
        getTypeFromIndex();

        // creates the OLE frame with style SWT.NONE
        viewer = new OleFrame(parent, SWT.NONE);
        try {
			// Without a document an empty object of the chosen type is created; otherwise the file
			// is opened in it.
			if( document == null ) {
				site = new OleClientSite( viewer, SWT.NONE, viewerType );
			} else {
				site = new OleClientSite( viewer, SWT.NONE, viewerType, document );
			}
		} catch( SWTError e ) {
        	// Creating the OLE object fails, for example, when the chosen application is not
        	// registered. The view then retries with WordPad, and if that fails too the error is
        	// only printed.
        	if( parent.getShell().isVisible()) {
				ErrorMessageDialog emd = new ErrorMessageDialog( parent.getShell(), 
                	e.getMessage(), e, false );
    	    	emd.open();
	    	}
			viewerTypeIndex = 0;
			viewerType = "WordPad.Document.1";
			try {
				if( document == null ) {
					site = new OleClientSite( viewer, SWT.NONE, viewerType );
				} else {
					site = new OleClientSite( viewer, SWT.NONE, viewerType, document );
				}
			} catch( SWTError ex ) {
				ex.printStackTrace();
			}
		}
        
       
        
        FormData fd_browser= new FormData();
        // The OLE frame fills the part except for a 161-pixel strip at the bottom, which holds the
        // rows of controls below.
        fd_browser.bottom = new FormAttachment(100, -161);
        fd_browser.right = new FormAttachment(100, -2);
        fd_browser.top = new FormAttachment(0, 4);
        fd_browser.left = new FormAttachment(0, 2);
        viewer.setLayoutData(fd_browser);

        // The browser selector must be created before the mode selector, because comboMode is
        // attached to comboViewerType, and progressBar below is attached to comboMode.
        addBrowserSelector(parent);
        addModeSelector(parent);

		progressBar = new ProgressBar( parent, SWT.NONE );
        FormData fd_progressBar = new FormData();
        fd_progressBar.top = new FormAttachment(viewer, 140);
        fd_progressBar.right = new FormAttachment(comboMode, -8);
		progressBar.setLayoutData( fd_progressBar );
        progressBar.setVisible( false );
        // The meter wraps the new progress bar; it is replaced on each rebuild together with the
        // bar.
        progressMeter = new ProgressMeter( progressBar );



        documentSizeLabel = new Label( parent, SWT.NONE );
        FormData fd_imageSizeLabel = new FormData();
        fd_imageSizeLabel.top = new FormAttachment(viewer, 137);
        fd_imageSizeLabel.left = new FormAttachment(0, 10);
        fd_imageSizeLabel.width = 600;
        documentSizeLabel.setLayoutData(fd_imageSizeLabel);
        // Every rebuild starts with an empty status text, which is why the callers restore the
        // saved status afterwards.
        documentSizeLabel.setText( "" );

        Label lblCommandLine = new Label(parent, SWT.NONE);
        FormData fd_lblCommandLine = new FormData();
        fd_lblCommandLine.bottom = new FormAttachment(documentSizeLabel, -40);
        lblCommandLine.setLayoutData(fd_lblCommandLine);
        lblCommandLine.setText( "Command line:" );


        // The command-line text is created before the layout data that follows, because the
        // executable, work-directory and extra-params fields align their left edge with it.
        commandLine = new Text( parent, SWT.MULTI | SWT.BORDER | SWT.WRAP | SWT.V_SCROLL);
        fd_lblCommandLine.left = new FormAttachment(0, 10);

        // This FormData positions the command-line box, which spans from 76 px below the frame to
        // 30 px above the part's bottom. The variable is reassigned below for the executable
        // field.
        FormData fd_executableText = new FormData();
        fd_executableText.left = new FormAttachment(0, 100);
        fd_executableText.right = new FormAttachment(100, -10);
        fd_executableText.top = new FormAttachment(viewer, 76);
        fd_executableText.bottom = new FormAttachment(100, -30);
        commandLine.setLayoutData(fd_executableText);

        Button executableButton = new Button(parent, SWT.NONE);
        executableButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                FileDialog dialog = new FileDialog( viewer.getShell(), SWT.OPEN );
                // The filter names pair with the extensions by position: "Java Runtime" shows *.*
                // and "pd4net.exe" shows *.exe.
                dialog.setFilterExtensions( new String[] {"*.*", "*.exe"} );
                dialog.setFilterNames( new String[] {"Java Runtime", "pd4net.exe"} );
                dialog.setFilterPath( recentExecutablePath );
                String fileSelected = dialog.open();
                if( fileSelected != null ) {

                    // setText fires the executable field's modify listener, which updates dotnet
                    // and the extra params. recentExecutablePath then keeps the folder the dialog
                    // ended in, as the start folder for the next dialog.
                    executable = fileSelected;
                    executableText.setText( fileSelected );
                    recentExecutablePath = dialog.getFilterPath();

                    String t = executableText.getText();
                    if (t.length() == 0) return;
                    // Splits on both slash and backslash; only the last token, the file name, is
                    // examined.
                    StringTokenizer st = new StringTokenizer(t, "\\/");
                    while( st.hasMoreTokens() ) {
                        String token = st.nextToken();
                        if (! st.hasMoreTokens()) {
                            // not a java executable: work in its own directory
                            if( token.toLowerCase().indexOf( "java" ) < 0 ) {
                                // For example, C:\tools\pd4net.exe has the last token pd4net.exe,
                                // which lacks "java", so the work directory becomes C:\tools.
                                // /usr/bin/java leaves the work directory unchanged.
                                File f = new File( executable );
                                workingDirectoryText.setText( f.getParent() );
                            }
                        }
                    }
                }
            }
        });
        FormData fd_executableButton = new FormData();
        fd_executableButton.top = new FormAttachment(viewer, 3);
        fd_executableButton.right = new FormAttachment(viewer, 0, SWT.RIGHT);
        executableButton.setLayoutData(fd_executableButton);
        executableButton.setText("...");

        lblExecutable = new Label(parent, SWT.NONE);
        FormData fd_lblExecutable = new FormData();
        fd_lblExecutable.top = new FormAttachment(viewer, 6);
        fd_lblExecutable.left = new FormAttachment(0, 10);
        lblExecutable.setLayoutData(fd_lblExecutable);
        lblExecutable.setText( "Executable:" );

        // Created before the executable field, whose listener writes into this field when the
        // initial executable text is set further down.
        extraParamsText= new Text( parent, SWT.BORDER);
        extraParamsText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                extraParams = extraParamsText.getText();
            }
        });
        executableText = new Text( parent, SWT.BORDER);
        // Classifies the executable by its file name. A name containing "java" in any case selects
        // the Java tool and the platform's default options; any other name selects the .NET tool
        // with empty options. Params already entered are kept only while the tool kind stays the
        // same.
        executableText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                String t = executableText.getText();
                executable = t;
                // Empty text, or text made only of separators such as "/", yields no file name, so
                // dotnet and the params keep their values.
                if (t.length() == 0) return;
                StringTokenizer st = new StringTokenizer(t, "\\/");
                while( st.hasMoreTokens() ) {
                    String token = st.nextToken();
                    if (! st.hasMoreTokens()) {
                        //looks like java
                        if( token.toLowerCase().indexOf( "java" ) >= 0 ) {
                            // Switching from the .NET tool to Java clears its params so that the
                            // Java defaults are filled in. setText then fires the extra-params
                            // listener, which stores the new text in extraParams.
                            if (dotnet) extraParams = null;
                            // A path separator of ':' indicates a Unix-like system; there the
                            // classpath uses ':', while the Windows options use ';'.
                            if (File.pathSeparatorChar == ':') {
                                extraParamsText.setText( extraParams == null
                                    ? JAVA_OPTS_UNX : extraParams );

                            } else {
                                extraParamsText.setText( extraParams == null
                                    ? JAVA_OPTS_WIN : extraParams );
                            }
                            dotnet = false;
                        } else {
                            // Switching from Java to the .NET tool clears the Java options; for
                            // example, going from "java" to "pd4net.exe" leaves the params field
                            // empty.
                            if (! dotnet) extraParams = null;
                            extraParamsText.setText( extraParams == null ? "" : extraParams );
                            dotnet = true;
                        }
                    }
                }
            }
        });
        fd_executableText = new FormData();
        fd_executableText.left = new FormAttachment(commandLine, 0, SWT.LEFT);
        fd_executableText.top = new FormAttachment(viewer, 6);
        fd_executableText.right = new FormAttachment(executableButton, 0, SWT.LEFT);
        executableText.setLayoutData(fd_executableText);
        // Setting the text after the listener is attached runs the classification once on startup,
        // so dotnet and the default params match the executable restored from the memento, or the
        // default "java".
        executableText.setText( executable == null ? "java" : executable );

        workingDirectoryText= new Text(parent, SWT.BORDER);
        workingDirectoryText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                workDir = workingDirectoryText.getText();
            }
        });
        FormData fd_workingDirectory = new FormData();
        fd_workingDirectory.top = new FormAttachment(executableText, 4);
        fd_workingDirectory.left = new FormAttachment(commandLine, 0, SWT.LEFT);
        fd_workingDirectory.right = new FormAttachment(executableButton, 0, SWT.LEFT);
        workingDirectoryText.setLayoutData(fd_workingDirectory);
        // Empty or missing workDir falls back to the JVM's current directory; the listener above
        // then copies the text back into workDir.
        workingDirectoryText.setText( ((workDir == null || workDir.length() == 0))
                ? System.getProperty( "user.dir" ) : workDir );

        Button workDirButton = new Button(parent, SWT.NONE);
        workDirButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                DirectoryDialog dlg = new DirectoryDialog( viewer.getShell() );
                // The dialog starts in the current workDir, and cancelling it leaves the work
                // directory unchanged.
                dlg.setFilterPath( workDir );
                dlg.setText( "Select Script Execution Directory" );
                dlg.setMessage( "Select a directory" );
                String dir = dlg.open();
                if( dir != null) {
                    workDir = dir;
                    workingDirectoryText.setText( workDir );
                }
            }
        });
        FormData fd_workDirButton = new FormData();
        fd_workDirButton.top = new FormAttachment(workingDirectoryText, -4, SWT.TOP);
        fd_workDirButton.right = new FormAttachment(viewer, 0, SWT.RIGHT);
        workDirButton.setLayoutData(fd_workDirButton);
        workDirButton.setText("...");

        FormData fd_extraParams= new FormData();
        fd_extraParams.top = new FormAttachment(workingDirectoryText, 4);
        fd_extraParams.left = new FormAttachment(commandLine, 0, SWT.LEFT);
        fd_extraParams.right = new FormAttachment(executableButton, 0, SWT.LEFT);
        extraParamsText.setLayoutData(fd_extraParams);


        Label lblWorkingDirectory = new Label(parent, SWT.NONE);
        FormData fd_lblWorkingDirectory = new FormData();
        fd_lblWorkingDirectory.top = new FormAttachment(lblExecutable, 10);
        fd_lblWorkingDirectory.left = new FormAttachment(0, 10);
        lblWorkingDirectory.setLayoutData(fd_lblWorkingDirectory);
        lblWorkingDirectory.setText("Work directory:");

        Label lblExtraParams = new Label(parent, SWT.NONE);
        FormData fd_lblExtraParams = new FormData();
        // The label is aligned 2 px below the top of the extra-params field rather than to the
        // label rows above.
        fd_lblExtraParams.top = new FormAttachment(extraParamsText, +2, SWT.TOP);
        fd_lblExtraParams.left = new FormAttachment(0, 10);
        lblExtraParams.setLayoutData(fd_lblExtraParams);
        lblExtraParams.setText( "Extra params:" );

        // Throws NullPointerException if site is null, which happens when both OLE creation
        // attempts in the very first build fail.
        site.setFocus();
    }

    protected void addBrowserSelector(Composite parent) {
        // Choosing a viewer type rebuilds the whole part with the new ProgID. The saved status
        // text is restored afterwards, and a failure falls back to WordPad in the same way as
        // openDocument.
        comboViewerType = new Combo(parent, SWT.NONE);
        comboViewerType.addSelectionListener(new SelectionAdapter() {
            // Recreates the part controls for the selected viewer type
            public void widgetSelected(SelectionEvent e) {
                // saves the selected viewer type index
                Combo c = (Combo) e.widget;
                // getSelectionIndex returns -1 when nothing is selected; getTypeFromIndex then
                // leaves viewerType as it was.
                viewerTypeIndex = c.getSelectionIndex();
                getTypeFromIndex();

                documentStatus = documentSizeLabel != null && ! documentSizeLabel.isDisposed()
                        ? documentSizeLabel.getText() : null;
                // Inside the listener, parent is this method's parameter, the same composite that
                // createPartControl stored.
                Control[] children = parent.getChildren();
                for (int i = 0; i < children.length; i++) {
					children[i].dispose();
				}
                try {
                	createPartControl(parent);
				} catch (Throwable e1) {
                	if( parent.getShell().isVisible()) {
                		ErrorMessageDialog emd = new ErrorMessageDialog( parent.getShell(), 
				                                   e1.getMessage(), "", false );
                		emd.open();
                	}
					viewerTypeIndex = 0;
					viewerType = "WordPad.Document.1";
					createPartControl(parent);
				}
                // comboViewerType now refers to the combo of the rebuilt part; after the WordPad
                // fallback it shows index 0.
                comboViewerType.select(viewerTypeIndex);
                parent.layout();
                site.setFocus();
                // Restored last, because createPartControl clears the label.
                documentSizeLabel.setText( documentStatus ); //override
            }
        });
        // The item order must match the cases in getTypeFromIndex: 0 WordPad, 1 Word, 2
        // OpenOffice.
        items = new String[] {"WordPad", "Word", "OpenOffice"};
        comboViewerType.setItems(items);
        FormData fd_comboBrowserType = new FormData();
        fd_comboBrowserType.top = new FormAttachment(viewer, 136);
        fd_comboBrowserType.right = new FormAttachment(100, -2);
        fd_comboBrowserType.width = 80;
        comboViewerType.setLayoutData(fd_comboBrowserType);
        comboViewerType.select(viewerTypeIndex);
    }

    protected void addModeSelector(Composite parent) {
        comboMode = new Combo(parent, SWT.NONE);
        comboMode.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                Combo c = (Combo) e.widget;
                // Combo index 0 ("RTF") gives mode 3 and index 1 ("RTF+WMF") gives mode 4. The
                // view is then re-rendered with the stored file, test case and encoding.
                mode = c.getSelectionIndex() + 3;
                updateView(selectedFile, new String[] { htmlCode, javaCode }, encoding);
            }
        });
        String[] items = {"RTF", "RTF+WMF"};
        comboMode.setItems(items);
        FormData fd_comboMode = new FormData();
        fd_comboMode.top = new FormAttachment(viewer, 136);
        fd_comboMode.right = new FormAttachment(comboViewerType, -8);
        fd_comboMode.width = 80;
        comboMode.setLayoutData(fd_comboMode);
        // The inverse of the mapping in the listener; a restored mode of 4 selects "RTF+WMF".
        comboMode.select(mode - 3);
    }

	/**
	 * Maps viewerTypeIndex to an OLE ProgID. There is no default case, so an index outside 0 to 2
	 * leaves viewerType as it was.
	 */
	protected void getTypeFromIndex() {
		switch( viewerTypeIndex ) {
		case 0:
			viewerType = "WordPad.Document.1";
			break;
		case 1:
			viewerType = "Word.Document";
			break;
		case 2:
			viewerType = "opendocument.WriterDocument.1";
			break;
		}
	}

	private Label lblExecutable;
	protected org.eclipse.swt.widgets.Text executableText;
	protected org.eclipse.swt.widgets.Text workingDirectoryText;
    protected org.eclipse.swt.widgets.Text extraParamsText;

    protected String workDir;
    protected String extraParams;
    protected String executable;
    /**
     * Static, so the last folder used in the executable dialog is shared by every instance of this
     * view.
     */
    public static String recentExecutablePath;

    /**
     * True when the executable's file name lacks "java". It decides the input-path form in
     * updateView and the FakePD4ML argument in buildJavaClass.
     */
    boolean dotnet = false;

    /**
     * Unix options: headless AWT and a ':'-separated classpath. The Windows variant below has no
     * headless flag and uses ';'.
     */
    private static final String JAVA_OPTS_UNX =
            "-Xmx512m -Djava.awt.headless=true -cp pd4ml.jar:fonts.jar Pd4Cmd"; //linux
    private static final String JAVA_OPTS_WIN =
            "-Xmx512m -cp pd4ml.jar;fonts.jar Pd4Cmd"; //win

    /**
     * Returns Java source for a DynamicCode class whose doConversion renders the HTML with a
     * FakePD4ML and returns the bytes together with the last render info. The user's snippet is
     * spliced into parametrizeAndRun, where it can use pd4ml, header, footer, html, base, encoding
     * and outputStream.
     */
    protected String buildJavaClass( String javaCode, int mode ) {
		StringBuffer sb = new StringBuffer();

        sb.append("package org.wellarel.pd4ml.tester.compiler;").append('\n');
        sb.append("import java.io.ByteArrayOutputStream;").append('\n');
        sb.append("import java.io.StringReader;").append('\n');
        sb.append("import java.net.URL;").append('\n');
        sb.append("import java.awt.Dimension;").append('\n');
        sb.append("import java.awt.Insets;").append('\n');
        sb.append("import java.awt.Color;").append('\n');
        sb.append("import org.wellarel.pd4ml.PD4ProgressListener;").append('\n');
        sb.append("import org.wellarel.pd4ml.PD4Constants;").append('\n');
        sb.append("import org.wellarel.pd4ml.PD4PageMark;").append('\n');
        sb.append("import org.wellarel.pd4ml.tester.compiler.DynamicBase;").append('\n');
        sb.append("import org.wellarel.pd4ml.tester.RenderBase.ResultViewer;").append('\n');
        sb.append("public class DynamicCode extends DynamicBase {").append('\n');
        sb.append(
			"public RenderingResult doConversion( "
				+ "final String html, final URL base, "
				+ "final String encoding, final PD4ProgressListener progressMeter, "
				+ "final ResultViewer resultViewer) "
				+ "throws Exception {").append('\n');
        // The FakePD4ML flag carries the current dotnet setting into the generated code.
        if (dotnet) {
            sb.append( "\tfinal FakePD4ML pd4ml = new FakePD4ML(true);").append('\n');
        } else {
            sb.append( "\tfinal FakePD4ML pd4ml = new FakePD4ML(false);").append('\n');
        }
        sb.append( "\tfinal PD4PageMark header = new PD4PageMark();").append('\n');
        sb.append( "\tfinal PD4PageMark footer = new PD4PageMark();").append('\n');
        sb.append( "\tByteArrayOutputStream outputStream = new ByteArrayOutputStream();").append('\n');
        sb.append( "\tRenderingResult res = new RenderingResult();").append('\n');
        sb.append( "\tres.bytes = parametrizeAndRun(" +
		  "pd4ml, header, footer, html, base, encoding, outputStream);").append('\n');
        sb.append( "\tres.objects = (Object[])pd4ml.getLastRenderInfo(null);").append('\n');
        sb.append( "\treturn res;").append('\n');
        sb.append( "}").append('\n');
        sb.append( "\tprotected byte[] parametrizeAndRun( " +
		  "FakePD4ML pd4ml, PD4PageMark header, PD4PageMark footer, "
			+ "String html, URL base, String encoding, "
			+ "ByteArrayOutputStream outputStream ) "
			+ "throws Exception {").append('\n');
		// Mode 2 selects PNG8 and mode 3 selects RTF; any other mode, such as 4, emits no
		// outputFormat call.
		switch (mode) {
		case 2:
            sb.append( "\t\tpd4ml.outputFormat(PD4Constants.PNG8);").append('\n');
			break;
		case 3:
			sb.append( "\t\tpd4ml.outputFormat(PD4Constants.RTF);").append('\n');
			break;
		}
		sb.append("\n\n// dymanic code portion\n");
		// The snippet is inserted as is, after the format call so it can override that call and
		// before render, so any setting it makes applies to this render.
		sb.append( javaCode ).append('\n');
		sb.append("// end of dymanic code portion\n\n\n");
        // Renders into the in-memory stream, whose bytes become the method's result.
        sb.append( "\t\tpd4ml.render(new StringReader(html), outputStream, base, encoding );").append('\n');
        sb.append( "\t\treturn outputStream.toByteArray();").append('\n');
        sb.append( "\t}").append('\n');
        sb.append( "}").append('\n');

		return sb.toString();
	}
}

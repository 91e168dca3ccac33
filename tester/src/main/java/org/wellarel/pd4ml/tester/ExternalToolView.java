/*
 * A view that runs a converter as an external process and shows the file it writes in an embedded
 * browser. updateView stores the test case and, while the view is visible, calls renderFile with a
 * callback that builds an argument list, runs the executable in the chosen working directory,
 * drains its output and reports the result. createPartControl builds the form, and the executable
 * field's listener sets the dotnet flag from the last path segment, which chooses how the input
 * path is passed and what buildJavaClass generates. The mirror fields workDir, extraParams and
 * executable seed the form fields when the form is built.
 */
package org.wellarel.pd4ml.tester;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IViewReference;
import org.wellarel.pd4ml.tester.util.Util;

public class ExternalToolView 
extends RenderBase {

	protected Browser browser;
	protected ProgressBar progressBar;
	protected Label documentSizeLabel;
	/**
	 * SWT style bits passed to the Browser constructor; the constructor sets them to SWT.BORDER.
	 */
	protected int browserType;
	protected Text commandLine;
	private Label lblExecutable;
	protected Text executableText;
	protected Text workingDirectoryText;
	protected Text extraParamsText;

	/**
	 * Kept equal to the working directory field by its modify listener, and read back to fill that
	 * field when the form is built.
	 */
	protected String workDir;
	/**
	 * Mirrors the extra params field; the executable listener sets it to null to make the field
	 * fall back to defaults when the tool kind changes.
	 */
	protected String extraParams;
	protected String executable;
	
	/**
	 * Static, so the last folder picked in the executable dialog is shared by every instance and
	 * reused as the dialog's starting folder.
	 */
	public static String recentExecutablePath;
	/**
	 * True when the last path segment of the executable lacks "java"; it selects an absolute path
	 * rather than a file URI for the input and the flag passed to FakePD4ML in generated code.
	 */
	boolean dotnet = false;
	
	public ExternalToolView() {
		super();
		browserType = SWT.BORDER;
	}
	
	public void updateView(File selFile, String[] testCase, String encoding) {
		selectedFile = selFile;
		javaCode = testCase[1];
		htmlCode = testCase[0];
		this.encoding = encoding;
		todo = false;
		
		if (this.getSite().getPage().isPartVisible(this)) {

			renderFile(selectedFile, testCase, encoding, 
					new ResultViewer (browser) {
				// bytes are decoded with the platform charset into option text that is shown; the
				// process itself takes its options from extras.
				public void updateGUI(byte[] bytes, Object[] extras) {
					final String cmdLine = new String(bytes);
					// The text widget is updated through the display's queue, and the disposed
					// check covers the view closing before the queued task runs.
					commandLine.getDisplay().asyncExec(new Runnable() {
						public void run() {
							if (commandLine.isDisposed()) return;
							commandLine.setText(cmdLine);
						}
					});
					
					try {
						File out = File.createTempFile("pd4ml", ".pdf");
						out.deleteOnExit();
						if (! out.canWrite()) {
							documentSizeLabel.setText("Cannot write to "+out.getAbsolutePath());
							return;
						}
						String path; 
						if (dotnet) path = selectedFile.getAbsolutePath();
						else path = selectedFile.toURI().toString();							
						// Only printed to the console; the process is started from the array built
						// below, which does not split cmdLine.
						String execLine = executableText.getText()+" "+extraParamsText.getText()+" "+path+" "+cmdLine+" -out "+out.getAbsolutePath();
						System.out.println(execLine);
						Vector<String> execVector = new Vector<String>();
						execVector.add(executableText.getText());
						// Splitting on single spaces yields empty strings for an empty field or
						// doubled spaces; those are skipped.
						String[] params = extraParamsText.getText().split(" ");
						if (params != null) {
							for (int i=0; i<params.length; i++) {
								if (params[i].length() > 0) execVector.add(params[i]);
							}
						}
						execVector.add(path);
						if (extras != null) {
							for (int i=0; i<extras.length; i++) {
								// Each extras element must be a String; a ClassCastException is
								// not caught by the IOException handler below. With executable
								// "java", params "-cp a.jar Pd4Cmd" and extras {"-a","b"}, the
								// array is java, -cp, a.jar, Pd4Cmd, input, -a, b, -out, tmpfile.
								execVector.add((String) extras[i]);
							}
						}
						execVector.add("-out");
						execVector.add(out.getAbsolutePath());
						String[] execArray = new String[execVector.size()];
						for (int i=0; i<execArray.length; i++) {
							execArray[i]=execVector.get(i);
							System.out.println(execArray[i]);
						}
						progressBar.setVisible(true);
						progressBar.setMaximum(100);
						progressBar.setSelection(5);
						// Passing an environment array replaces the inherited environment, so the
						// child sees only this one variable.
						String[] env = new String[] {"SystemRoot="+System.getenv("SYSTEMROOT")};
						// An executable that cannot be started raises IOException, which ends up
						// in the error label.
						final Process p = Runtime.getRuntime().exec(execArray, env, new File (workingDirectoryText.getText()));
						// Both streams are drained on their own threads so the child cannot stall
						// on a full pipe buffer while waitFor blocks.
						Thread outPump = new Thread() {
							public void run() {
								BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
								String line;
								try {
									while ( (line = reader.readLine()) != null ) {
										System.out.println(line);
									}
								} catch (IOException e) {
									e.printStackTrace();
								} finally {
									System.out.flush();
								}
							}
						};
						outPump.start();
						Thread errPump = new Thread() {
							public void run() {
								BufferedReader reader = new BufferedReader(new InputStreamReader(p.getErrorStream()));
								String line;
								try {
									while ( (line = reader.readLine()) != null ) {
										System.err.println(line);
									}
								} catch (IOException e) {
									e.printStackTrace();
								} finally {
									System.err.flush();
								}
							}
						};
						errPump.start();
						try {
							// Blocks the thread running this callback until the child exits; an
							// interrupt is only printed and execution continues.
							p.waitFor();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						progressBar.setSelection(100);
						if (p.exitValue() == 0) {
							documentSizeLabel.setText("Output file size: "+Util.formatNumber(out.length()));
						}
						else {
							documentSizeLabel.setText("Execution failed. "+
									"See console for possible error messages. "+
									"Exit value: "+String.format("%x", p.exitValue())+
									" Generated: "+Util.formatNumber(out.length()));
						}
						p.destroy();
						outPump.interrupt();
						errPump.interrupt();

						String name = out.toURI().toString();
						browser.setUrl(name);
						if (name.toLowerCase().endsWith("pdf")) name+="#navpanes=0&toolbar=0";
						progressBar.setVisible(false);
						JavaCodeView v = null;
						// Hides the termination button of any open JavaCodeView; getView(true) may
						// restore the view to get it.
						IViewReference[] refs = getSite().getPage().getViewReferences();
						for (int i=0; i<refs.length; i++) {
							if ("org.wellarel.pd4ml.tester.JavaCodeView".equals(refs[i].getId())) {
								v = (JavaCodeView) refs[i].getView(true);
								if (v != null) v.showTerminationButton(false);
							}
						}

					} catch (IOException e1) {
						documentSizeLabel.setText("Error: "+e1.getMessage());
						e1.printStackTrace();
						return;
					}
				}});
		} else {
			todo = true;
		}
	}
	
	/**
	 * Default extra params for a "java" executable; the classpath separator matches the platform
	 * and the Unix form also runs headless.
	 */
	private static final String 
		JAVA_OPTS_UNX = "-Xmx512m -Djava.awt.headless=true -cp pd4ml.jar:fonts.jar Pd4Cmd";
	private static final String 
		JAVA_OPTS_WIN = "-Xmx512m -cp pd4ml.jar;fonts.jar Pd4Cmd";
	
	/**
	 * The browser fills all but the bottom 161 pixels, and the other controls are placed by
	 * offsets from its bottom edge.
	 */
	public void createPartControl(Composite parent) {
		parent.setLayout(new FormLayout());
		
		browser = new Browser(parent, browserType);
		FormData fd_browser = new FormData();
		fd_browser.bottom = new FormAttachment(100, -161);
		fd_browser.right = new FormAttachment(100, -2);
		fd_browser.top = new FormAttachment(0, 4);
		fd_browser.left = new FormAttachment(0, 2);
		browser.setLayoutData(fd_browser);

		progressBar = new ProgressBar(parent, SWT.NONE);
		FormData fd_progressBar = new FormData();
		fd_progressBar.top = new FormAttachment(browser, 140);
		fd_progressBar.right = new FormAttachment(100, -10);
		progressBar.setLayoutData(fd_progressBar);
		progressBar.setVisible(false);
		
		documentSizeLabel = new Label(parent, SWT.NONE);
		FormData fd_imageSizeLabel = new FormData();
		fd_imageSizeLabel.top = new FormAttachment(browser, 137);
		fd_imageSizeLabel.left = new FormAttachment(0, 10);
		fd_imageSizeLabel.width = 600;
		documentSizeLabel.setLayoutData(fd_imageSizeLabel);
		documentSizeLabel.setText("");
		
		// Wraps the progress bar in the inherited progressMeter field.
		progressMeter = new ProgressMeter(progressBar);
		
		Label lblCommandLine = new Label(parent, SWT.NONE);
		FormData fd_lblCommandLine = new FormData();
		fd_lblCommandLine.bottom = new FormAttachment(documentSizeLabel, -40);
		lblCommandLine.setLayoutData(fd_lblCommandLine);
		lblCommandLine.setText("Command line:");
		
		commandLine = new Text(parent, SWT.BORDER | SWT.V_SCROLL | SWT.WRAP | SWT.MULTI);
		fd_lblCommandLine.left = new FormAttachment(0, 10);
		FormData fd_executableText = new FormData();
		fd_executableText.left = new FormAttachment(0, 100);
		fd_executableText.right = new FormAttachment(100, -10);
		fd_executableText.top = new FormAttachment(browser, 76);
		fd_executableText.bottom = new FormAttachment(100, -30);
		// This FormData belongs to commandLine; the variable is later reassigned to a new FormData
		// for the executable field.
		commandLine.setLayoutData(fd_executableText);
		
		Button executableButton = new Button(parent, SWT.NONE);
		// After a pick, the text is set (firing the executable listener) and, when the last
		// segment lacks "java", the working directory becomes the file's folder, e.g.
		// C:\tools\conv.exe gives C:\tools.
		executableButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
                final FileDialog dialog = new FileDialog(browser.getShell(), SWT.OPEN);
				dialog.setFilterExtensions(new String[] {"*.*", "*.exe"});
				dialog.setFilterNames(new String[] {"Java Runtime", "pd4net.exe"});
				dialog.setFilterPath(recentExecutablePath);
				String fileSelected = dialog.open();
				if (fileSelected != null) {
					executable = fileSelected;
					executableText.setText(fileSelected);
					recentExecutablePath = dialog.getFilterPath();
					String t = executableText.getText();
					if (t.length() == 0) return;
					
					StringTokenizer st = new StringTokenizer(t, "\\/");
					while (st.hasMoreTokens()) {
						String token = st.nextToken();
						if ( !st.hasMoreTokens()) {
							if (token.toLowerCase().indexOf("java") < 0) {
								File f = new File (executable);
								workingDirectoryText.setText(f.getParent());
							}
						}
					}
				}
			}
		});
		FormData fd_executableButton = new FormData();
		fd_executableButton.top = new FormAttachment(browser, 3);
		fd_executableButton.right = new FormAttachment(browser, 0, SWT.RIGHT);
		executableButton.setLayoutData(fd_executableButton);
		executableButton.setText("...");
		
		lblExecutable = new Label(parent, SWT.NONE);
		FormData fd_lblExecutable = new FormData();
		fd_lblExecutable.top = new FormAttachment(browser, 6);
		fd_lblExecutable.left = new FormAttachment(0, 10);
		lblExecutable.setLayoutData(fd_lblExecutable);
		lblExecutable.setText("Executable:");
		
		// Created before the executable field because that field's listener writes into it as soon
		// as its initial text is set.
		extraParamsText = new Text(parent, SWT.BORDER);
		extraParamsText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				extraParams = extraParamsText.getText();
			}
		});
		
		executableText = new Text(parent, SWT.BORDER);
		// Runs on every edit. Typing "/usr/bin/java" passes through "/usr/bin/j", which sets
		// dotnet and clears params; the final "java" then nulls extraParams again and loads the
		// defaults.
		executableText.addModifyListener(new ModifyListener() {
			
			public void modifyText(ModifyEvent e) {
				String t = executableText.getText();
				if (t.length() == 0) return;
				
				StringTokenizer st = new StringTokenizer(t, "\\/");
				while (st.hasMoreTokens()) {
					String token = st.nextToken();
					if ( !st.hasMoreTokens()) {
						if (token.toLowerCase().indexOf("java") >= 0) {
							// Params typed for the other tool kind are dropped so the defaults
							// apply; staying on the same kind keeps the user's text.
							if (dotnet) extraParams = null;
							// pathSeparatorChar is ':' on Unix-like systems and ';' on Windows.
							if (File.pathSeparatorChar == ':') { // unix
								extraParamsText.setText(extraParams == null ? JAVA_OPTS_UNX : extraParams);
							} else { // win
								extraParamsText.setText(extraParams == null ? JAVA_OPTS_WIN : extraParams);
							}
							dotnet = false;
						} else {
							if (! dotnet) extraParams = null;
							extraParamsText.setText(extraParams == null ? "" : extraParams);
							dotnet = true;
						}
					}
				}
			}
		});
		fd_executableText = new FormData();
		fd_executableText.left = new FormAttachment(commandLine, 0, SWT.LEFT);
		fd_executableText.top = new FormAttachment(browser, 6);
		fd_executableText.right = new FormAttachment(executableButton, 0, SWT.LEFT);
		executableText.setLayoutData(fd_executableText);
		// Setting text fires the listener above, so a new view starts with "java" and the default
		// params.
		executableText.setText(executable==null ? "java" : executable);
		
		workingDirectoryText = new Text(parent, SWT.BORDER);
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
		// An unset or empty workDir falls back to the JVM's current directory.
		workingDirectoryText.setText(workDir==null || workDir.length()==0 ? System.getProperty("user.dir") : workDir);
		
		Button workDirButton = new Button(parent, SWT.NONE);
		workDirButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
                DirectoryDialog dlg = new DirectoryDialog(browser.getShell());
                dlg.setFilterPath(workDir); 
                dlg.setText("Select Script Execution Directory"); 
                dlg.setMessage("Select a directory");
                
                String dir = dlg.open();
                if (dir != null) {
                	workDir = dir;
                	workingDirectoryText.setText(workDir);
                }
                
			}
		});
		FormData fd_workDirButton = new FormData();
		// The -4 offset lifts the button slightly above the top of the text field it sits beside.
		fd_workDirButton.top = new FormAttachment(workingDirectoryText, -4, SWT.TOP);
		fd_workDirButton.right = new FormAttachment(browser, 0, SWT.RIGHT);
		workDirButton.setLayoutData(fd_workDirButton);
		workDirButton.setText("...");
		
		FormData fd_extraParams = new FormData();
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
		fd_lblExtraParams.top = new FormAttachment(extraParamsText, 2, SWT.TOP);
		fd_lblExtraParams.left = new FormAttachment(0, 10);
		lblExtraParams.setLayoutData(fd_lblExtraParams);
		lblExtraParams.setText("Extra params:");
		

	}

	/**
	 * Returns source for a DynamicCode class whose doConversion builds FakePD4ML with the dotnet
	 * flag and returns the rendered bytes with getLastRenderInfo as objects. Mode 2 selects PNG8
	 * and mode 3 RTF; any other mode leaves the format unset. javaCode is pasted verbatim inside
	 * parametrizeAndRun, so it must be valid statements and can use pd4ml, header, footer and the
	 * other parameters.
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

		sb.append("public RenderingResult doConversion( final String html, final URL base, final String encoding, final PD4ProgressListener progressMeter, final ResultViewer resultViewer) throws Exception {").append('\n');
		if (dotnet) sb.append("\tfinal FakePD4ML pd4ml = new FakePD4ML(true);").append('\n');
		else sb.append("\tfinal FakePD4ML pd4ml = new FakePD4ML(false);").append('\n');

		sb.append("\tfinal PD4PageMark header = new PD4PageMark();").append('\n');
		sb.append("\tfinal PD4PageMark footer = new PD4PageMark();").append('\n');
		sb.append("\tByteArrayOutputStream outputStream = new ByteArrayOutputStream();").append('\n');
		sb.append("\tRenderingResult res = new RenderingResult();").append('\n');
		sb.append("\tres.bytes = parametrizeAndRun(pd4ml, header, footer, html, base, encoding, outputStream);").append('\n');
		sb.append("\tres.objects = (Object[])pd4ml.getLastRenderInfo(null);").append('\n');
		sb.append("\treturn res;").append('\n');
		sb.append("}").append('\n');
		
		sb.append("\tprotected byte[] parametrizeAndRun( FakePD4ML pd4ml, PD4PageMark header, PD4PageMark footer, String html, URL base, String encoding, ByteArrayOutputStream outputStream ) throws Exception {").append('\n');
		switch (mode) {
		case 2:
			sb.append("\t\tpd4ml.outputFormat(PD4Constants.PNG8);").append('\n'); 
			break;
		case 3:
			sb.append("\t\tpd4ml.outputFormat(PD4Constants.RTF);").append('\n'); 
			break;
		}
		sb.append("\n\n// dymanic code portion\n");
		sb.append(javaCode).append('\n');
		sb.append("// end of dymanic code portion\n\n\n");
		
		sb.append("\t\tpd4ml.render(new StringReader(html), outputStream, base, encoding );").append('\n');
		sb.append("\t\treturn outputStream.toByteArray();").append('\n');
		sb.append("\t}").append('\n');
		sb.append("}").append('\n');
		return sb.toString();
	}
	
	
}

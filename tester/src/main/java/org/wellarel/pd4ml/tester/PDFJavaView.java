package org.wellarel.pd4ml.tester;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.eclipse.swt.widgets.Composite;
import org.wellarel.pd4ml.tester.util.Util;

/** The browser view tile showing the PDF produced by the Java renderer.
 */

public class PDFJavaView extends BrowserView {

	private static final String OUTFILE_EXT = ".pdf";

	public PDFJavaView() {
		super();
		mode = 1;
	}

	protected void getTypeFromIndex(){}

	protected void addBrowserSelector(Composite browserSelectorPane){}
	
	@Override
	public void updateView(final File selectedFile, String[] testCase, String encoding){
		this.selectedFile = selectedFile;
		// Index 0 is stored as htmlCode and index 1 as javaCode, so the array needs at least two
		// elements.
		javaCode = testCase[1];
		htmlCode = testCase[0];
		this.encoding = encoding;
        todo = false;
        if (getSite().getPage().isPartVisible(this)) {
        	// Captured before rendering starts, so the reported duration covers the time until the
        	// callback runs.
        	final long start = System.currentTimeMillis();
        	progressBar.setVisible(true);
			renderFile(selectedFile, testCase, encoding, new RenderBase.ResultViewer(browser){
        		@Override
				public void updateGUI(byte[] bytes,Object [] params){
    				// A null result means generation failed; only the message is set and nothing
    				// is written.
    				if(bytes==null){
    					documentSizeLabel.setText("PDF generation failed");
    					return;
    				}
    				long duration = System.currentTimeMillis()-start;
    				documentSizeLabel.setText("PDF Size: "+Util.formatNumber(bytes.length)+", "+duration+"ms");
    				FileOutputStream fos;
    				try {
    					File pdf = File.createTempFile("pd4tmp",OUTFILE_EXT);
    					// The temporary file is removed when the JVM exits.
    					pdf.deleteOnExit();
    					fos = new FileOutputStream(pdf);
    					fos.write(bytes);
    					fos.close();
    					String name = new StringBuilder("file:").append(pdf.toString()).toString();
    					// The temporary file always ends in ".pdf", so the viewer parameters are
    					// always appended.
    					if(name.toLowerCase().endsWith("pdf"))
	    					name += "#navpanes=0&toolbar=0"; // hide the PDF viewer's navigation panes and toolbar
    					browser.setUrl(name);
    					progressBar.setVisible(false);
    				} catch (FileNotFoundException e) {
    					e.printStackTrace();
    				} catch (IOException e) {
    					e.printStackTrace();
    				}
    			}
        	});
        }else{
        	// Records that the view still has work pending for the stored test case.
        	todo = true;
        }
	}

}

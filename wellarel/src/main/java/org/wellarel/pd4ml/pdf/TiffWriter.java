/*
 * Renders the document's pages to images with ImageRenderer and writes them as one image sequence
 * through the first TIFF writer that ImageIO offers. With multipage set, each rendered page is
 * written; otherwise only the first is. LZW compression is requested only when compressed is set.
 */
package org.wellarel.pd4ml.pdf;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Vector;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.wellarel.html.doc.Document;

/**
 * Writes a laid-out document as TIFF (PD4ML.outputFormat "tiff"): the pages that ImageRenderer
 * paints, as the pages of one TIFF file or only the first page.
 */
public class TiffWriter {

	public TiffWriter() {
	}

	public void writeTiff(Document doc, int width, int height, boolean multipage, OutputStream out, boolean compressed) throws IOException {
		Vector images = new ImageRenderer().renderImages(doc, width, height, doc.isDebugOn());
		Iterator writers = ImageIO.getImageWritersByFormatName("tiff");
		if (!writers.hasNext()) {
			throw new IOException("no TIFF image writer available");
		}
		ImageWriter writer = (ImageWriter) writers.next();
		ImageOutputStream ios = ImageIO.createImageOutputStream(out);
		try {
			writer.setOutput(ios);
			ImageWriteParam param = writer.getDefaultWriteParam();
			// Without compressed, the writer's default compression settings apply.
			if (compressed) {
				param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
				param.setCompressionType("LZW");
			}
			// With three rendered pages, pages is 3 when multipage is set and 1 when it is not.
			int pages = multipage ? images.size() : 1;
			writer.prepareWriteSequence(null);
			for (int i = 0; i < pages; i++) {
				writer.writeToSequence(new IIOImage((BufferedImage) images.get(i), null, null), param);
			}
			writer.endWriteSequence();
		} finally {
			writer.dispose();
			ios.flush();
			ios.close();
		}
	}
}

package org.wellarel.pd4ml.pdf;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.wellarel.html.doc.Document;

/**
 * Paints a laid-out document into page images: PNG output (PD4ML.outputFormat "png8" and
 * "png24") and PD4ML.renderAsImages.
 */
public class ImageRenderer {

	public ImageRenderer() {
	}

	/**
	 * Cuts the document into pages of pageWidth x pageHeight pixels, top to bottom, and paints
	 * each page into an RGB image. A document shorter than one page still gives one image.
	 * @return Vector of BufferedImage, one per page
	 */
	public Vector renderImages(Document doc, int pageWidth, int pageHeight, boolean debug) {
		doc.setImageGeneration(true);
		int height = doc.getHeight();
		Vector images = new Vector();
		// Always gives at least one page, even for a height of 0. A height of 2500 with pageHeight
		// 1000 gives tops 0, 1000 and 2000, so three images.
		for (int top = 0; top == 0 || top < height; top += pageHeight) {
			BufferedImage image = new BufferedImage(pageWidth, pageHeight, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			g.setColor(Color.white);
			g.fillRect(0, 0, pageWidth, pageHeight);
			// Moves document row top to image row 0. The paint clip below is in document
			// coordinates.
			g.translate(0, -top);
			doc.paint(0, 0, new Rectangle(0, top, pageWidth, pageHeight), g);
			g.dispose();
			images.add(image);
			if (debug) {
				System.out.println("page image " + images.size() + " rendered (" + pageWidth + "x" + pageHeight + ")");
			}
		}
		return images;
	}

	/**
	 * Writes the pages as PNG images, one after another, to the stream: "png24" as RGB, "png8"
	 * with an indexed palette of 256 colors.
	 */
	public void writeImages(Document doc, String format, int width, int height, OutputStream out) throws IOException {
		Vector images = renderImages(doc, width, height, doc.isDebugOn());
		for (int i = 0; i < images.size(); i++) {
			BufferedImage image = (BufferedImage) images.get(i);
			if ("png8".equalsIgnoreCase(format)) {
				image = toIndexed(image);
			}
			// Each page is a separate PNG, written back to back into one stream. The stream is
			// flushed here but not closed.
			ImageIO.write(image, "png", out);
		}
		out.flush();
	}

	/**
	 * Reduces an RGB image to a 6x6x6 color cube plus 40 gray levels.
	 */
	private static BufferedImage toIndexed(BufferedImage rgb) {
		byte[] r = new byte[256];
		byte[] g = new byte[256];
		byte[] b = new byte[256];
		int n = 0;
		// 6 levels in steps of 51 (0 to 255) give 216 palette entries.
		for (int ri = 0; ri < 6; ri++) {
			for (int gi = 0; gi < 6; gi++) {
				for (int bi = 0; bi < 6; bi++) {
					r[n] = (byte) (ri * 51);
					g[n] = (byte) (gi * 51);
					b[n] = (byte) (bi * 51);
					n++;
				}
			}
		}
		// The remaining 40 entries form a gray ramp, i * 255 / 39, from 0 for i = 0 to 255 for i =
		// 39.
		for (int i = 0; n < 256; i++, n++) {
			r[n] = g[n] = b[n] = (byte) (i * 255 / 39);
		}
		BufferedImage indexed = new BufferedImage(rgb.getWidth(), rgb.getHeight(),
						BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(8, 256, r, g, b));
		Graphics2D g2d = indexed.createGraphics();
		// Drawing into the indexed image maps each RGB pixel onto this palette.
		g2d.drawImage(rgb, 0, 0, null);
		g2d.dispose();
		return indexed;
	}
}

package org.wellarel.html.doc.view;

import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Images of formats that only javax.imageio reads.
 */
public class RasterImageReader {

	// Whether an installed ImageIO reader recognizes the data.
	public static boolean isSupportedRaster(byte[] data) {
		try {
			ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(data));
			// createImageInputStream returns null when no installed provider can wrap the stream,
			// so that counts as unsupported rather than an error.
			if (iis == null) {
				return false;
			}
			try {
				Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
				// A reader claiming the format does not prove the data decodes; loadRaster can
				// still return null.
				return readers.hasNext();
			} finally {
				iis.close();
			}
		} catch (IOException e) {
			return false;
		}
	}

	// Decode the image; returns null when the data cannot be read.
	public static Image loadRaster(ByteArrayInputStream stream, String filename) {
		try {
			Image image = ImageIO.read(stream);
			// ImageIO.read returns null instead of throwing when no reader recognizes the data.
			if (image == null) {
				System.out.println("No image reader for " + filename);
			}
			return image;
		} catch (IOException e) {
			System.out.println("Caught exception in loadRaster: " + e.getMessage() + " (" + filename
					+ ")");
			return null;
		}
	}
}

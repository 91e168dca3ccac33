/*
 * The PNG branch removes the filter byte in front of each row, writes rows of rowLength bytes, and
 * keeps the last decoded row as the "up" neighbours. The TIFF branch adds in place on a copy.
 */
package org.wellarel.pd4ml.npdf.parser.stream;

import org.wellarel.pd4ml.npdf.parser.PdfException;
import org.wellarel.pd4ml.npdf.parser.obj.PdfDictionary;

/**
 * Undoes the predictor of flate data, as given by /DecodeParms: /Predictor 1 (none), 2 (TIFF,
 * 8 bits per component) or 10 and above (PNG, the filter type given at the start of each row),
 * with /Colors, /BitsPerComponent and /Columns.
 */
public class PredictorStream extends ByteStream {

    public PredictorStream(ByteStream in, PdfDictionary parms) throws PdfException {
        super(decode(in.readAll(), parms));
        source = in;
        dictionary = in.dictionary;
    }

    private static byte[] decode(byte[] data, PdfDictionary parms) throws PdfException {
        int predictor = parms.getInt("Predictor");
        if (predictor <= 1) {
            return data;
        }
        int colors = parms.containsKey("Colors") ? parms.getInt("Colors") : 1;
        int bpc = parms.containsKey("BitsPerComponent") ? parms.getInt("BitsPerComponent") : 8;
        int columns = parms.containsKey("Columns") ? parms.getInt("Columns") : 1;
        // bpp is the byte distance to the left neighbour, at least 1 for sub-byte samples, and
        // rowLength rounds bits up to whole bytes. For example, 3 colors x 8 bits x 10 columns
        // give bpp 3 and rowLength 30.
        int bpp = Math.max(1, colors * bpc / 8);
        int rowLength = (colors * bpc * columns + 7) / 8;
        if (rowLength <= 0) {
            throw new PdfException("invalid predictor parameters");
        }
        if (predictor == 2) {
            if (bpc != 8) {
                throw new PdfException("unsupported TIFF predictor with " + bpc + " bits per component");
            }
            byte[] out = data.clone();
            // Each byte adds the byte bpp earlier in its row, wrapping mod 256. A trailing partial
            // row is left as it is.
            for (int row = 0; row + rowLength <= out.length; row += rowLength) {
                for (int i = row + bpp; i < row + rowLength; i++) {
                    out[i] = (byte) (out[i] + out[i - bpp]);
                }
            }
            return out;
        }
        // Each PNG row takes rowLength + 1 input bytes, and input past the last whole row is
        // dropped. For example, 62 bytes with rowLength 30 give 2 rows.
        int rows = data.length / (rowLength + 1);
        byte[] out = new byte[rows * rowLength];
        byte[] prior = new byte[rowLength];
        for (int r = 0; r < rows; r++) {
            int in = r * (rowLength + 1);
            int type = data[in] & 0xff;
            int o = r * rowLength;
            for (int i = 0; i < rowLength; i++) {
                int raw = data[in + 1 + i] & 0xff;
                int left = i >= bpp ? out[o + i - bpp] & 0xff : 0;
                int up = prior[i] & 0xff;
                int upLeft = i >= bpp ? prior[i - bpp] & 0xff : 0;
                int value;
                switch (type) {
                case 0:
                    value = raw;
                    break;
                case 1:
                    value = raw + left;
                    break;
                case 2:
                    value = raw + up;
                    break;
                case 3:
                    // The sum is taken in int before halving, so 200 and 100 give 150 without byte
                    // overflow.
                    value = raw + (left + up) / 2;
                    break;
                case 4:
                    value = raw + paeth(left, up, upLeft);
                    break;
                default:
                    throw new PdfException("invalid PNG predictor type " + type);
                }
                out[o + i] = (byte) value;
            }
            System.arraycopy(out, o, prior, 0, rowLength);
        }
        return out;
    }

    /**
     * Picks the neighbour nearest to p = a + b - c, preferring a, then b, on ties. For example, a
     * 10, b 20, c 15 give p 15 and distances 5, 5, 0, so c wins.
     */
    private static int paeth(int a, int b, int c) {
        int p = a + b - c;
        int pa = Math.abs(p - a);
        int pb = Math.abs(p - b);
        int pc = Math.abs(p - c);
        if (pa <= pb && pa <= pc) {
            return a;
        }
        return pb <= pc ? b : c;
    }
}

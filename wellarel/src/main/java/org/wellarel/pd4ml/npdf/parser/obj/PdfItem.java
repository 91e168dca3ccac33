package org.wellarel.pd4ml.npdf.parser.obj;

/**
 * Anything the lexer or the object parser yields: PDF objects, keywords and the end-of-file
 * token. The type code tells them apart (2 reference, 3 string, 4 name, 7 integer, 8 real,
 * 9 array, 10 dictionary, 11 stream, 13 keyword, 14 new stream; 1 boolean, 5 null, 12 EOF).
 */
public interface PdfItem {
    /**
     * Each class returns one fixed code. PdfObject.equals relies on it to tell types apart.
     */
    int getType();
}

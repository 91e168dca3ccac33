package org.wellarel.pd4ml.npdf.parser;

/**
 * Marks a document whose cross-reference data is held in an xref stream. PdfDocument keeps a
 * field of this type for the startxref search.
 */
public class XrefStream {
}

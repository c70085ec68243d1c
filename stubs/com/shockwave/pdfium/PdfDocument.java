/* Stand-in for pdfium-android (see PdfiumCore): a document that opened. */
package com.shockwave.pdfium;

public class PdfDocument {
}

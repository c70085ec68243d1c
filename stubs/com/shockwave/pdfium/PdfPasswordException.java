/* Stand-in for pdfium-android (see PdfiumCore): the document is locked and the password is missing or wrong. */
package com.shockwave.pdfium;

import java.io.IOException;

public class PdfPasswordException extends IOException {
    public PdfPasswordException(String message) {
        super(message);
    }
}

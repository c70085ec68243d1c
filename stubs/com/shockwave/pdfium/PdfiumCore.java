/*
 * Stand-in for pdfium-android (com.shockwave.pdfium), whose native library cannot load on the JVM: only the
 * members the app calls. A document is opened by PDFBox with the given password.
 */
package com.shockwave.pdfium;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;

import java.io.FileInputStream;
import java.io.IOException;

public class PdfiumCore {

    public PdfiumCore(Context context) {
    }

    /** Opens the PDF the descriptor reads; PdfPasswordException if it is locked and the password is missing or wrong. */
    public PdfDocument newDocument(ParcelFileDescriptor fd, String password) throws IOException {
        try (PDDocument document = Loader.loadPDF(
                new RandomAccessReadBuffer(new FileInputStream(fd.getFileDescriptor())), password)) {
            return new PdfDocument();
        } catch (InvalidPasswordException e) {
            throw new PdfPasswordException(e.getMessage());
        }
    }

    /** Closes a document newDocument opened; PDFBox's copy is closed already, so nothing is held. */
    public void closeDocument(PdfDocument document) {
    }
}

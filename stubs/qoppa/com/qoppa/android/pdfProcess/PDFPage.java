/*
 * Stand-in for the Qoppa PDF library's page class (commercial, not available): only the member the
 * project calls, handing the work to Apache PDFBox.
 */
package com.qoppa.android.pdfProcess;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

import java.io.IOException;

public class PDFPage {

	private final PDDocument mDocument;
	private final int mIndex;

	PDFPage(PDDocument document, int index) {
		mDocument = document;
		mIndex = index;
	}

	/** The page's text, words separated by blanks and line breaks; "" for a page without text. */
	public String getAllText() throws IOException {
		PDFTextStripper stripper = new PDFTextStripper();
		stripper.setStartPage(mIndex + 1);
		stripper.setEndPage(mIndex + 1);
		return stripper.getText(mDocument);
	}
}

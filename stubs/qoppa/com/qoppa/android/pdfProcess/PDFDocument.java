/*
 * Stand-in for the Qoppa PDF library's document class (commercial, not available): only the members
 * the project calls, handing the work to Apache PDFBox.
 */
package com.qoppa.android.pdfProcess;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;

import java.io.IOException;
import java.io.InputStream;

public class PDFDocument {

	private final PDDocument mDocument;

	/** Reads the whole stream, which need not be seekable; the password may be null. */
	public PDFDocument(InputStream in, String password) throws IOException {
		mDocument = PDDocument.load(in, password == null ? "" : password);
	}

	public PDDocumentInformation getDocumentInfo() {
		return mDocument.getDocumentInformation();
	}

	public Permissions getPermissions() {
		return new Permissions(mDocument.getCurrentAccessPermission());
	}

	public int getPageCount() {
		return mDocument.getNumberOfPages();
	}

	/** Pages count from 0. */
	public PDFPage getPage(int index) {
		return new PDFPage(mDocument, index);
	}

	public static class Permissions {

		private final AccessPermission mAccess;

		Permissions(AccessPermission access) {
			mAccess = access;
		}

		public boolean isChangeDocumentAllowed() {
			return mAccess.canModify();
		}
	}
}

/*
 * Stand-in for the Qoppa PDF library's font loader (commercial, not available): only the field the
 * project sets. Apache PDFBox, which does the work in this stand-in, brings its own font data and
 * does not read the app's assets.
 */
package com.qoppa.android.pdfViewer.fonts;

import android.content.res.AssetManager;

public class StandardFontTF {

	public static AssetManager mAssetMgr;
}

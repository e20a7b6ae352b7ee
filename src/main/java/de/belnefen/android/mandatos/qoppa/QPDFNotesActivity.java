/*
 * Opens a PDF either from the encrypted profile store, with its id taken from the file name, or
 * read-only from a plain path, and shows it in a QPDFNotesView. Annotations added through the
 * options menu change the loaded PDDocument and queue rows in mNewAnnotations. onPause then writes
 * the PDF back encrypted, exports the own annotations to an encrypted "<id>.fdf", inserts the rows
 * and queues an index job. applyAnnotations later replays that FDF onto a freshly loaded PDF. The
 * menu also adds favourites, edits personal and group notes stored in the database on dialog
 * dismiss, and prints a decrypted copy.
 */
package de.belnefen.android.mandatos.qoppa;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.print.PrintManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.qoppa.notes.QPDFNotesView;

import de.belnefen.android.mandatos.Mandatos;
import de.belnefen.android.mandatos.R;
import de.belnefen.android.mandatos.account.AccountManager;
import de.belnefen.android.mandatos.database.MasterDatabaseHelper;
import de.belnefen.android.mandatos.profile.FavoritFolderResultAdapter;
import de.belnefen.android.mandatos.profile.ProfileManager;
import de.belnefen.android.mandatos.service.PdfIndexService;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.fdf.FDFAnnotation;
import org.apache.pdfbox.pdmodel.fdf.FDFDocument;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Zeigt ein PDF-Dokument an. Dokumente aus SessionNet liegen verschluesselt als "<id>.pdf" im
 * Profilverzeichnis und koennen annotiert, als Favorit abgelegt und mit Notizen versehen werden;
 * "SessionNet_ReadOnly" zeigt eine unverschluesselte Datei (absoluter Pfad) nur an.
 */
public class QPDFNotesActivity extends Activity {

	private static final String TAG = QPDFNotesActivity.class.getSimpleName();

	/**
	 * Optional intent extra; when present its words are highlighted in the view right after
	 * loading.
	 */
	private static final String EXTRA_HIGHLIGHT_SEARCH_WORD = "HIGHLIGHT_SEARCH_WORD";

	/** Namen der eigenen Annotationen beginnen damit; nur sie gehen in die FDF-Datei. */
	private static final String ANNOTATION_PREFIX = "mandatos-";

	/**
	 * Ids for menu items added in code; they sit next to R.id.open from the inflated menu in
	 * onOptionsItemSelected.
	 */
	private static final int MENU_FAVORIT = Menu.FIRST;
	private static final int MENU_NOTIZEN = Menu.FIRST + 1;
	private static final int MENU_DRUCKEN = Menu.FIRST + 2;

	// Werkzeuge: Titel und Annotationstyp, eingeschaltet durch Mandatos.pref_pdf_* (toolSwitches)
	private static final int[] TOOL_TITLES = { R.string.pref_draw_note, R.string.pref_draw_freetext,
			R.string.pref_draw_trypewriter, R.string.pref_draw_highlight, R.string.pref_draw_underline,
			R.string.pref_draw_strikethrough, R.string.pref_draw_square, R.string.pref_draw_circle,
			R.string.pref_draw_line, R.string.pref_draw_ink, R.string.pref_draw_freehighlight };
	/**
	 * Parallel to TOOL_TITLES by index, so both arrays must keep the same order and length.
	 * Typewriter maps to FreeText and free highlight to Ink, like the entries just before them.
	 */
	private static final String[] TOOL_SUBTYPES = { "Text", "FreeText", "FreeText", "Highlight", "Underline",
			"StrikeOut", "Square", "Circle", "Line", "Ink", "Ink" };

	/**
	 * Placeholders are bound from the rows in mNewAnnotations in this order; annoindexed starts at
	 * 0 so the indexer picks the row up.
	 */
	private static final String INS_ANNOTATION = "INSERT INTO MandatosDB.annotations (name, documentid, page, data, uid, annoindexed) VALUES (?, ?, ?, ?, ?, 0);";
	/**
	 * Used after a re-download to clear docdeleted and annoindexed for all rows of the document,
	 * so they are indexed again.
	 */
	private static final String UPD_ANNOTATION_REDOWNLOAD = "UPDATE MandatosDB.annotations SET docdeleted = 0, annoindexed = 0 WHERE documentid = ?;";
	private static final String INS_JOB_INDEX_ANNOTATION = "INSERT INTO main.jobs (profile, handlerid, jobtype, documentid, status) VALUES (?, ?, ?, ?, ?);";
	private static final String SEL_DOCUMENT = "SELECT documentName, sitzungText FROM documents WHERE id = ?;";
	private static final String SEL_FAV_DOC = "SELECT nr FROM favoritenfiles WHERE identifier = ?;";
	private static final String SEL_FAV_FOLDER = "SELECT nr, name, description FROM favoritendirectories ORDER BY nr ASC;";
	private static final String SEL_FAV_FOLDER_SELECTED = "SELECT nr, name FROM favoritendirectories ORDER BY selected DESC, nr ASC;";
	/**
	 * Next favourite number: MAX(nr)+1, or 0 when the table is empty, because the -1 from IFNULL
	 * plus 1 gives 0.
	 */
	private static final String SEL_FAV_HOECHSTE_NUMMER = "SELECT IFNULL(MAX(nr), -1) + 1 FROM favoritenfiles;";
	private static final String INS_FAV_DOC = "INSERT INTO favoritenfiles (nr, identifier, diridentifier, fallbackname) VALUES (?, ?, ?, ?);";
	private static final String SEL_NOTIZ = "SELECT text FROM notizen WHERE documentid = ? AND herkunft = ?;";
	/**
	 * Matches only notes with text, so an empty note does not switch the menu icon to "present".
	 */
	private static final String SEL_NOTIZ_VORHANDEN = "SELECT herkunft FROM notizen WHERE documentid = ? AND length(text) > 0;";
	private static final String SEL_NOTIZEN_ANDERE = "SELECT benutzername, text FROM notizen WHERE documentid = ? AND herkunft = 3 ORDER BY benutzername;";
	private static final String INS_NOTIZ = "INSERT INTO notizen (documentid, text, speicherdatum, herkunft, gesendet) VALUES (?, ?, ?, ?, 0);";
	/**
	 * Resetting gesendet to 0 marks a changed note for sending again.
	 */
	private static final String UPD_NOTIZ = "UPDATE notizen SET text = ?, speicherdatum = ?, gesendet = 0 WHERE documentid = ? AND herkunft = ?;";

	private QPDFNotesView mView;
	private PDDocument mDocument;
	/**
	 * Set from the caller extra; when true, mPdfId stays 0 and every write path is hidden from the
	 * menu.
	 */
	private boolean mReadOnly;
	private int mPdfId;
	/**
	 * Set by addAnnotation and cleared only after a save that succeeds; onPause saves only while
	 * it is true.
	 */
	private boolean mChanged = false;
	// neue Annotationen: name, documentid, page, data, uid
	private final List<Object[]> mNewAnnotations = new ArrayList<Object[]>();
	/**
	 * Folder chosen for the favourite, shared between showAddFavorit and the folder list dialog
	 * that overwrites it.
	 */
	private int mFolderNr;
	private TextView mFolderText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qpdf_notes);
		mView = (QPDFNotesView) findViewById(R.id.qpdf_notes_view);

		String fileName = getIntent().getStringExtra(Mandatos.EXTRA_PDF_FILENAME);
		mReadOnly = Mandatos.SESSIONNET_READONLY.equals(getIntent().getStringExtra(Mandatos.PDF_OPEN_CALLED_FROM));
		Log.i(TAG, "Oeffne " + fileName + " aus " + getIntent().getStringExtra(Mandatos.PDF_OPEN_CALLED_FROM));
		try {
			InputStream in;
			if (mReadOnly) {
				in = new FileInputStream(String.valueOf(fileName));
			} else {
				// The encrypted store names files "<id>.pdf", so the suffix is cut off: "4711.pdf"
				// gives 4711. A name without a numeric stem throws and lands in the catch below.
				mPdfId = Integer.parseInt(fileName.substring(0, fileName.length() - ".pdf".length()));
				in = ProfileManager.getInstance().readDecrypted(fileName);
			}
			// readDecrypted may give null, which is turned into the same "not found" path as any
			// other load error.
			if (in == null) {
				throw new FileNotFoundException(fileName);
			}
			mDocument = PDDocument.load(in);
			// The stream is closed only after load succeeds; the catch finishes the activity, so
			// nothing below runs without a document.
			in.close();
		} catch (Exception e) {
			Log.i(TAG, "Dokument nicht lesbar: " + e);
			Toast.makeText(this, "Das Dokument wurde nicht gefunden.", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		mView.setDocument(mDocument);

		String words = getIntent().getStringExtra(EXTRA_HIGHLIGHT_SEARCH_WORD);
		if (words != null) {
			mView.highlight(words);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving on every pause rather than on destroy keeps annotations when the process is
		// killed in the background.
		if (mChanged) {
			save();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Null when loading failed and onCreate finished early.
		if (mDocument != null) {
			try {
				mDocument.close();
			} catch (IOException e) {
				Log.i(TAG, "Dokument nicht geschlossen: " + e);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.qpdf_optionsmenu, menu);
		// The annotation button shows only for writable documents with at least one tool enabled
		// in the preferences.
		menu.findItem(R.id.open).setVisible(!mReadOnly && !enabledTools().isEmpty());
		if (!mReadOnly) {
			MasterDatabaseHelper mdh = AccountManager.getInstance().getDatabaseHelper();
			// Star icon reflects whether a favourites row for this id exists; it is rebuilt after
			// invalidateOptionsMenu.
			menu.add(Menu.NONE, MENU_FAVORIT, Menu.NONE, "Favorit")
					.setIcon(exists(mdh, SEL_FAV_DOC) ? R.drawable.stern_medium_aktiv : R.drawable.stern_medium_inaktiv)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			/* Notizen nur mit Feature 8 bis 15, wie im Hauptmenue */
			int printmail = ProfileManager.getInstance().getPrintMailPermissions();
			// The notes entry appears only when the print/mail permission value lies between 8 and
			// 15 inclusive.
			if (printmail >= 8 && printmail <= 15) {
				menu.add(Menu.NONE, MENU_NOTIZEN, Menu.NONE, "Notizen")
						.setIcon(exists(mdh, SEL_NOTIZ_VORHANDEN) ? R.drawable.notiz_pdf_on : R.drawable.notiz_pdf_off)
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
		}
		menu.add(Menu.NONE, MENU_DRUCKEN, Menu.NONE, "Drucken").setIcon(R.drawable.printer)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.open:
			chooseTool();
			return true;
		case MENU_FAVORIT:
			showAddFavorit();
			return true;
		case MENU_NOTIZEN:
			showNotizen();
			return true;
		case MENU_DRUCKEN:
			print();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Binds mPdfId as the only argument, so every query passed in must have exactly one
	 * placeholder; the result is true when at least one row exists.
	 */
	private boolean exists(MasterDatabaseHelper mdh, String query) {
		Cursor cur = mdh.getRawData(query, new String[] { String.valueOf(mPdfId) });
		boolean found = cur.moveToFirst();
		cur.close();
		return found;
	}

	/**
	 * Returns indexes into TOOL_TITLES and TOOL_SUBTYPES; the switches must be listed in that same
	 * order.
	 */
	private List<Integer> enabledTools() {
		boolean[] switches = { Mandatos.pref_pdf_note, Mandatos.pref_pdf_freetext, Mandatos.pref_pdf_trypewriter,
				Mandatos.pref_pdf_highlight, Mandatos.pref_pdf_underline, Mandatos.pref_pdf_strikethrough,
				Mandatos.pref_pdf_square, Mandatos.pref_pdf_circle, Mandatos.pref_pdf_line, Mandatos.pref_pdf_ink,
				Mandatos.pref_pdf_freehighlight };
		List<Integer> tools = new ArrayList<Integer>();
		for (int i = 0; i < switches.length; i++) {
			if (switches[i]) {
				tools.add(i);
			}
		}
		return tools;
	}

	/* ---------------------------------- Annotationen ---------------------------------- */

	private void chooseTool() {
		final List<Integer> tools = enabledTools();
		String[] titles = new String[tools.size()];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = getString(TOOL_TITLES[tools.get(i)]);
		}
		new AlertDialog.Builder(this).setTitle("Anmerkung").setItems(titles, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the position in the shown titles, mapped back through tools to the tool
				// index.
				askAnnotationText(tools.get(which));
			}
		}).show();
	}

	private void askAnnotationText(final int tool) {
		final EditText input = new EditText(this);
		new AlertDialog.Builder(this).setTitle(TOOL_TITLES[tool]).setView(input)
				.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The dialog's text becomes the annotation contents; an empty text still
						// creates an annotation.
						addAnnotation(TOOL_SUBTYPES[tool], input.getText().toString());
					}
				}).setNegativeButton(R.string.back, null).show();
	}

	/** Legt eine Annotation mit dem Text auf der angezeigten Seite an, untereinander am oberen Rand. */
	private void addAnnotation(String subtype, String text) {
		// Annotations always go onto the page currently shown in the view.
		int pageIndex = mView.getPageIndex();
		PDPage page = mDocument.getPage(pageIndex);
		try {
			List<PDAnnotation> annotations = page.getAnnotations();
			PDRectangle box = page.getMediaBox();
			// Box: 36 pt from the left, up to 240 pt wide, but kept 36 pt from the right edge and
			// at least 36 pt wide.
			float x1 = box.getLowerLeftX() + 36;
			float x2 = Math.max(x1 + 36, Math.min(x1 + 240, box.getUpperRightX() - 36));
			// Each existing annotation pushes the new one 30 pt lower, and after 20 the slots
			// start again at the top. On a 612x792 page with 3 annotations: x1=36, x2=276, y2=666,
			// y1=642, ym=654.
			float y2 = box.getUpperRightY() - 36 - 30 * (annotations.size() % 20);
			float y1 = y2 - 24;
			float ym = (y1 + y2) / 2;

			COSDictionary dict = new COSDictionary();
			dict.setItem(COSName.TYPE, COSName.ANNOT);
			dict.setName(COSName.SUBTYPE, subtype);
			// Red color entry for every subtype.
			dict.setItem(COSName.C, floats(1, 0, 0));
			if ("Highlight".equals(subtype) || "Underline".equals(subtype) || "StrikeOut".equals(subtype)) {
				// Text markup types need QuadPoints: top-left, top-right, bottom-left,
				// bottom-right of the box.
				dict.setItem(COSName.QUADPOINTS, floats(x1, y2, x2, y2, x1, y1, x2, y1));
			} else if ("Line".equals(subtype)) {
				dict.setItem(COSName.L, floats(x1, ym, x2, ym));
			} else if ("Ink".equals(subtype)) {
				COSArray inkList = new COSArray();
				inkList.add(floats(x1, ym, x2, ym));
				dict.setItem(COSName.INKLIST, inkList);
			} else if ("FreeText".equals(subtype)) {
				// FreeText needs a default appearance string, here Helvetica 12 pt in black.
				dict.setString(COSName.DA, "/Helv 12 Tf 0 g");
			}
			PDAnnotation annotation = PDAnnotation.createAnnotation(dict);
			annotation.setRectangle(new PDRectangle(x1, y1, x2 - x1, y2 - y1));
			annotation.setContents(text);
			// The prefix marks the annotation as own for saveFdf, and the random UUID keeps names
			// unique.
			annotation.setAnnotationName(ANNOTATION_PREFIX + UUID.randomUUID());
			annotation.setPrinted(true);
			annotations.add(annotation);
			// Set back explicitly so the page dictionary holds the list with the new entry.
			page.setAnnotations(annotations);

			// Values line up with INS_ANNOTATION's name, documentid, page, data, uid; the fifth
			// value is the subtype.
			mNewAnnotations.add(new Object[] { annotation.getAnnotationName(), mPdfId, pageIndex, text, subtype });
			mChanged = true;
			mView.invalidate();
			Log.i(TAG, "Annotation " + subtype + " auf Seite " + pageIndex + " von " + mPdfId);
		} catch (IOException e) {
			Log.i(TAG, "Annotation nicht angelegt: " + e);
		}
	}

	private static COSArray floats(float... values) {
		COSArray array = new COSArray();
		array.setFloatArray(values);
		return array;
	}

	/** Speichert das Dokument verschluesselt, die Annotationen als FDF und in der Datenbank, und indexiert sie. */
	private void save() {
		// Order: encrypted PDF, FDF, database rows, then the index job. If any step throws, the
		// list and mChanged are kept, so the next onPause tries again.
		MasterDatabaseHelper mdh = AccountManager.getInstance().getDatabaseHelper();
		try {
			saveEncrypted(mDocument, mPdfId + ".pdf");
			saveFdf();
			for (Object[] row : mNewAnnotations) {
				mdh.getWritableDatabase().execSQL(INS_ANNOTATION, row);
			}
			mNewAnnotations.clear();
			mChanged = false;
			queueAnnotationIndexJob(this, mPdfId);
		} catch (Exception e) {
			Log.i(TAG, "Dokument nicht gespeichert: " + e);
			Toast.makeText(getApplicationContext(), R.string.document_not_saved, Toast.LENGTH_LONG).show();
		}
	}

	private static void saveEncrypted(PDDocument document, String fileName) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The whole document is serialised into memory before it is handed to the encrypted store.
		document.save(out);
		ProfileManager.getInstance().saveEncrypted(new ByteArrayInputStream(out.toByteArray()), fileName);
	}

	/** Schreibt die eigenen Annotationen verschluesselt nach "<id>.fdf", wie das Dokument selbst. */
	private void saveFdf() throws IOException {
		// Walks every page, not only the new annotations, so the FDF always holds the complete set
		// of own annotations.
		List<FDFAnnotation> fdfAnnotations = new ArrayList<FDFAnnotation>();
		for (int pageIndex = 0; pageIndex < mDocument.getNumberOfPages(); pageIndex++) {
			for (PDAnnotation annotation : mDocument.getPage(pageIndex).getAnnotations()) {
				String name = annotation.getAnnotationName();
				if (name != null && name.startsWith(ANNOTATION_PREFIX)) {
					// Copies the entries into a new dictionary so setPage adds the page key only
					// to the FDF copy and not to the annotation inside the PDF.
					FDFAnnotation fdfAnnotation = FDFAnnotation.create(new COSDictionary(annotation.getCOSObject()));
					fdfAnnotation.setPage(pageIndex);
					fdfAnnotations.add(fdfAnnotation);
				}
			}
		}
		FDFDocument fdf = new FDFDocument();
		try {
			fdf.getCatalog().getFDF().setAnnotations(fdfAnnotations);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			fdf.save(out);
			ProfileManager.getInstance().saveEncrypted(new ByteArrayInputStream(out.toByteArray()), mPdfId + ".fdf");
		} finally {
			// Closed even when saving fails, since the FDFDocument holds its own resources.
			fdf.close();
		}
	}

	private static void queueAnnotationIndexJob(Context context, int pdfId) {
		// Inserts a job waiting to run for the current profile, then starts PdfIndexService to
		// work through the jobs.
		AccountManager.getInstance().getDatabaseHelper().getWritableDatabase().execSQL(INS_JOB_INDEX_ANNOTATION,
				new Object[] { ProfileManager.getInstance().getCurrentProfileName(), Mandatos.JobHandlerIndexServer,
						Mandatos.IndexerJobTypeAnnotation, pdfId, Mandatos.State_WaitingToRun });
		context.startService(new Intent(context, PdfIndexService.class));
	}

	/**
	 * Uebernimmt die Annotationen aus "<id>.fdf" in das neu geladene "<id>.pdf", speichert es wieder
	 * verschluesselt und indexiert die Annotationen erneut.
	 */
	public static void applyAnnotations(int pdfId, Context context) {
		// Loads "<id>.pdf" and "<id>.fdf", attaches every FDF annotation to its page, saves the
		// PDF again, resets the annotation rows and queues indexing. Any failure, such as a
		// missing FDF, is only logged and leaves the stored PDF unchanged.
		ProfileManager pm = ProfileManager.getInstance();
		PDDocument document = null;
		FDFDocument fdf = null;
		try {
			document = PDDocument.load(pm.readDecrypted(pdfId + ".pdf"));
			fdf = FDFDocument.load(pm.readDecrypted(pdfId + ".fdf"));
			for (FDFAnnotation fdfAnnotation : fdf.getCatalog().getFDF().getAnnotations()) {
				Integer pageIndex = fdfAnnotation.getPage();
				// A missing page entry means the first page, and indexes past the end go to the
				// last page: page 7 in a 5-page document lands on index 4.
				PDPage page = document.getPage(Math.min(pageIndex == null ? 0 : pageIndex, document.getNumberOfPages() - 1));
				COSDictionary dict = fdfAnnotation.getCOSObject();
				// The FDF page key is dropped before the dictionary is reused as a page
				// annotation.
				dict.removeItem(COSName.PAGE);
				List<PDAnnotation> annotations = page.getAnnotations();
				annotations.add(PDAnnotation.createAnnotation(dict));
				page.setAnnotations(annotations);
			}
			saveEncrypted(document, pdfId + ".pdf");
			AccountManager.getInstance().getDatabaseHelper().getWritableDatabase().execSQL(UPD_ANNOTATION_REDOWNLOAD,
					new Object[] { pdfId });
			queueAnnotationIndexJob(context, pdfId);
			Log.i(TAG, "Annotationen uebernommen fuer " + pdfId);
		} catch (Exception e) {
			Log.i(TAG, "Annotationen nicht uebernommen fuer " + pdfId + ": " + e);
		} finally {
			try {
				if (fdf != null) {
					fdf.close();
				}
				if (document != null) {
					document.close();
				}
			} catch (IOException e) {
				Log.i(TAG, "Dokument nicht geschlossen: " + e);
			}
		}
	}

	/* ---------------------------------- Drucken ---------------------------------- */

	/** Druckt eine entschluesselte Kopie; DeleteTempFilesService loescht sie (Name beginnt mit einem Buchstaben). */
	private void print() {
		// Written unencrypted into the profile folder with the current in-memory state, including
		// annotations not saved yet.
		File copy = new File(ProfileManager.getInstance().getProfileHome(), "Druck_" + mPdfId + ".pdf");
		try {
			mDocument.save(copy);
		} catch (IOException e) {
			Log.i(TAG, "Druckkopie nicht angelegt: " + e);
			Toast.makeText(this, R.string.document_not_saved, Toast.LENGTH_LONG).show();
			return;
		}
		PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
		// The copy's absolute path goes to the print adapter, and its file name becomes the print
		// job name.
		printManager.print(copy.getName(), new MyPrintDocumentAdapter(this, copy.getAbsolutePath()), null);
	}

	/* ---------------------------------- Favoriten ---------------------------------- */

	@SuppressLint("InflateParams")
	private void showAddFavorit() {
		final MasterDatabaseHelper mdh = AccountManager.getInstance().getDatabaseHelper();
		View view = getLayoutInflater().inflate(R.layout.add_favorit, null);
		final AlertDialog d = new AlertDialog.Builder(this).setView(view).create();
		final EditText etName = (EditText) view.findViewById(R.id.etPDFname);
		EditText etDescription = (EditText) view.findViewById(R.id.etPDFdescription);
		mFolderText = (TextView) view.findViewById(R.id.etadd_favorit_folder);

		// Prefills name and description from the documents table when a row exists.
		Cursor cur_doc = mdh.getRawData(SEL_DOCUMENT, new String[] { String.valueOf(mPdfId) });
		if (cur_doc.moveToFirst()) {
			etName.setText(cur_doc.getString(0));
			etDescription.setText(cur_doc.getString(1));
		}
		cur_doc.close();

		// Vorauswahl: der in der Favoritenliste gewaehlte Ordner
		Cursor cur_folder = mdh.getRawData(SEL_FAV_FOLDER_SELECTED, null);
		// ORDER BY selected DESC brings the selected folder first. With no folders, mFolderNr
		// keeps its earlier value, 0 on first use.
		if (cur_folder.moveToFirst()) {
			mFolderNr = cur_folder.getInt(0);
			mFolderText.setText(cur_folder.getString(1));
		}
		cur_folder.close();

		View.OnClickListener chooseFolder = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFavoritFolderList();
			}
		};
		mFolderText.setOnClickListener(chooseFolder);
		view.findViewById(R.id.etadd_favorit_folder_arrow).setOnClickListener(chooseFolder);

		view.findViewById(R.id.tvadd_favorit_sichern).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Computed on tap, so the number is taken as late as possible.
				Cursor cur_nr = mdh.getRawData(SEL_FAV_HOECHSTE_NUMMER, null);
				cur_nr.moveToFirst();
				int nr = cur_nr.getInt(0);
				cur_nr.close();
				mdh.getWritableDatabase().execSQL(INS_FAV_DOC,
						new Object[] { nr, mPdfId, mFolderNr, etName.getText().toString() });
				Log.i(TAG, "Favorit " + mPdfId + " in Ordner " + mFolderNr);
				d.dismiss();
				// Rebuilds the menu so the star turns active.
				invalidateOptionsMenu();
			}
		});
		d.show();
	}

	@SuppressLint("InflateParams")
	private void showFavoritFolderList() {
		View view = getLayoutInflater().inflate(R.layout.add_favorit_folderlist, null);
		final AlertDialog d = new AlertDialog.Builder(this).setView(view).create();
		// folderNr and folderName are parallel to the adapter rows, so a click position indexes
		// both.
		final ArrayList<Integer> folderNr = new ArrayList<Integer>();
		final ArrayList<String> folderName = new ArrayList<String>();
		ArrayList<String> folderDescription = new ArrayList<String>();
		Cursor cur_folder = AccountManager.getInstance().getDatabaseHelper().getRawData(SEL_FAV_FOLDER, null);
		while (cur_folder.moveToNext()) {
			folderNr.add(cur_folder.getInt(0));
			folderName.add(cur_folder.getString(1));
			folderDescription.add(cur_folder.getString(2));
		}
		cur_folder.close();

		ListView list = (ListView) view.findViewById(R.id.list_add_favorit_folderlist_folder);
		list.setAdapter(new FavoritFolderResultAdapter(this, folderName, folderDescription));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				mFolderNr = folderNr.get(position);
				mFolderText.setText(folderName.get(position));
				d.dismiss();
			}
		});
		view.findViewById(R.id.tv_zurueck).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				d.dismiss();
			}
		});
		d.show();
	}

	/* ---------------------------------- Notizen ---------------------------------- */

	/**
	 * Persoenliche Notiz (herkunft 1) und Gruppennotiz (herkunft 2) zum Dokument; sie werden beim
	 * Schliessen gespeichert und spaeter gesendet. Notizen anderer (herkunft 3) nach Person.
	 */
	@SuppressLint("InflateParams")
	private void showNotizen() {
		View view = getLayoutInflater().inflate(R.layout.notizen_qpdf_my, null);
		final EditText etPerson = (EditText) view.findViewById(R.id.notizen_qpdf_my_et_notizentext_person);
		final EditText etGruppe = (EditText) view.findViewById(R.id.notizen_qpdf_my_et_notizentext_gruppe);
		ExpandableListView elvAndere = (ExpandableListView) view.findViewById(R.id.notizen_qpdf_my_elv_personengruppe);
		// null means no row exists yet, which later makes storeNotiz insert instead of update.
		final String oldPerson = readNotiz(1);
		final String oldGruppe = readNotiz(2);
		etPerson.setText(oldPerson);
		etGruppe.setText(oldGruppe);

		List<Map<String, String>> personen = new ArrayList<Map<String, String>>();
		List<List<Map<String, String>>> notizen = new ArrayList<List<Map<String, String>>>();
		Cursor cur_andere = AccountManager.getInstance().getDatabaseHelper().getRawData(SEL_NOTIZEN_ANDERE,
				new String[] { String.valueOf(mPdfId) });
		String person = null;
		// Grouping relies on ORDER BY benutzername putting each person's notes next to each other:
		// rows A, A, B give two groups with two and one items.
		while (cur_andere.moveToNext()) {
			if (!cur_andere.getString(0).equals(person)) {
				person = cur_andere.getString(0);
				personen.add(Collections.singletonMap("name", person));
				notizen.add(new ArrayList<Map<String, String>>());
			}
			notizen.get(notizen.size() - 1).add(Collections.singletonMap("text", cur_andere.getString(1)));
		}
		cur_andere.close();
		elvAndere.setAdapter(new SimpleExpandableListAdapter(this, personen, R.layout.list_group_elv_notizen,
				new String[] { "name" }, new int[] { R.id.lblListHeader }, notizen, R.layout.list_item_elv_notizen,
				new String[] { "text" }, new int[] { R.id.lblListItem }));

		// Pages, icons and labels are parallel arrays; tapping icon i shows page i.
		final View[] pages = { etPerson, etGruppe, elvAndere };
		final ImageView[] icons = { (ImageView) view.findViewById(R.id.notizen_qpdf_my_person_imageView),
				(ImageView) view.findViewById(R.id.notizen_qpdf_my_gruppe_imageView),
				(ImageView) view.findViewById(R.id.notizen_qpdf_my_person_gruppe_imageView) };
		final TextView[] labels = { (TextView) view.findViewById(R.id.notizen_qpdf_my_tv_person),
				(TextView) view.findViewById(R.id.notizen_qpdf_my_tv_gruppe),
				(TextView) view.findViewById(R.id.notizen_qpdf_my_tv_person_gruppe) };
		for (int i = 0; i < icons.length; i++) {
			final int selected = i;
			icons[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showNotizenPage(selected, pages, icons, labels);
				}
			});
		}
		// The dialog opens on the personal note.
		showNotizenPage(0, pages, icons, labels);

		AlertDialog d = new AlertDialog.Builder(this).setView(view).create();
		// Notes are stored on every dismiss, including back or an outside tap, so there is no
		// separate save button.
		d.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				storeNotiz(1, etPerson.getText().toString(), oldPerson);
				storeNotiz(2, etGruppe.getText().toString(), oldGruppe);
				invalidateOptionsMenu();
			}
		});
		d.show();
	}

	/**
	 * Shows only the selected page and colours its icon and label blue, all others grey.
	 */
	private static void showNotizenPage(int selected, View[] pages, ImageView[] icons, TextView[] labels) {
		for (int i = 0; i < pages.length; i++) {
			pages[i].setVisibility(i == selected ? View.VISIBLE : View.GONE);
			icons[i].setColorFilter(i == selected ? Color.BLUE : Color.GRAY);
			labels[i].setTextColor(i == selected ? Color.BLUE : Color.GRAY);
		}
	}

	/** Text der eigenen Notiz, null wenn es keine gibt. */
	private String readNotiz(int herkunft) {
		Cursor cur_notiz = AccountManager.getInstance().getDatabaseHelper().getRawData(SEL_NOTIZ,
				new String[] { String.valueOf(mPdfId), String.valueOf(herkunft) });
		String text = cur_notiz.moveToFirst() ? cur_notiz.getString(0) : null;
		cur_notiz.close();
		return text;
	}

	@SuppressLint("SimpleDateFormat")
	private void storeNotiz(int herkunft, String text, String oldText) {
		// A missing old note counts as "", so an untouched empty field writes nothing. No row with
		// "x" inserts, and a changed existing row updates.
		if (text.equals(oldText == null ? "" : oldText)) {
			return;
		}
		// Fourteen digits, year down to second, in local time.
		String speicherdatum = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		MasterDatabaseHelper mdh = AccountManager.getInstance().getDatabaseHelper();
		if (oldText == null) {
			mdh.getWritableDatabase().execSQL(INS_NOTIZ, new Object[] { mPdfId, text, speicherdatum, herkunft });
		} else {
			mdh.getWritableDatabase().execSQL(UPD_NOTIZ, new Object[] { text, speicherdatum, mPdfId, herkunft });
		}
		Log.i(TAG, "Notiz " + herkunft + " gespeichert fuer " + mPdfId);
	}
}

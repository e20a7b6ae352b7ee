/*
 * Holds process-wide constants (request and result codes, intent extra keys, login form field
 * names, asset names and server URLs) and public static fields that other classes use to share
 * preference values and session timing. The home directory is the only guarded state: init must be
 * called before getMandatosHome returns anything but null, and after that it can only be called
 * again with an equal File. The private constructor means the class is never instantiated.
 */
package de.belnefen.android.mandatos;

import java.io.File;
import java.util.Date;

public final class Mandatos
{
	/**
	 * Resolves to "de.belnefen.android.mandatos" from this class's own package.
	 */
	public static final String PACKAGE_NAME = Mandatos.class.getPackage().getName();
	public static final int MAX_LOGON_ATTEMPTS = 2;

	public static final String SESSIONNET = "SessionNet";
	public static final String LOCALDOCUMENT = "LocalDocument";
	public static final String LOCALSESSION = "LocalSession";
	public static final String SESSIONNET_LOCAL_SESSION_URL = "https://sessionnet.example/session-demo/ri/si0046.asp";

	public static final String USER_AGENT = "examplevendor.mandatos.android.2";
	public static final String FORUM_IMAGE = "forum1.gif";
	public static final String PDF_IMAGE = "pdf.gif";
	public static final String PDF_LOCAL_IMAGE = "pdf_local_neu.png";
	public static final String PDF_ANNOTED_IMAGE = "pdf_version_neu.png";

	public static final String MANDATOS_SCHEME = "mandatos";
	public static final String MAILTO_SCHEME = "mailto";
	public static final String GET_PRINT_EMAIL_FUNCTION = "getmandatosipadfeatures";

	public static final int REQUEST_CREATE_ACCOUNT = 1;
	public static final int REQUEST_CREATE_PROFILE = 2;
	public static final int REQUEST_APPLICATION_LOGIN = 3;
	public static final int REQUEST_VIEW_PDF = 5;

	/**
	 * Android's own Activity.RESULT_OK is -1, so this 0 is a separate value and the two cannot be
	 * swapped for each other.
	 */
	public static final int RESULT_OK = 0;
	public static final int RESULT_NO_LOGIN_YET = 20;

	public static final String EXTRA_PDF_FILENAME = "PDF_FILENAME";
	public static final String EXTRA_HTML_FILENAME = "HTML_FILENAME";
	public static final String EXTRA_BACK_ALLOWED = "BACK_ALLOWED";
	public static final String EXTRA_DOCUMENT_SAVED = "DOCUMENT_SAVED";
	public static final String EXTRA_ACCOUNT_ID = "ACCOUNT_ID";

	public static final String PDF_DOWNLOAD_CALLED_FROM = "PDF_DOWNLOAD";
	public static final String PDF_OPEN_CALLED_FROM = "PDF_OPEN";

	public static final String NO_CONNECTIVITY_PAGE = "file:///android_asset/SiteError.html";
	
	public static final int IndexerJobTypeDocument = 10;
	public static final int IndexerJobTypeAnnotation = 11;

	public static final int JobHandlerIndexServer = 1;
	public static final int JobHandlerFileServer = 2;
	public static final int JobHandlerXmlServer = 3;

	/**
	 * The state codes are distinct but not consecutive: 0, 1, 2 and 4.
	 */
	public static final int State_WaitingToRun = 0;
	public static final int State_Error = 1;
	public static final int State_Running = 2;
	public static final int State_OK = 4;


	/**
	 * Each PARAM_*_VALUE constant is the value sent with the key declared just above it, written
	 * in form-encoded form, where a plus stands for a space.
	 */
	public static final String PARAM_USERNAME = "pesch";
	public static final String PARAM_PASSWORD = "pepwd";
	public static final String PARAM_EXTENSION = "smcsdasessionnettype";
	public static final String PARAM_SUBMIT = "submit";
	public static final String PARAM_SUBMIT_VALUE = "Anmeldung";
	public static final String PARAM_PWFORGOTTEN = "pwforgotten";
	public static final String PARAM_PWFORGOTTEN_VALUE = "Kennwort+anfordern";
	public static final String PARAM_PWDCHANGE = "pwdch";
	public static final String PARAM_PWDCHANGE_VALUE = "1";
	public static final String PARAM_PWDCHANGENEW = "pepwdch";
	public static final String PARAM_PWDCHANGENEW2 = "pepwdch2";

	public static final String JS_LOCAL_HTMLReader = "localdocs.js";
	public static final String JS_LOCAL_JQUERY="jquery_2_0_3_min.js";
	public static final String SESSIONNET_URL = "https://sessionnet.example/session-demo/ri/";
	public static final String SESSIONNET_READONLY = "SessionNet_ReadOnly";


	/**
	 * These public statics are assigned and read by other classes with no locking here, so each
	 * holds whatever was last written. Only the two with initializers start with a value; the
	 * other Strings and Dates start as null, the booleans as false and the longs as 0.
	 */
	public static String pref_statuswlan;
	public static String pref_statusmobile;
	public static String pref_statusWebdavSwitsch;
	public static boolean pref_autodowlod;
	public static boolean pref_rememberMe;
	public static boolean pref_ics_info;
	public static boolean pref_statusWebdav;
	public static boolean pref_statusMobile;
	public static boolean pref_statusWlan;
	public static String pref_keepComMax;
	public static String pref_keepDocMax;
	public static String pref_maxDocSize;
	public static String pref_maxDocSize_MB = "128 MB";
	public static String pref_keepDocMax_Year = "99 Years";
	public static String pref_logOffMins;
	public static Date DeleteOldComDate;
	public static Date DeleteOldDocDate;
	public static long SessionLogOutTime;
	public static long MaxDWFileSize;


	public static boolean pref_pdf_highlight;
	public static boolean pref_pdf_underline;
	public static boolean pref_pdf_ink;
	public static boolean pref_pdf_strikethrough;
	public static boolean pref_pdf_circle;
	public static boolean pref_pdf_square;
	public static boolean pref_pdf_freetext;
	public static boolean pref_pdf_line;
	public static boolean pref_pdf_note;
	public static boolean pref_pdf_trypewriter;
	public static boolean pref_pdf_freehighlight;
	
	/**
	 * Set once, when the class is first loaded, to that moment in milliseconds since the epoch;
	 * after that it changes only when other code assigns it.
	 */
	public static long lastActiveTime = (new Date()).getTime();



	/**
	 * Stays null until init runs.
	 */
	private static File mMandatosHome = null;

	private Mandatos() {}


	/**
	 * Synchronized, so two threads calling init cannot both pass the check before either one
	 * assigns the field.
	 */
	public static synchronized void init(File mandatosHome) {

		// A repeat call with an equal File is a no-op, and a different File throws. For example,
		// init(a) then init(a) succeeds, but init(a) then init(b) throws. init(null) after a
		// successful init also throws, because equals(null) is false.
		if (mMandatosHome != null && !mMandatosHome.equals(mandatosHome)) {
			throw new IllegalStateException("Class Mandatos is already initialized.");
		}

		mMandatosHome = mandatosHome;
	}

	
	/**
	 * Not synchronized, and returns null if init has not run yet.
	 */
	public static File getMandatosHome() {
		
		return mMandatosHome;
	}

}

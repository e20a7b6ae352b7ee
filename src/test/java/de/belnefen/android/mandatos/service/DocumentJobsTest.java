package de.belnefen.android.mandatos.service;

import static de.belnefen.android.mandatos.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.database.Cursor;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.belnefen.android.mandatos.MainActivity;
import de.belnefen.android.mandatos.SessionNetFragment;
import de.belnefen.android.mandatos.account.AccountManager;
import de.belnefen.android.mandatos.profile.ProfileManager;
import de.belnefen.android.mandatos.qoppa.QPDFNotesActivity;

/** Issue 6: the document jobs, from the app's start against the SessionNet stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DocumentJobsTest {

	MainActivity main;
	WebView web;
	WebViewClient client;
	String index;

	@Before
	public void start() throws Exception {
		main = startApp();
		web = SessionNetFragment.mWebView;
		client = shadowOf(web).getWebViewClient();
		client.shouldInterceptRequest(web, serverUrl() + "ylogon2.php?pesch=mueller&pepwd=geheim&smcsdasessionnettype=php");
		index = body(client.shouldInterceptRequest(web, serverUrl() + "index.php"));
	}

	@Test
	public void tapDownloadsIndexesAndOpens() throws Exception {
		assertTrue(client.shouldOverrideUrlLoading(web, link(1003)));
		assertEquals("0", value("SELECT status FROM main.jobs WHERE documentid = 1003 AND handlerid = 2"));
		runServices();
		InputStream pdf = ProfileManager.getInstance().readDecrypted("1003.pdf");
		assertEquals("%PDF", new String(pdf.readNBytes(4)));
		assertEquals("Vorlage 2024/017", value("SELECT documentName FROM MandatosDB.documents WHERE id = 1003"));
		assertEquals("4", value("SELECT status FROM main.jobs WHERE documentid = 1003 AND handlerid = 1"));
		assertEquals("1003", value("SELECT s.documentid FROM MandatosDB.searchindexs s, main.wordarchives w WHERE s.wordid = w.id AND w.word = ?", "stadtpark"));
		assertEquals("1003.pdf", next(QPDFNotesActivity.class).getIntent().getStringExtra("PDF_FILENAME"));
	}

	String link(int id) {
		Matcher m = Pattern.compile("mandatos:id=" + id + "&amp;[^\"]*").matcher(index);
		assertTrue(m.find());
		return m.group().replace("&amp;", "&");
	}

	static String body(WebResourceResponse r) throws Exception {
		return new String(r.getData().readAllBytes(), "ISO-8859-1");
	}

	static String value(String sql, String... args) {
		Cursor c = AccountManager.getInstance().getDatabaseHelper().getRawData(sql, args);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}
}

package de.belnefen.android.mandatos.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.belnefen.android.mandatos.AppTestSupport;
import de.belnefen.android.mandatos.MainActivity;
import de.belnefen.android.mandatos.SessionNetFragment;

@RunWith(RobolectricTestRunner.class)
public class SessionNetJobsTest {

	@Test
	public void probe() throws Exception {
		MainActivity main = AppTestSupport.startApp();
		WebView web = SessionNetFragment.mWebView;
		System.out.println("LOADED " + shadowOf(web).getLastLoadedUrl());
		System.out.println("MENU " + MainActivity.mMainMenu + " / " + SessionNetFragment.mWebviewMenu);
		SessionNetWebViewClient client = (SessionNetWebViewClient) shadowOf(web).getWebViewClient();
		WebResourceResponse r = client.shouldInterceptRequest(web, AppTestSupport.serverUrl());
		System.out.println("RESP " + r);
		if (r != null) System.out.println(new String(r.getData().readAllBytes(), r.getEncoding()));
	}
}

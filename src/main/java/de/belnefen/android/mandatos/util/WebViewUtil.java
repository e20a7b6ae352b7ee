package de.belnefen.android.mandatos.util;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import de.belnefen.android.mandatos.profile.ProfileManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * Provides utility functions for webview and cookie related methods.
 */
public final class WebViewUtil {
	
	private WebViewUtil() {}
	
	public static Map<String, String> parseParameters(String post) {
		Map<String, String> parameters = new HashMap<String, String>();
		for (String parameter : post.split("&")) {
			String key = parameter.split("=")[0];
			// A parameter without '=' throws ArrayIndexOutOfBoundsException; with limit -1, "a="
			// yields an empty value, and later duplicate keys overwrite earlier ones.
			String value = parameter.split("=", -1)[1];	// limit -1 keeps an empty value after '='
			parameters.put(key, value);
		}
		return parameters;
	}

	public static String getCookieFromAppCookieManager(String targetURL) throws MalformedURLException {
		CookieManager cookieManager = CookieManager.getInstance();
		if (cookieManager == null) {
			return null;
		}
		return cookieManager.getCookie(targetURL);
	}

	public static Map<String, String> parseCookies(String cookieString) {
		Map<String, String> cookies = new HashMap<String, String>();
		if (cookieString != null) {
			for (String keyValue : cookieString.split(";")) {
				String key = keyValue.split("=")[0].trim();
				// Splits at the first '=' only, so a value may hold '='; a cookie with no '=' gets
				// an empty value.
				String value = keyValue.contains("=") ? keyValue.split("=", 2)[1].trim() : "";
				cookies.put(key, value);
			}
		}
		return cookies;
	}
	
	/**
	 * Copies the Android webview cookies to an apache http client CookieStore.
	 * 
	 * @return CookieStore for the apache http client based on the cookies from the android webview
	 */
	public static CookieStore getCookieStoreFromAppCookieManager() {
		URL url;
		try {
			url = new URL(ProfileManager.getInstance().getBaseURL());
		} catch (MalformedURLException e) {
			// Wraps the malformed base URL as unchecked, so callers see RuntimeException.
			throw new RuntimeException(e.getMessage(), e);
		}
		CookieStore cookieStore = new BasicCookieStore();
		// Cookies are looked up by bare host, not a full URL, and every copied cookie gets that
		// host as domain and "/" as path.
		String cookieString = CookieManager.getInstance().getCookie(url.getHost());
		if (cookieString != null) {
			for (String keyValue : cookieString.split(";")) {
				String key = keyValue.split("=")[0].trim();
				String value = keyValue.contains("=") ? keyValue.split("=", 2)[1].trim() : "";
				
				BasicClientCookie cookie = new BasicClientCookie(key, value);
				cookie.setDomain(url.getHost());
				cookie.setPath("/");
				
				cookieStore.addCookie(cookie);
			}
		}
		return cookieStore;
	}
	
	/**
	 * Applies cookies from the given {@link CookieStore} to the webkit cookie manager (non volatile store). 
	 * @param cookieStore the {@link CookieStore} to apply and overwrite the store from {@link CookieManager}
	 */
	public static void applyCookies(Context ctx, CookieStore cookieStore) {
		if (!cookieStore.getCookies().isEmpty()) {
			URL url;
			try {
				url = new URL(ProfileManager.getInstance().getBaseURL());
				List<Cookie> cookies = cookieStore.getCookies();
				if (!cookies.isEmpty()) {
					CookieSyncManager.createInstance(ctx);
					CookieManager cookieManager = CookieManager.getInstance();
					// All webview cookies are removed before the store is written, so cookies
					// absent from the store are lost.
					cookieManager.removeAllCookie();
					for (Cookie cookie: cookies) {
						String cookieString = cookie.getName() + "=" + cookie.getValue() + "; domain=" + cookie.getDomain();
						// Each cookie is set on the base URL root, whatever path it had in the
						// store.
						String cookieURL = url.getProtocol() + "://" + url.getHost() + "/";
						cookieManager.setCookie(cookieURL, cookieString);
					}
					// Sync persists the changes via CookieSyncManager, whose instance was created
					// above.
					CookieSyncManager.getInstance().sync();
				}
			} catch (MalformedURLException e) {
				throw new RuntimeException(e.getMessage(), e);
			}
		}
	}
}

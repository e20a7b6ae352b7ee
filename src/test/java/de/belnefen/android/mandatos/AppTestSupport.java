package de.belnefen.android.mandatos;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import calendar.DeviceCalendarProvider;
import de.belnefen.android.mandatos.account.AccountManager;
import de.belnefen.android.mandatos.account.CreateAccountActivity;
import de.belnefen.android.mandatos.profile.CreateProfileActivity;
import de.belnefen.android.mandatos.profile.ProfileManager;
import sessionnet.SessionNetServer;

/**
 * Plays the system's part for the app under Robolectric: starts the SessionNet stand-in, runs the
 * activities and services the app starts, and waits for its background work.
 */
public class AppTestSupport {

	/**
	 * Fixed login for the account that startApp creates; tests use them to reach the app's data.
	 */
	public static final String USER = "anna", PASSWORD = "geheim";
	private static String serverUrl;
	/** Set by the start command: each screen shown is saved as a PNG. */
	public static boolean screens;

	/** The stand-in server's base URL; its port comes from the setting sessionnet.port (0: a free one). */
	public static synchronized String serverUrl() throws Exception {
		if (serverUrl == null) {
			// Every page name in the tests is appended to this "/bi/" base.
			serverUrl = "http://127.0.0.1:" + SessionNetServer.start(Integer.getInteger("sessionnet.port", 0)).getAddress().getPort() + "/bi/";
		}
		return serverUrl;
	}

	/** Forgets the process state of an earlier test (the app keeps it in statics and singletons). */
	public static void reset() throws Exception {
		setStatic(Mandatos.class, "mMandatosHome", null);
		// Only reference-typed instance fields are set to null. Primitive fields keep their
		// values, and the singleton objects stay the same instances.
		for (Object singleton : new Object[] { AccountManager.getInstance(), ProfileManager.getInstance() }) {
			for (Field f : singleton.getClass().getDeclaredFields()) {
				if (!Modifier.isStatic(f.getModifiers()) && !f.getType().isPrimitive()) {
					f.setAccessible(true);
					f.set(singleton, null);
				}
			}
		}
	}

	/** From the launcher: creates the account, a profile on the stand-in and returns the main screen. */
	public static MainActivity startApp() throws Exception {
		// The first start must find no state from an earlier test, because next() below requires
		// CreateAccountActivity to be the activity started.
		reset();
		// the device calendar has no provider under Robolectric: its stand-in from stubs/calendar
		Robolectric.setupContentProvider(DeviceCalendarProvider.class, CalendarContract.AUTHORITY);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		CreateAccountActivity account = next(CreateAccountActivity.class);
		type(account, R.id.edit_username, USER);
		type(account, R.id.edit_password_1st, PASSWORD);
		type(account, R.id.edit_password_2nd, PASSWORD);
		account.createAccount(null);
		// The profile screen is expected only after the main screen has received the account
		// screen's result.
		result(main.get(), account);
		CreateProfileActivity profile = next(CreateProfileActivity.class);
		type(profile, R.id.edit_profile_name, "Rat");
		type(profile, R.id.edit_session_net_url, serverUrl());
		profile.createProfile(profile.findViewById(R.id.btn_create_profile));
		// The profile is created in the background, so the result is handed on only once the
		// activity has finished itself.
		waitFor(() -> profile.isFinishing());
		result(main.get(), profile);
		// The first main screen is paused and stopped before the second one is built.
		main.pause().stop();
		// CreateProfileActivity's startActivityIfNeeded(MainActivity) is not recorded by Robolectric
		MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		if (screens) {
			screenshot(second, "MainActivity");
		}
		return second;
	}

	public static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Builds and shows the activity the app started last, which must be of the given class. */
	public static <T extends Activity> T next(Class<T> cls) {
		// Robolectric removes the intent from its queue here, so each started activity can be
		// taken once. A null intent means nothing was started, which fails the assertion.
		Intent intent = shadowOf(application()).getNextStartedActivity();
		if (intent == null || !cls.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("expected " + cls.getSimpleName() + " to be started, was " + intent);
		}
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		if (screens) {
			try {
				screenshot(activity, cls.getSimpleName());
			} catch (Exception e) {
				// The checked exception is wrapped so that next() needs no throws clause.
				throw new AssertionError(e);
			}
		}
		return activity;
	}

	/** Hands a finished activity's result to the activity that started it. */
	public static void result(Activity caller, Activity finished) {
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
	}

	/** Runs every service the app started, and those they start, until none is left. */
	public static int runServices() throws Exception {
		int count = 0;
		Intent intent;
		// The cap of 200 ends the loop if services keep starting more services. Any services still
		// queued after 200 stay unrun.
		while ((intent = shadowOf(application()).getNextStartedService()) != null && count < 200) {
			@SuppressWarnings("unchecked")
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			Service service = Robolectric.buildService(cls, intent).create().get();
			// onHandleIntent is called directly on the test thread. The search goes up through
			// superclasses because the method may be inherited.
			Method handle = findMethod(cls, "onHandleIntent");
			handle.setAccessible(true);
			handle.invoke(service, intent);
			service.onDestroy();
			// Lets whatever the service posted to the main looper run before the next service
			// starts.
			idle();
			count++;
		}
		return count;
	}

	/** The first column of the first row of a query on the account database (the profile's as MandatosDB). */
	public static String value(String sql, String... args) {
		Cursor c = AccountManager.getInstance().getDatabaseHelper().getRawData(sql, args);
		try {
			// Returns null when the query has no row. The finally closes the cursor even if
			// reading fails.
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	/** Logs in to SessionNet in the main screen's WebView, as the site's logon form does; returns the tab's client. */
	public static WebViewClient logInSessionNet() throws Exception {
		WebView web = SessionNetFragment.mWebView;
		WebViewClient client = shadowOf(web).getWebViewClient();
		// The logon URL goes straight to the client's interceptor. Only its side effects count;
		// the response is discarded.
		client.shouldInterceptRequest(web, serverUrl() + "ylogon2.php?pesch=mueller&pepwd=geheim&smcsdasessionnettype=php");
		return client;
	}

	/** Lets the main looper run what is posted to it. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits (at most 20 s) for background work such as AsyncTasks, running the main looper meanwhile. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Wall-clock deadline of 20000 ms, polled every 20 ms. The condition is checked before the
		// deadline, so one that is already true never times out.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			idle();
			Thread.sleep(20);
		}
		// Runs what the background work posted after the condition became true.
		idle();
	}

	/** Saves the window of the activity as target/screens/<name>.png. */
	public static void screenshot(Activity activity, String name) throws Exception {
		View view = activity.getWindow().getDecorView().getRootView();
		// The view is measured and laid out at a fixed 1080 x 1920 before drawing, so every
		// screenshot has the size of the bitmap.
		view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 1080, 1920);
		Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// The setting screens.dir overrides the directory. An existing directory is fine, and an
		// existing file of the same name is overwritten.
		File dir = new File(System.getProperty("screens.dir", "target/screens"));
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	public static Application application() {
		return RuntimeEnvironment.getApplication();
	}

	private static Method findMethod(Class<?> cls, String name) throws NoSuchMethodException {
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				// Takes the first method of that name with exactly one parameter, starting at the
				// class itself; overloads of other arity are skipped.
				if (m.getName().equals(name) && m.getParameterTypes().length == 1) {
					return m;
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		// The receiver is null because the field is static.
		f.set(null, value);
	}
}

package de.belnefen.android.mandatos;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The README's start: the launcher activity as the system starts it, and a screenshot of each screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MandatosStart {

	@Test
	public void start() throws Exception {
		// Must be set before startApp so each screen is saved. It stays set for later tests in the
		// same JVM.
		AppTestSupport.screens = true;
		MainActivity main = AppTestSupport.startApp();
		// Runs the services the start queued.
		AppTestSupport.runServices();
		assertNotNull(main);
	}
}

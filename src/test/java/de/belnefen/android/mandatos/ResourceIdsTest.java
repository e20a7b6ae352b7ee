/*
 * Reads the R.java that aapt generated (its path from the setting aapt.r) and checks each int id
 * in it against the same field of the compiled R's nested class.
 */
package de.belnefen.android.mandatos;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Each id that aapt assigns to the resources equals the one in the committed R.java. */
public class ResourceIdsTest {

	@Test
	public void aaptIdsMatchCommittedR() throws Exception {
		String aapt = new String(Files.readAllBytes(Paths.get(System.getProperty("aapt.r", "target/aapt-r/R.java"))), "UTF-8");
		Matcher classes = Pattern.compile("public static final class (\\w+) \\{([^}]*)\\}").matcher(aapt);
		int compared = 0;
		while (classes.find()) {
			Class<?> committed = Class.forName(R.class.getName() + "$" + classes.group(1));
			Matcher ids = Pattern.compile("int (\\w+)=(0x[0-9a-f]+);").matcher(classes.group(2));
			while (ids.find()) {
				// The message names the class and field that differ.
				assertEquals(classes.group(1) + "." + ids.group(1), Integer.decode(ids.group(2)).intValue(),
						committed.getField(ids.group(1)).getInt(null));
				compared++;
			}
		}
		// Fails if the regexes find too few ids to compare.
		assertEquals(true, compared > 400);
	}
}

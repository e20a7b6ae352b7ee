/*
 * Hands the base helper four entity classes, Annotation, Document, SearchIndex and Sitzung,
 * together with the given context and profile.
 */
package de.belnefen.android.mandatos.database;

import android.content.Context;

public class MandatosDatabaseHelper extends AbstractDatabaseHelper {

	private static Class[] CLAZZES = new Class[]{Annotation.class, Document.class, SearchIndex.class, Sitzung.class};
	
	public MandatosDatabaseHelper(Context context, String profile) {
		super(context, profile, CLAZZES);
	}

}

/*
 * Hands the base helper six entity classes, App, Profile, Job, Log, WordArchive and MySys,
 * together with the given context and profile.
 */
package de.belnefen.android.mandatos.database;

import android.content.Context;

public class MasterDatabaseHelper extends AbstractDatabaseHelper {


	private static Class[] CLAZZES = new Class[]{App.class, Profile.class, Job.class, Log.class, WordArchive.class, MySys.class};
	
	public MasterDatabaseHelper(Context context, String profile) {
		super(context, profile, CLAZZES);
	}

}

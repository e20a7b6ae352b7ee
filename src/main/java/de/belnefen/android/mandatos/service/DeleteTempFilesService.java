package de.belnefen.android.mandatos.service;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Intent;

import de.belnefen.android.mandatos.account.AccountManager;

import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;

@SuppressLint("DefaultLocale")
public class DeleteTempFilesService extends IntentService
{

	private static final Pattern FILE_CHECKER = Pattern.compile("[A-Za-zÄÖÜäöüß]+.*");

	public DeleteTempFilesService()
	{
		super("DeleteTempFilesService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String profileName = intent.getExtras().getString("PROFILE_NAME");
		// The "." child keeps the base path canonical so it can be compared against the profile
		// directory.
		File accountDir = new File(AccountManager.getInstance().getAccountHome(), ".");
		File profileDir = new File(AccountManager.getInstance().getAccountHome(), profileName);

		try
		{
			// Rejects profile names such as "../x" that would resolve outside the account home.
			if (!isInsideFolder(accountDir, profileDir))
			{
				return;
			}
		}
		catch (IOException e)
		{
			return;
		}

		// listFiles returns null if the path is not a directory: then there is nothing to delete.
		for (File file : profileDir.isDirectory() ? profileDir.listFiles() : new File[0])
		{
			// Only PDFs whose names start with a letter are removed; numeric names such as
			// "123.pdf", the downloaded documents, are kept.
			if (file.getName().endsWith(".pdf") && matchesDeleteCriteria(file.getName()))
			{
				file.delete();
			}
		}
	}

	/**
	 * Function to check whether the file is to be deleted, i.e. the file name starts with a letter
	 *
	 * @param str, file name
	 * @return boolean, true if the file name starts with a letter, otherwise false
	 */

	private static boolean matchesDeleteCriteria(final String str)
	{
		return FILE_CHECKER.matcher(str).matches();
	}

	private static boolean isInsideFolder(File base, File dir) throws IOException
	{
		String basePath = base.getCanonicalPath();
		// The trailing separator stops "/acc" from matching a sibling such as "/acc2".
		if (!basePath.endsWith(File.separator))
		{
			basePath += File.separator;
		}
		return dir.getCanonicalPath().startsWith(basePath);
	}

}

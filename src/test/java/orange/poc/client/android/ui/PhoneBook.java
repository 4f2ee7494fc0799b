package orange.poc.client.android.ui;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;

/** The phone's contacts (the ContactsContract provider), holding the name, number pairs a test gives it. */
public final class PhoneBook extends ContentProvider {
	private String[] nameNumber = {};

	/** Registers the phone book under the contacts authority with these name, number pairs. */
	public static void of(String... nameNumber) {
		Robolectric.setupContentProvider(PhoneBook.class, "com.android.contacts").nameNumber = nameNumber;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(projection);
		for (int i = 0; i < nameNumber.length; i += 2) {
			cursor.addRow(new Object[] { nameNumber[i], nameNumber[i + 1] });
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}

package orange.poc.client.android.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import orange.poc.client.android.domain.ContactModel;
import orange.poc.client.android.domain.GroupModel;

import org.presence.model.GroupRecord;

/**
 * The app's local database. contacts: the PoC contact list (source 0, numbers "n@domain") and the
 * phone-book copy (source 1, raw numbers); flag 1 = rejected (ContactModel.blocked); presence 1 offline /
 * 2 open. directory: the XCAP directory entries (name = etag; type 1 resource-lists, 5 poc-groups).
 * pocgroup and members: the groups (dir = the directory entry they came from, or "TLV") and their members.
 * Every caller shares one opened instance through open().
 */
public final class AccountManager extends SQLiteOpenHelper {
	private static final String CONTACT = "SELECT name, number, CASE presence WHEN 2 THEN 0 ELSE 2 END, flag FROM contacts WHERE ";
	private static final String MEMBER = "SELECT name, number, 0, 0 FROM members WHERE ";
	private static AccountManager shared;
	private Context app;
	private SQLiteDatabase db;

	public AccountManager(Context context) {
		super(context.getApplicationContext(), "poc_client.db", null, 1);
		this.app = context.getApplicationContext();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, number TEXT NOT NULL, source INTEGER NOT NULL,"
				+ " flag INTEGER NOT NULL DEFAULT 0, presence INTEGER NOT NULL DEFAULT 1, synced INTEGER NOT NULL DEFAULT 0, UNIQUE(number, source))");
		db.execSQL("CREATE TABLE directory (_id INTEGER PRIMARY KEY AUTOINCREMENT, uri TEXT NOT NULL, name TEXT, type INTEGER NOT NULL)");
		db.execSQL("CREATE TABLE pocgroup (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, uri TEXT NOT NULL UNIQUE, dir TEXT)");
		db.execSQL("CREATE TABLE members (_id INTEGER PRIMARY KEY AUTOINCREMENT, group_uri TEXT NOT NULL, name TEXT, number TEXT NOT NULL,"
				+ " dir TEXT, UNIQUE(group_uri, number))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** Opens the shared database (once per application) and returns the instance that holds it. */
	public final AccountManager open() {
		synchronized (AccountManager.class) {
			if (shared == null || shared.app != this.app) {
				this.db = getWritableDatabase();
				shared = this;
			}
			return shared;
		}
	}

	private void exec(String sql, Object... args) {
		this.db.execSQL(sql, args);
	}

	private List<ContactModel> rows(String sql, String... args) {
		Cursor c = this.db.rawQuery(sql, args);
		List<ContactModel> list = new ArrayList<ContactModel>();
		while (c.moveToNext()) {
			list.add(new ContactModel(c.getString(0), c.getString(1), c.getInt(2), c.getInt(3) == 1));
		}
		c.close();
		return list;
	}

	private static <T> T first(List<T> list) {
		return list.isEmpty() ? null : list.get(0);
	}

	// contacts

	/** The PoC contact list; type is TYPE_LIST when the contact is online, TYPE_NON_LOGIN otherwise. */
	public final List<ContactModel> getContacts() {
		return rows(CONTACT + "source=0 ORDER BY name");
	}

	/** Phone-book rows the account server has (1) or has not (0) matched to PoC users. */
	public final List<ContactModel> listAccounts(int synced) {
		return rows(CONTACT + "source=1 AND synced=? ORDER BY name", String.valueOf(synced));
	}

	public final ContactModel findContact(String number) {
		return first(rows(CONTACT + "number=?", number));
	}

	public final String findName(String number) {
		ContactModel contact = findContact(number);
		return contact == null ? null : contact.name;
	}

	public final boolean hasContact(String name, String number) {
		return !rows(CONTACT + "name=? AND number=?", name, number).isEmpty();
	}

	/** Adds or renames a contact: "n@domain" numbers go to the PoC list, raw numbers to the phone-book copy. */
	public final void insertContact(String name, String number) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		String[] args = { number, number.contains("@") ? "0" : "1" };
		if (this.db.update("contacts", values, "number=? AND source=?", args) == 0) {
			values.put("number", number);
			values.put("source", args[1]);
			this.db.insert("contacts", null, values);
		}
	}

	public final void updateDisplayName(String number, String name) {
		exec("UPDATE contacts SET name=? WHERE number=?", name, number);
	}

	public final void removeContactNumber(String number) {
		exec("DELETE FROM contacts WHERE number=?", number);
	}

	/** Drops the PoC contacts whose number is not in the given SQL list ('a', 'b', ...). */
	public final void removeStale(String numbers) {
		exec("DELETE FROM contacts WHERE source=0 AND number NOT IN (" + numbers + ")");
	}

	public final void setFlag(String number, int flag) {
		exec("UPDATE contacts SET flag=? WHERE number=?", flag, number);
	}

	public final void setPresence(String number, int presence) {
		exec("UPDATE contacts SET presence=? WHERE number=?", presence, number);
	}

	public final void markSynced(String number) {
		exec("UPDATE contacts SET synced=1 WHERE source=1 AND number=?", number);
	}

	// XCAP directory entries

	public final long addDirectory(String uri, String etag, int type) {
		ContentValues values = new ContentValues();
		values.put("uri", uri);
		values.put("name", etag);
		values.put("type", type);
		return this.db.insert("directory", null, values);
	}

	private List<GroupRecord> records(int type) {
		Cursor c = this.db.rawQuery("SELECT _id, uri, name FROM directory WHERE type=?", new String[] { String.valueOf(type) });
		List<GroupRecord> list = new ArrayList<GroupRecord>();
		while (c.moveToNext()) {
			GroupRecord record = new GroupRecord();
			record.setId(c.getLong(0));
			record.setUri(c.getString(1));
			record.setName(c.getString(2));
			list.add(record);
		}
		c.close();
		return list;
	}

	/** The poc-groups entries. */
	public final List<GroupRecord> listGroups() {
		return records(5);
	}

	/** The resource-lists entry, or null. */
	public final GroupRecord contactListEntry() {
		return first(records(1));
	}

	public final boolean deleteDirectory(long id) {
		return this.db.delete("directory", "_id=?", new String[] { String.valueOf(id) }) > 0;
	}

	public final void updateName(long id, String etag) {
		exec("UPDATE directory SET name=? WHERE _id=?", etag, id);
	}

	public final void updateDirectory(long id, String uri, String etag) {
		exec("UPDATE directory SET uri=?, name=? WHERE _id=?", uri, etag, id);
	}

	// groups and members

	/** Adds (or replaces) a group read from the directory entry dir. */
	public final void addGroup(String name, String uri, String dir) {
		exec("INSERT OR REPLACE INTO pocgroup (name, uri, dir) VALUES (?, ?, ?)", name, uri, dir);
	}

	public final void updateName(String uri, String name) {
		exec("UPDATE pocgroup SET name=? WHERE uri=?", name, uri);
	}

	/** Deletes the groups read from the directory entry dir. */
	public final void deleteDirectoryGroups(String dir) {
		exec("DELETE FROM pocgroup WHERE dir=?", dir);
	}

	/** Deletes the group; true if there was one. */
	public final boolean deleteGroup(String uri) {
		return this.db.delete("pocgroup", "uri=?", new String[] { uri }) > 0;
	}

	/** Deletes the members of the group; true if there were any. */
	public final boolean deleteMembers(String groupUri) {
		return this.db.delete("members", "group_uri=?", new String[] { groupUri }) > 0;
	}

	public final void clearGroupMembers(String dir) {
		exec("DELETE FROM members WHERE dir=?", dir);
	}

	private String groupColumn(String column, String uri) {
		Cursor c = this.db.rawQuery("SELECT " + column + " FROM pocgroup WHERE uri=?", new String[] { uri });
		String value = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return value;
	}

	public final String getGroupName(String uri) {
		return groupColumn("name", uri);
	}

	/** The directory entry the group came from (what addGroupMember takes last). */
	public final String groupDirectory(String uri) {
		return groupColumn("dir", uri);
	}

	public final List<GroupModel> getGroupList() {
		Cursor c = this.db.rawQuery("SELECT name, uri FROM pocgroup ORDER BY name", null);
		List<GroupModel> list = new ArrayList<GroupModel>();
		while (c.moveToNext()) {
			list.add(new GroupModel(c.getString(0), c.getString(1)));
		}
		c.close();
		return list;
	}

	public final void addGroupMember(String groupUri, String name, String number, String dir) {
		exec("INSERT OR REPLACE INTO members (group_uri, name, number, dir) VALUES (?, ?, ?, ?)", groupUri, name, number, dir);
	}

	public final void removeMember(String number, String groupUri) {
		exec("DELETE FROM members WHERE number=? AND group_uri=?", number, groupUri);
	}

	public final ContactModel findGroupMember(String groupUri, String number) {
		return first(rows(MEMBER + "group_uri=? AND number=?", groupUri, number));
	}

	public final List<ContactModel> getGroupMembers(String groupUri) {
		return rows(MEMBER + "group_uri=?", groupUri);
	}

	/** The members of the group that are not in present. */
	public final List<ContactModel> getOtherMembers(String groupUri, List<ContactModel> present) {
		List<ContactModel> list = getGroupMembers(groupUri);
		list.removeAll(present);
		return list;
	}

	// session

	/** Another number logged in: forget everything stored for the last one. */
	public final void onFirstLogin() {
		exec("DELETE FROM contacts");
		exec("DELETE FROM directory");
		exec("DELETE FROM pocgroup");
		exec("DELETE FROM members");
	}

	/** The same number logged in again: everyone is offline until presence says otherwise. */
	public final void onReturningLogin() {
		exec("UPDATE contacts SET presence=1");
	}
}

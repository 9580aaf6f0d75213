package jp.mellevio.steroidrds;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

/**
 * One shared instance per process, holding a single writable connection.
 */
public class DBAdapter {

	private static DBAdapter dbAdapter;
	public static final String KEY_ROWID = "_id";
	public static final String KEY_NAME = "name";
	public static final String KEY_DESC = "description";
	public static final String KEY_TYPE = "type";
	public static final String KEY_GALLERY_ID = "gid";

	public static final String KEY_GALLERY_PATH = "path";
	/**
	 * Same column name as KEY_DESC, but this one belongs to the paths table.
	 */
	public static final String KEY_GALLERY_PATH_DESC = "description";

	/**
	 * A gallery's type is stored as a drawable resource id.
	 */
	public static final int GALLERY_TYPE_FOLDER = R.drawable.folder_open;
	public static final int GALLERY_TYPE_GALLERY = R.drawable.gallery32;

	private static final String TAG = "DBAdapter";

	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	/**
	 * Database creation sql statement
	 */
	private static final String DATABASE_CREATE_1 =
			"create table gallery (_id integer primary key autoincrement, "
					+ "name text not null, type integer, description text not null);";
	/**
	 * Each path belongs to one gallery. SQLite applies the cascade only when foreign key
	 * enforcement is on for the connection.
	 */
	private static final String DATABASE_CREATE_2 =
			"create table paths (_id integer primary key autoincrement, "
					+ "gid integer, path text not null,description text, "
					+ "FOREIGN KEY(gid) REFERENCES gallery(_id) ON DELETE CASCADE);";

	private static final String DATABASE_NAME = "mobysoft_image_data";
	private static final String DATABASE_TABLE_GALLERY = "gallery";
	private static final String DATABASE_TABLE_PATHS = "paths";
	/**
	 * Raising this runs onUpgrade, which drops both tables and every row.
	 */
	private static final int DATABASE_VERSION = 3;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE_1);
			db.execSQL(DATABASE_CREATE_2);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");

			db.execSQL("DROP TABLE IF EXISTS "+DATABASE_TABLE_GALLERY);
			db.execSQL("DROP TABLE IF EXISTS "+DATABASE_TABLE_PATHS);
			onCreate(db);
		}
	}

	/**
	 * Creates an adapter with an open writable database.
	 */
	private static DBAdapter open(Context ctx) throws SQLException {
		DBAdapter adapter = new DBAdapter();
		adapter.mDbHelper = new DatabaseHelper(ctx);
		adapter.mDb = adapter.mDbHelper.getWritableDatabase();
		return adapter;
	}

	/**
	 * Returns the shared adapter, opening the database on first use.
	 */
	public static DBAdapter getDBAdapter(Context ctx) {

		// Created on first use, and again after close; other calls return the same instance
		// whatever context they pass.
		if(dbAdapter==null)
			dbAdapter = DBAdapter.open(ctx);
		return DBAdapter.dbAdapter;

	}

	public static void close() {
		if(dbAdapter!=null && dbAdapter.mDbHelper!=null)
			dbAdapter.mDbHelper.close();
		dbAdapter = null;
	}

	/**
	 * Create a new gallery using the title and body provided. If the gallery is
	 * successfully created return the new rowId for that gallery, otherwise return
	 * a -1 to indicate failure.
	 *
	 * @param title the title of the gallery
	 * @param body the body of the gallery
	 * @return rowId or -1 if failed
	 */
	public int insertGallery(String title, int type, String body) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_NAME, title);
		initialValues.put(KEY_TYPE, type);
		initialValues.put(KEY_DESC, body);
		// insert returns a long row id narrowed to int, or -1 on failure.
		return (int)mDb.insert(DATABASE_TABLE_GALLERY, null, initialValues);
	}

	/**
	 * Delete the gallery with the given rowId
	 *
	 * @param rowId id of gallery to delete
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteGallery(int rowId) {

		// The row id is an int concatenated into the clause, so it cannot carry SQL text.
		return mDb.delete(DATABASE_TABLE_GALLERY, KEY_ROWID + "=" + rowId, null) > 0;
	}

	/**
	 * Return a Cursor positioned at the gallery that matches the given rowId
	 *
	 * @param rowId id of gallery to retrieve
	 * @return Cursor positioned to matching gallery, if found
	 */
	public Cursor fetchGallery(int rowId) throws SQLException {

		Cursor mCursor = mDb.query(DATABASE_TABLE_GALLERY,  new String[] 
				{
				KEY_ROWID,KEY_NAME,KEY_TYPE,KEY_DESC },KEY_ROWID
				+"=" +rowId , null ,null,null,null );
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	public Cursor fetchAllGallery() {

				Cursor mCursor = mDb.query(DATABASE_TABLE_GALLERY,  new String[] 
						{
						KEY_ROWID,KEY_NAME,KEY_TYPE,KEY_DESC },null , null ,null,null,null );
				if (mCursor != null) {
					mCursor.moveToFirst();
				}
				return mCursor;
			}
			

	/**
	 * One ContentValues is reused: gid is set once, and path and description are overwritten on
	 * each pass. Failed inserts are skipped, and the return value counts only successes.
	 */
	public int insertPaths(int gallery_id,String[] paths,String desc) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_GALLERY_ID, gallery_id);
		int ret =0;
		for(String path : paths){
			initialValues.put(KEY_GALLERY_PATH, path);
			initialValues.put(KEY_GALLERY_PATH_DESC, desc);
			if(mDb.insert(DATABASE_TABLE_PATHS, null, initialValues)!=-1)
				ret++;
		}
		return ret;
	}


	/**
	 * Same as the array overload, for a list.
	 */
	public int insertPaths(int gallery_id,ArrayList<String> paths,String desc) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_GALLERY_ID, gallery_id);
		int ret =0;
		for(String path : paths){
			initialValues.put(KEY_GALLERY_PATH, path);
			initialValues.put(KEY_GALLERY_PATH_DESC, desc);
			if(mDb.insert(DATABASE_TABLE_PATHS, null, initialValues)!=-1)
				ret++;
		}
		return ret;
	}


	public int deletePaths(int gallery_id,String[] paths) {
		int ret=0;
		for(String strpaths : paths){
			// Paths go through a bound argument. The result sums the rows removed across all
			// paths, and duplicate paths count once.
			ret = ret + mDb.delete(DATABASE_TABLE_PATHS, KEY_GALLERY_ID + "=" + gallery_id + " and " + KEY_GALLERY_PATH + " = ?", new String[] { String.valueOf(strpaths) });
		}
		return ret;
	}

	/**
	 * Matches on both gallery and row id, so a row id from another gallery deletes nothing.
	 */
	public int deletePaths(int gallery_id,int rowid) {
		return mDb.delete(DATABASE_TABLE_PATHS, KEY_GALLERY_ID + "=" + gallery_id + " and " + KEY_ROWID + " =" + rowid, null);
	}

	public int deleteAllPaths(int gallery_id) {
		return mDb.delete(DATABASE_TABLE_PATHS, KEY_GALLERY_ID + "=" + gallery_id, null);
	}

	public Cursor fetchGalleryPaths(int rowId) throws SQLException {

		// Columns come back as 0 _id, 1 path, 2 description.
		Cursor mCursor = mDb.query(DATABASE_TABLE_PATHS,  new String[]
				{
				KEY_ROWID,KEY_GALLERY_PATH,KEY_GALLERY_PATH_DESC }, KEY_GALLERY_ID
				+"=" +rowId , null ,null,null,null,null );
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Update the gallery using the details provided. The gallery to be updated is
	 * specified using the rowId, and it is altered to use the title, type and body
	 * values passed in
	 *
	 * @param rowId id of gallery to update
	 * @param title value to set gallery title to
	 * @param body value to set gallery body to
	 * @return true if the gallery was successfully updated, false otherwise
	 */
	public boolean updateGallery(int rowId, String title, int type, String body) {
		ContentValues args = new ContentValues();
		args.put(KEY_NAME, title);
		args.put(KEY_TYPE, type);
		args.put(KEY_DESC, body);

		return mDb.update(DATABASE_TABLE_GALLERY, args, KEY_ROWID + "=" + rowId, null) > 0;
	}

	public boolean updateGallery(int rowId, String title) {
		ContentValues args = new ContentValues();
		args.put(KEY_NAME, title);

		return mDb.update(DATABASE_TABLE_GALLERY, args, KEY_ROWID + "=" + rowId, null) > 0;
	}
}

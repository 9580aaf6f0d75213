package jp.mellevio.steroidrds;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists a folder's subfolders and supported images with a check box each, and returns the
 * checked names with their folder.
 */
public class FileList extends ListActivity {

	/** The folder shown; CheckboxCursorAdapter and DownloadTask read it. */
	public static String currPath;
	/** Rows get thumbnails and image sizes. */
	public boolean bthumbnailmode = true;
	private int type;
	private final ArrayList<String> picked = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filelist);
		Intent intent = getIntent();
		type = intent.getIntExtra("filelist.type", 2);
		String path = intent.getStringExtra("file.path");
		showFolder(path != null ? path : steroidrds.strgdir);
		findViewById(R.id.filelist_ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent result = new Intent();
				if (!picked.isEmpty()) {
					result.putExtra("file.path", currPath);
					result.putExtra("file.name.array", picked.toArray(new String[0]));
				}
				setResult(RESULT_OK, result);
				finish();
			}
		});
	}

	/**
	 * Cursor columns: 0 _id, 1 the icon, 2 the name, 3 the attribute text (a file's size in KB).
	 */
	private void showFolder(String path) {
		currPath = path;
		picked.clear();
		MatrixCursor c = new MatrixCursor(new String[] { "_id", "icon", "name", "attr" });
		File folder = new File(path);
		int id = 0;
		if (folder.getParent() != null) {
			c.addRow(new Object[] { id++, R.drawable.folder, "..", "" });
		}
		for (File f : FileUtil.getAllInFolder(folder, FileUtil.supportedImagesTypes, type)) {
			if (f.isDirectory()) {
				c.addRow(new Object[] { id++, R.drawable.folder, f.getName(), "" });
			} else {
				c.addRow(new Object[] { id++, R.drawable.file, f.getName(), (f.length() + 1023) / 1024 + " KB" });
			}
		}
		setListAdapter(new CheckboxCursorAdapter(this, R.layout.fileelement, c,
				new String[] { "name", "attr" }, new int[] { R.id.file_name_id, R.id.file_attr_id }));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Cursor c = (Cursor) getListAdapter().getItem(position);
		if (c.getInt(1) != R.drawable.folder) {
			return;
		}
		String name = c.getString(2);
		showFolder("..".equals(name) ? new File(currPath).getParent() : new File(currPath, name).getPath());
	}

	/**
	 * Adds a checked file to the picked names or takes an unchecked one off; a folder refuses the
	 * check.
	 */
	public boolean onItemChosen(String name, int pos, boolean checked) {
		if (new File(currPath, name).isDirectory()) {
			return false;
		}
		picked.remove(name);
		if (checked) {
			picked.add(name);
		}
		return true;
	}
}

/*
 * Binds a cursor of directory entries to list rows that each carry a checkbox, keeping check state
 * in a position-indexed array so it survives view recycling. Column 1 holds a drawable id that
 * tells files from folders, column 2 the name and column 3 an attribute string. In thumbnail mode
 * the constructor first matches file names against MediaStore image records to learn media ids;
 * getView then shows cached icons or starts a DownloadTask with that id. Checkbox changes go to
 * the owning FileList, which can refuse them.
 */
package jp.mellevio.steroidrds;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.RejectedExecutionException;

public class CheckboxCursorAdapter extends SimpleCursorAdapter implements
		CompoundButton.OnCheckedChangeListener {

	/**
	 * Check state per cursor position, sized once to the cursor's count at construction; positions
	 * are only valid up to that count.
	 */
	private Boolean[] bCheck;
	/**
	 * Per-position flag filled by Checkfilelist from the first field of matching imglist.txt
	 * lines.
	 */
	private Boolean[] bImgExist;
	/**
	 * MediaStore image id per position, or -1 when no record matched; DownloadTask tries the
	 * system thumbnail only when this is above -1.
	 */
	private int[] nIID;
	private FileList fileListView;
	private ContentResolver cont_reslv;
	private boolean bthumbfilemode   = false;
	private boolean bthumbnailmode   = false;
	private boolean bcachefolder = false;
	private LayoutInflater mInflater;
	/**
	 * Static, so DownloadTask can read it both before decoding and before applying a result; every
	 * new adapter resets it to true.
	 */
	public static boolean bShowImage;


	public CheckboxCursorAdapter(FileList fileListView, int layout, Cursor c,
			String[] from, int[] to) {
		super(fileListView, layout, c, from, to);
		mInflater = (LayoutInflater) fileListView
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.fileListView = fileListView;
		cont_reslv    = fileListView.getContentResolver();
		bCheck        = new Boolean[c.getCount()];
		bImgExist     = new Boolean[c.getCount()];
		nIID          = new int[c.getCount()];
		for (int i = 0; i < c.getCount(); i++) {
			bCheck[i] = false;
			bImgExist[i] = false;
			nIID[i] = -1;
		}
		bShowImage = true;
		// Copied once, so later changes to the FileList flag do not affect this adapter; the
		// lookup below leaves the cursor moved past its last row.
		bthumbnailmode = fileListView.bthumbnailmode;
		if(bthumbnailmode) {
			checkIDinfolder(c,cont_reslv);
		}
	}

	/**
	 * Caches child view lookups on a recycled row through setTag; only the thumbnail-mode path
	 * uses it.
	 */
	static class ViewHolder {
		public TextView textViewName;
		public TextView textViewParm;
		public ImageView imageViewIcon;
		public CheckBox chBox;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Outside thumbnail mode SimpleCursorAdapter binds the from/to columns and only the
		// checkbox is wired here.
		if(!bthumbnailmode) {
			convertView = super.getView(position, convertView, parent);
			CheckBox chBox = convertView.findViewById(R.id.selected_chbox_id);
			// The position tag lets the single shared listener know which row changed.
			chBox.setTag(Integer.valueOf(position));
			chBox.setOnCheckedChangeListener(this);
			// The listener is attached first, so when a recycled box's state differs from bCheck,
			// restoring it calls onCheckedChanged and FileList.onItemChosen again.
			chBox.setChecked(bCheck[position]);
			return convertView;
		}
		ViewHolder holder;

		if (convertView == null) {
			// Always inflates the fileelement layout, whatever layout was given to the
			// constructor.
			convertView = mInflater.inflate(R.layout.fileelement, parent, false);
			// Creates a ViewHolder and stores references to the child views
			holder = new ViewHolder();
			holder.imageViewIcon = convertView.findViewById(R.id.file_icon_id);
			holder.chBox = convertView.findViewById(R.id.selected_chbox_id);
			holder.textViewName = convertView.findViewById(R.id.file_name_id);
			holder.textViewParm = convertView.findViewById(R.id.file_attr_id);
			convertView.setTag(holder);
		} else {

			// Get the ViewHolder back to get fast access to the TextViews.
			holder = (ViewHolder) convertView.getTag();
		}
		Cursor cursor = (Cursor) getItem(position);
		final String filename = cursor.getString(2);
		// Setting the text views.
		holder.textViewName.setText(filename);
		holder.textViewParm.setText(cursor.getString(3));
		// Any row whose column 1 is not the file drawable is drawn as a folder with no background
		// work.
		if (R.drawable.file == cursor.getInt(1)) {
			final File file = new File(FileList.currPath, filename);
			// Both caches are keyed by full path; a bitmap hit is shown at once with no task
			// started.
			Bitmap bmp = ImageCache.getImage(file.getPath());
			String desc = TextCache.getText(file.getPath());
			// The path tag and the original attribute tag are what DownloadTask later compares
			// against, to notice that this row was recycled for another file before it finished.
			holder.imageViewIcon.setTag(file.getPath());
			holder.textViewParm.setTag(cursor.getString(3));
			if (bmp == null) {
				holder.imageViewIcon.setImageDrawable(fileListView.getResources().getDrawable(R.drawable.file));
				holder.imageViewIcon.setTag(file.getPath());
				DownloadTask downloadTask = new DownloadTask(
						holder.imageViewIcon, holder.textViewParm, nIID[position], cont_reslv);
				try{
				// If the executor refuses the task, the row keeps the generic file icon until it
				// is drawn again.
				downloadTask.execute(holder.imageViewIcon);
				}catch (RejectedExecutionException e) {
				}
			} else {
				holder.imageViewIcon.setImageBitmap(bmp);
			}
			// A cached description (attribute text plus image size) replaces the plain attribute.
			if(desc!=null)
				holder.textViewParm.setText(desc);
		}else{
			holder.imageViewIcon.setImageResource(R.drawable.folder);
		}

		holder.chBox.setTag(Integer.valueOf(position));
		holder.chBox.setOnCheckedChangeListener(this);
		holder.chBox.setChecked(bCheck[position]);

		return convertView;
	}

	/**
	 * Records the new state, then asks FileList; on refusal the box is unchecked, which re-enters
	 * this method with false and stores that.
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		int pos = (Integer) buttonView.getTag();
		bCheck[pos] = isChecked;
		String selectedfilename = ((Cursor) getItem(pos)).getString(2);
		if (!fileListView.onItemChosen(selectedfilename, pos, isChecked)) {
			buttonView.setChecked(false);
		}
	}


	/**
	 * Keeps records whose path contains currPath but not currPath followed by two more slashes,
	 * which drops files in deeper subfolders. It reads columns 0 (parsed as the id), 1 (a full
	 * path) and 3 (compared with file names).
	 */
	private void checkIDinfolder(Cursor c,ContentResolver cont_reslv) {
		int index;

		if (c.getCount() == 0)
			return;
		// Any path containing "sdcard" uses the external image store; others use the internal one.
		int DISK = FileList.currPath.indexOf("sdcard");
		Uri media_uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		if (DISK == -1)
			media_uri = MediaStore.Images.Media.INTERNAL_CONTENT_URI;
		Cursor  cursor_media = cont_reslv.query(media_uri,
				null,
				MediaStore.Images.Media.DATA + " like ? AND " + MediaStore.Images.Media.DATA + " not like ?",
				new String[] { "%"+FileList.currPath+"%" , "%"+FileList.currPath+"/%/%" },
				null);

		cursor_media.moveToFirst();
		String idlist[] = new String[cursor_media.getCount()];
		int idiid[] = new int[cursor_media.getCount()];
		int n = 0;
		for (index = 0; index < cursor_media.getCount(); index++) {
			// The record's folder part must appear inside currPath; for "/mnt/sdcard/DCIM/a.jpg"
			// that part is "sdcard/DCIM".
			if(FileList.currPath.indexOf(makefoldrname(cursor_media.getString(1)))!=-1){
				idlist[n] = cursor_media.getString(3);
				idiid[n] = Integer.parseInt(cursor_media.getString(0));
				n++;
			}
			cursor_media.moveToNext();
		}
		cursor_media.close();
		c.moveToFirst();

		for (index = 0; index < c.getCount(); index++) {
			if (R.drawable.file == c.getInt(1)) {
				for(int i=0;i<n;i++) {
					// Names compare case-insensitively; setting i to n stops at the first match.
					if (idlist[i].equalsIgnoreCase(c.getString(2))) {
						nIID[index] = idiid[i];
						i=n;
					}
				}
			}
			c.moveToNext();
		}
	}

	/**
	 * Splits on "/", skips a leading "mnt" segment and drops the file name:
	 * "/mnt/sdcard/DCIM/a.jpg" gives ["", "mnt", "sdcard", "DCIM", "a.jpg"], start 2, result
	 * "sdcard/DCIM"; "/sdcard/DCIM/a.jpg" gives the same.
	 */
	private String makefoldrname(String fullpath) {
		int start=1;
		String[] strtok = fullpath.split("/");
		if(strtok[1].indexOf("mnt")!=-1)
			start=2;
		String temp;
		temp=strtok[start];
		for (int i = start+1; i < strtok.length-1; i++) {
			temp=temp + "/" +strtok[i];
		}
		return temp;
	}

	/**
	 * Reads imglist.txt under the cache folder for currPath in two passes (count lines, then parse
	 * "flag,name,attr"), then rewrites it with one line per file row. A row inherits the flag of
	 * an old line with the same name and attribute; old flagged lines that matched no row name
	 * cache files to delete.
	 */
	private void Checkfilelist(Cursor c) throws IOException {
		int index=0;
		int pointer=0;
		String fromlist1[] = null;
		String fromlist2[] = null;
		boolean[] fromlist0=null;
		BufferedReader fin = null;
		String linestr;
		String path = "/sdcard/.spm_cache/"+FileList.currPath;
		File folderPath = new File(path,"imglist.txt");
		File folderPath2;
		if(folderPath.exists()) {
			//読込
			fin = new BufferedReader(new FileReader(folderPath));
			linestr = fin.readLine();

			while (linestr != null) {
				index++;
				linestr = fin.readLine();
			}
			fin.close();
			if(index>0) {
				fromlist0 = new boolean[index];
				fromlist1 = new String[index];
				fromlist2 = new String[index];
				fin = new BufferedReader(new FileReader(folderPath));
				linestr = fin.readLine();
				index=0;
				while (linestr != null) {
					String strtok[] = linestr.split(",");
					// A name or attribute containing a comma gives more than three fields, so that
					// line is dropped.
					if(strtok.length!=3){
						linestr = fin.readLine();
						continue;
					}
					// Any first field other than "0" counts as set.
					if("0".equalsIgnoreCase(strtok[0])) {
						fromlist0[index] = false;
					}else{
						fromlist0[index] = true;
					}
					fromlist1[index] = new String(strtok[1]);
					fromlist2[index] = new String(strtok[2]);
					linestr = fin.readLine();
					index++;
				}
				fin.close();
				// Only parsed lines are counted, so later loops never reach unfilled trailing
				// slots.
				pointer = index;
			}
		}else{
			//作成
			path = "/sdcard/.spm_cache/"+FileList.currPath;
			File mytxtfileobj = new File(path);
			mytxtfileobj.mkdirs();
			folderPath = new File(path,"imglist.txt");
			try{
				folderPath.createNewFile();
			} catch (IOException e){
			}
		}
		// FileWriter truncates, so the new list holds only this cursor's file rows.
		BufferedWriter bw = new BufferedWriter(new FileWriter(folderPath));
		c.moveToFirst();
		for (index = 0; index < c.getCount(); index++) {
			if (R.drawable.file == c.getInt(1)) {
				for(int i=0;i<pointer;i++) {
					if (fromlist1[i].equalsIgnoreCase(c.getString(2))
							&& fromlist2[i].equalsIgnoreCase(c.getString(3))) {
						bImgExist[index] = fromlist0[i];
						// Clearing a matched flag spares its cached file from the deletion loop
						// below.
						fromlist0[i] = false;
						i = pointer;
					}
				}
				if(bImgExist[index]){
					bw.write("1,"+c.getString(2)+","+c.getString(3)+"\n");
				}else{
					bw.write("0,"+c.getString(2)+","+c.getString(3)+"\n");
				}
			}
			c.moveToNext();
		}
		bw.flush();
		bw.close();
		// remove cached files whose entries no longer match the current listing
		for(int i=0;i<pointer;i++){
			if(fromlist0[i]){
				String cachefolder1 = "/sdcard/.spm_cache/"+FileList.currPath;
				folderPath2 = new File(cachefolder1,fromlist1[i]);
				if (folderPath2.exists() ){
					folderPath2.delete();
				}
			}
		}


	}
}

/*
 * Runs the main screen of a random dot stereogram maker. It puts a full-screen image view under an
 * inflated settings layout. The chosen object, filter, stbase, depth, cross/parallel mode and
 * eye-mark flag live in fields that the widgets, the touch handler and SharedPreferences all read
 * and write. The view's ChangeImage is called after each change. In scribble mode, touches become
 * line segments stored in three index-aligned public vectors. Saving takes a bitmap from the view,
 * encodes it as JPEG and inserts it into MediaStore under a folder tied to strgdir, which onCreate
 * sets before any save can run.
 */
package jp.mellevio.steroidrds;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnDoubleTapListener;
import android.view.GestureDetector.OnGestureListener;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

/**
 * Makes random dot stereograms (RDS) from built-in objects or from lines drawn by the user.
 */
public class steroidrds extends Activity implements
OnClickListener,OnDoubleTapListener,OnGestureListener {

	/**
	 * Request codes passed to startActivityForResult; onActivityResult only acts on
	 * REQUEST_PICK_BACKGROUND.
	 */
	private static final int REQUEST_PICK_BACKGROUND = 123;
	private static final int REQUEST_SETTINGS = 125;
	/**
	 * Item ids are offsets from Menu.FIRST so onOptionsItemSelected can switch on them;
	 * onPrepareOptionsMenu decides which of them are added.
	 */
	private static final int MENU_01 = Menu.FIRST +1;
	private static final int MENU_02 = Menu.FIRST +2;
	private static final int MENU_03 = Menu.FIRST +3;
	private static final int MENU_04 = Menu.FIRST +4;
	private static final int MENU_05 = Menu.FIRST +5;
	private static final int MENU_06 = Menu.FIRST +6;
	private static final int MENU_07 = Menu.FIRST +7;
	private static final int MENU_08 = Menu.FIRST +8;
	private static final int MENU_09 = Menu.FIRST +9;
	/**
	 * Folder paths relative to strgdir, or to the Pictures collection on API 30+ in insertImage;
	 * drawings and stereograms go to separate subfolders.
	 */
	private static final String ST_DIR = "/3DSteroidRDS";
    private static final String ST_FILE_DRW = ST_DIR + "/drawing";
    private static final String ST_FILE_RDS = ST_DIR + "/rds_image";
    /**
     * File name of the latest save, written by addImageAsCamera before the insert and read by the
     * toast shown afterwards.
     */
    private static String savename;
    /**
     * Base storage directory chosen in onCreate; it is static so the static insertImage can build
     * legacy file paths from it.
     */
    public static String strgdir;

    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * All three are requested together in onCreate, and check_storage_permission tests the same
     * three.
     */
    private static String[] PERMISSIONS_STORAGE = {
          Manifest.permission.READ_MEDIA_IMAGES,
          Manifest.permission.READ_EXTERNAL_STORAGE,
          Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Full-screen view under the settings layout; every redraw and every bitmap for saving comes
     * through its methods.
     */
    private ImageView viewrds;
    private Button okBtn,drawBtn,saveBtn,mainmenuBtn;
    private ImageButton eraseBtn,endBtn,menuBtn;
    
    private TextView mTextSB;	//stbase
    private SeekBar seekBarSB;
    private TextView mTextDP;	//depth
    private SeekBar seekBarDP;
    private TextView mTextVer;	//version
    private TextView mTextDrawST;	//drawstroke
    private SeekBar seekBarDrawST;
    private TextView mTextDrawDP;	//depthdraw
    private SeekBar seekBarDrawDP;
    private Spinner mObjectMode,mFilterMode;       //objmode and filtermode
    private RadioGroup mRadioGroup;
	/**
	 * Settings popup; bMenu mirrors whether it is shown and gates both the touch handling and the
	 * menu button.
	 */
	private TransparentPanel popup=null;
	private boolean bMenu=false;
	private Animation animShow,animHide;
 	private Random rand = new Random();
 	private int nDrawc=50;	//drawcolor
 	private int nDrawd=5;	//drawcolor random range
    
	/**
	 * Last touch point in scribble mode; each ACTION_MOVE starts its segment here and then moves
	 * it to the current point.
	 */
	public int nprvx=-1,nprvy=-1;
	/**
	 * Each drawing touch adds exactly one element to lines, colors and stroke. Index i of all
	 * three therefore describes the same segment, and erasing clears all three together.
	 */
	public Vector<Rect> lines = new Vector<Rect>();
	public Vector<Integer> colors = new Vector<Integer>();
	public Vector<Integer> stroke = new Vector<Integer>();
	public boolean bScribble=false;
	/**
	 * dpfile is set by the picker result and cleared by erase; dpfile2 survives erase so the
	 * picker can reopen in the last picked folder.
	 */
	public String dpfile=null,dpfile2=null;		//dpfile forwhat background,dpfile[2] for background FileList
	public boolean bfile=true;	//using file as background
	/**
	 * Set on ACTION_DOWN when a scribble touch starts over the seek bars or the bottom corner
	 * buttons, so the moves that follow draw nothing.
	 */
	private boolean bseekBar=false;
	public boolean beyemark=true;
	public boolean bshowobj=false;

	/**
	 * nObjcur is one less than the object spinner position, so -1 stands for the spinner's first
	 * entry; entering scribble mode sets it to -1.
	 */
	public int nObjcur=0;  // selected Objects 
	public int nFilcur=1;  // filter value

	/**
	 * These defaults match the fallbacks readparam uses when nothing has been saved yet.
	 */
	public int nStbase =200;   //initial stbase 
	public int nDepth=5;      //initial depth
	public int nPara =0;     //parallel or cross
	public int nDrawDepth =128;      //initial depth for drawn image
	public int nDrawStroke =8;      //initial stroke width for drawn image

	private CheckBox checkBox;
    private GestureDetector gestureScanner;

    /**
     * Drawables for the built-in objects; nObjcur indexes this array and its length of 28 bounds
     * the random object pick in onTouchEvent.
     */
    public int[] nObj ={
			R.drawable.donatu,			//0
			R.drawable.gunya,			//1
			R.drawable.hat,				//2
			R.drawable.kai,				//3
			R.drawable.box,				//4
			R.drawable.spiral,			//5
			R.drawable.gaikotu,			//6
			R.drawable.bee,				//7
			R.drawable.eagle,			//8
			R.drawable.sika,			//9
			R.drawable.vanpai,			//10
			R.drawable.keeper,			//11
			R.drawable.zou,				//12
			R.drawable.car,				//13
			R.drawable.goju,			//14
			R.drawable.boing,			//15
			R.drawable.dosei,			//16
			R.drawable.fish,			//17
			R.drawable.grape,			//18
			R.drawable.hagoita,			//19
			R.drawable.kangroo,			//20
			R.drawable.koma,			//21
			R.drawable.mashroom,		//22
			R.drawable.mickey,			//23
			R.drawable.rex,				//24
			R.drawable.rose,			//25
			R.drawable.snowman,			//26
			R.drawable.tranpet,			//27
		};

	//*******************************************************
	// called
	//*******************************************************

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		ErrorReporter.setup(this);

		setTheme(R.style.MainTheme);

// check permit to access external storage (File,Media,External...)
		ActivityCompat.requestPermissions(
				this, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);

// force directory setting for API >= 30
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
			// On API 30+ the base is the public Pictures directory; changestoragedo and the legacy
			// DATA path in insertImage both build on strgdir.
			strgdir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath();
		} else {
			strgdir = Environment.getExternalStorageDirectory().getPath();
		}

		// requestPermissions returns at once and the user's answer arrives later. The path and a
		// false storagesw are stored in default SharedPreferences, and then the folder tree is
		// created; saves recheck checkSD and rebuild missing folders.
		Setstoragepath(strgdir);
		setstoragesw(false);
		changestoragedo();

		// requestWindowFeature must be called before setContentView, which is why it comes ahead
		// of building the layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
	 	gestureScanner = new GestureDetector(this);
		
		// Inflated here but attached only after the image frame, so it draws on top of the
		// picture.
		View layout0 = getLayoutInflater().inflate(R.layout.main, null);
		
		layout0.setFitsSystemWindows(true);
		setStatusBarColor(getWindow(), Color.TRANSPARENT);
		
		FrameLayout layout = new FrameLayout(this);
		layout.setFitsSystemWindows(true);

		//for fullscreen image (not shrink)
		viewrds = new ImageView(this);
		layout.addView(viewrds, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// setContentView installs the image frame first, and addContentView stacks the settings
		// layout above it; touches that no widget consumes reach onTouchEvent.
		setContentView(layout);
		addContentView(layout0,new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// Must come before the widget setup below, which uses nObjcur, nFilcur, nStbase, nDepth,
		// nPara and beyemark for initial positions.
		readparam();	//load params

//for changing objects
		mObjectMode = findViewById(R.id.object_select);
		ArrayAdapter<CharSequence> objlist 
		 = ArrayAdapter.createFromResource(this,
		 		R.array.objectModes,
		 		android.R.layout.simple_spinner_item);
		objlist.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mObjectMode.setAdapter(objlist);
		// Spinner position is nObjcur + 1: saved object 0 selects position 1, and the listener
		// maps position 0 back to -1.
		mObjectMode.setSelection(nObjcur+1);
		mObjectMode.setOnItemSelectedListener(new OnItemSelectedListener(){

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// Only the field changes here; the picture is rebuilt when ok_button, a corner tap or
			// onResume calls ChangeImage.
			nObjcur = position-1;
			setDefaultKeyMode(Activity.DEFAULT_KEYS_DISABLE);
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			setDefaultKeyMode(Activity.DEFAULT_KEYS_DISABLE);
		}
		});

//for changing filter mode
		mFilterMode = findViewById(R.id.filter_select);
		ArrayAdapter<CharSequence> filterlist 
		 = ArrayAdapter.createFromResource(this,
		 		R.array.filterModes,
		 		android.R.layout.simple_spinner_item);
		filterlist.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mFilterMode.setAdapter(filterlist);
		// Filter spinner positions map one-to-one to nFilcur, unlike the object spinner's offset
		// of one.
		mFilterMode.setSelection(nFilcur);
		mFilterMode.setOnItemSelectedListener(new OnItemSelectedListener(){
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			nFilcur = position;
			setDefaultKeyMode(Activity.DEFAULT_KEYS_DISABLE);
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			setDefaultKeyMode(Activity.DEFAULT_KEYS_DISABLE);
		}
		});

//for stbase
		mTextSB = findViewById(R.id.stbase_value);
		mTextSB.setText(""+nStbase);
		seekBarSB = findViewById(R.id.stbase_seekbar);
		// The seek bar starts at 0 while stbase starts at 50, so progress is offset by 50: stbase
		// 200 sets progress 150, and progress 0 gives stbase 50.
		seekBarSB.setProgress(nStbase-50);
		seekBarSB.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onProgressChanged(SeekBar v, int progress, boolean fromUser) {
				nStbase = progress+50;
				mTextSB.setText(""+nStbase);

		}});

//for version no display
		mTextVer = findViewById(R.id.version_no);
		mTextVer.setText(getString(R.string.version));

//for depth
		mTextDP = findViewById(R.id.depth_value);
		mTextDP.setText(""+nDepth);
		seekBarDP = findViewById(R.id.depth_seekbar);
		seekBarDP.setProgress(nDepth);
		seekBarDP.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onProgressChanged(SeekBar v, int progress, boolean fromUser) {
				nDepth = progress;
				mTextDP.setText(""+nDepth);

		}});

//for draw-depth
		mTextDrawDP = findViewById(R.id.draw_depth_value);
		mTextDrawDP.setText(""+nDrawDepth);
		seekBarDrawDP = findViewById(R.id.draw_depth_seekbar);
		// The drawing depth becomes the gray level of each new segment's color, so 128 gives
		// argb(255,128,128,128).
		seekBarDrawDP.setProgress(nDrawDepth);
		seekBarDrawDP.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onProgressChanged(SeekBar v, int progress, boolean fromUser) {
				nDrawDepth = progress;
				mTextDrawDP.setText(""+nDrawDepth);

		}});

//for parallel or cross
		mRadioGroup = findViewById(R.id.paramenu);
		// nPara 1 selects the cross button and any other value selects parallel; the listener only
		// ever writes back 0 or 1.
		if(nPara==1) {
			mRadioGroup.check(R.id.cross);
		} else {
			mRadioGroup.check(R.id.parallel);
		}
		mRadioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(checkedId==R.id.cross) {
					nPara = 1;
				} else {
					nPara = 0;
				}
			}
		});


//for drawn stroke
		mTextDrawST = findViewById(R.id.draw_stroke_value);
		mTextDrawST.setText(""+nDrawStroke);
		seekBarDrawST = findViewById(R.id.draw_stroke_seekbar);
		seekBarDrawST.setProgress(nDrawStroke);
		seekBarDrawST.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onProgressChanged(SeekBar v, int progress, boolean fromUser) {
				nDrawStroke = progress;
				mTextDrawST.setText(""+nDrawStroke);

		}});


//for eyemark
		checkBox = findViewById(R.id.eyemark_check);
		checkBox.setChecked(beyemark);
		checkBox.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				CheckBox check = (CheckBox)v;
				// The flag only persists once saveparam runs, through ok_button or a corner tap.
				beyemark = check.isChecked();
			}
		});


//for dialog button
		okBtn = findViewById(R.id.ok_button);
		// All seven buttons share the activity's onClick, which switches on the view id.
		okBtn.setOnClickListener(this);
		drawBtn = findViewById(R.id.draw_button);
		drawBtn.setOnClickListener(this);
		saveBtn = findViewById(R.id.save_button);
		saveBtn.setOnClickListener(this);
		mainmenuBtn = findViewById(R.id.menu_button);
		mainmenuBtn.setOnClickListener(this);


		eraseBtn = findViewById(R.id.erase_btn_id);
		eraseBtn.setOnClickListener(this);
		endBtn = findViewById(R.id.draw_end_btn_id);
		endBtn.setOnClickListener(this);
		menuBtn = findViewById(R.id.draw_menu_btn_id);
		menuBtn.setOnClickListener(this);
		// readparam has just cleared bScribble, so the drawing-only controls start hidden.
		showbutton(bScribble);

		// Popup starts hidden with bMenu false, so the first tap outside the corners opens it.
		initPopup();
	}

	//if api>=35, adjust to edge-to-edge
	public static void setStatusBarColor(Window window, int color) {
		// On API 35+ the decor view gets a listener that paints the given color and pads its top
		// by the status bar height each time insets are applied. On older versions the call
		// changes nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
			window.getDecorView().setOnApplyWindowInsetsListener((v, insets) -> {
				Insets statusBarInsets = insets.getInsets(WindowInsets.Type.statusBars());
				v.setBackgroundColor(color);
				// Apply the insets paddings to the view.
				v.setPadding(0, statusBarInsets.top, 0, 0);
				// Insets are returned unchanged so child views still receive them.
				return insets;
			});
		}
	}


	@Override
	protected void onStop() {
		super.onStop();
	}
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	@Override
	protected void onStart() {
		super.onStart();
		ErrorReporter.bugreport(this);
	}
	@Override
	protected void onResume() {
		super.onResume();
        // Android delivers onActivityResult before onResume, so this call runs after a background
        // picked in the file list has been stored in dpfile.
        viewrds.ChangeImage();
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Initial items only; onPrepareOptionsMenu clears and rebuilds the menu each time it is
		// shown.
		menu.add(0, MENU_06, 0, getString(R.string.drawbtn)); //menu_button
		menu.add(0, MENU_05, 0, getString(R.string.savebtn)); //menu_button
		menu.add(0, MENU_01, 0, getString(R.string.webhelp2)); //menu_button
		menu.add(0, MENU_03, 0, getString(R.string.about2));    //menu_button
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) { 
		invalidateOptionsMenu();
	    // Rebuilt on each opening so the items match the mode: scribble mode offers build, import,
	    // save, settings and help; otherwise it offers draw, save, help and about.
	    menu.clear();
	    if(bScribble) {
			menu.add(0, MENU_07, 0, getString(R.string.makerds)); //menu_button
			menu.add(0, MENU_04, 0, getString(R.string.fileimport)); //menu_button
			menu.add(0, MENU_05, 0, getString(R.string.filesave)); //menu_button
			menu.add(0, MENU_08, 0, getString(R.string.settings)); //menu_button
			menu.add(0, MENU_01, 0, getString(R.string.webhelp2)); //menu_button
	    } else {
			menu.add(0, MENU_06, 0, getString(R.string.drawbtn)); //menu_button
			menu.add(0, MENU_05, 0, getString(R.string.savebtn)); //menu_button
			menu.add(0, MENU_01, 0, getString(R.string.webhelp2)); //menu_button
			menu.add(0, MENU_03, 0, getString(R.string.about2));    //menu_button
	    }
	        return super.onPrepareOptionsMenu(menu);
	}

// open settings via app information
	public void openSettings() {
		// A "package:" URI with this app's package name opens its details page in system settings,
		// where storage access can be granted.
		String sd = "package:" + getPackageName();
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse(sd));
		startActivity(intent);
	}
// storage permit setting alartdialog
	public void set_storage_permission(){
		AlertDialog.Builder builder = new AlertDialog.Builder(steroidrds.this);
		builder.setMessage(R.string.setpermis)
				.setPositiveButton(R.string.setdialog, (dialog, id) -> {
					openSettings();
				})
				.setNegativeButton(R.string.donotset, null);
		builder.create().show();
	};
//check storage permit status (true if no storage permission is granted)
	public boolean check_storage_permission(){
		// Each granted permission adds a different decimal digit (1, 10, 100), so the logged value
		// shows which ones are granted; only READ_EXTERNAL_STORAGE gives 10. The method returns
		// true only when the sum is 0, so any single grant gives false.
		int nPerm = 0;
		int permissionCheck0 = ContextCompat.checkSelfPermission(
			this, Manifest.permission.READ_MEDIA_IMAGES);
		if (permissionCheck0 == PackageManager.PERMISSION_GRANTED) nPerm++;
		int permissionCheck1 = ContextCompat.checkSelfPermission(
			this, Manifest.permission.READ_EXTERNAL_STORAGE);
		if (permissionCheck1 == PackageManager.PERMISSION_GRANTED) nPerm += 10;
		int permissionCheck2 = ContextCompat.checkSelfPermission(
			this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck2 == PackageManager.PERMISSION_GRANTED) nPerm += 100;
		Log.d("debug", "nPerm = " + nPerm);
		if (nPerm == 0) {
			return true;
		} else {
			return false;
		}
	}

		//******************************************************
	//  menu selection
	//******************************************************
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Uri uri;
		switch (item.getItemId()) {
		case MENU_01:
			uri = Uri.parse(getString(R.string.webpage2));
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
			break;
		case MENU_02:
			uri = Uri.parse(getString(R.string.prover));
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
			break;
		case MENU_03:
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getApplicationContext(),
							getString(R.string.version),
							Toast.LENGTH_LONG).show();
				}});
			break;
		case MENU_04:
			// Without any storage permission a dialog is shown instead. Otherwise FileList opens
			// with type 2, starting in the folder of the last pick when there is one.
			if (check_storage_permission()) {
				set_storage_permission();
			} else {
				Intent intent = new Intent(this, FileList.class);
				intent.putExtra("filelist.type", 2);
				if (dpfile2 != null) intent.putExtra("file.path", Getpath(dpfile2));
				startActivityForResult(intent, REQUEST_PICK_BACKGROUND);
			}
			break;
		case MENU_05:
			if (check_storage_permission()) {
				set_storage_permission();
				break;
			}
			// checkSD is true when the base folder is missing, so the folder tree is rebuilt
			// before the save.
			if(checkSD()) changestoragedo();
			Bitmap bmp;

			// Scribble mode saves the drawing and other modes save the stereogram; a null bitmap
			// ends the save with no toast.
			if (bScribble) bmp = viewrds.MakeDrawImage();
			else bmp = viewrds.MakeRDSImage();

			if (bmp == null) break;
			String dname = (bScribble) ? ST_FILE_DRW : ST_FILE_RDS;
			Uri saved = addImageAsCamera(getContentResolver(),bmp, 95, dname);
			// The bitmap is recycled once insertImage has written it; the posted toast uses only
			// saved, strgdir, dname and savename.
			bmp.recycle();
// show the saved path, or that saving failed, on the main thread
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getApplicationContext(), (saved == null) ? getString(R.string.imagenotsaved) :
							getString(R.string.imagesaved) + strgdir + dname + "/" + savename,
							Toast.LENGTH_LONG).show();
				}
			});

			break;
		case MENU_06:
			bScribble = true;
			showbutton(bScribble);
			// -1 matches spinner position 0 through nObjcur + 1, the same step draw_button takes
			// in onClick.
			nObjcur= -1;
			mObjectMode.setSelection(nObjcur+1);
			viewrds.ChangeImage();
			break;
		case MENU_07:
			bScribble = false;
			showbutton(bScribble);
			viewrds.ChangeImage();
			break;
		case MENU_08:
			Intent intent = new Intent(this, MenuList.class);
			startActivityForResult(intent, REQUEST_SETTINGS);
			break;

		default:
			// Unknown ids go to the Activity's own handler; every id handled here returns true.
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	private void changestoragedo() {
		// The two subfolders are created only if the base folder exists after mkdirs; mkdirs
		// failures are not reported.
		File ded = new File(strgdir+ ST_DIR);
		if(!ded.exists()) ded.mkdirs();
		if(ded.exists()){
			ded = new File(strgdir+ ST_FILE_DRW);
			if(!ded.exists()) ded.mkdirs();
			ded = new File(strgdir+ ST_FILE_RDS);
			if(!ded.exists()) ded.mkdirs();
		}
	}
	
	/**
	 * True means the base folder is missing, which is the case where callers run changestoragedo.
	 */
	private boolean checkSD() {
		File ded = new File(strgdir+ ST_DIR);
		return !ded.exists();
	}
	
	private void showbutton(boolean bdraw) {
		// GONE also frees the layout space, so the settings layout reflows when scribble mode
		// ends.
		int nvisible = (bdraw)? View.VISIBLE : View.GONE;
		eraseBtn.setVisibility(nvisible);
		endBtn.setVisibility(nvisible);
		menuBtn.setVisibility(nvisible);
		seekBarDrawDP.setVisibility(nvisible);
		seekBarDrawST.setVisibility(nvisible);
		mTextDrawDP.setVisibility(nvisible);
		mTextDrawST.setVisibility(nvisible);
	}
	
	private void initPopup() {
		popup = findViewById(R.id.popup_window);
		popup.setVisibility(View.GONE);
		bMenu = false;

//animetion
		animShow = AnimationUtils.loadAnimation(this,R.anim.popup_show);
		animHide = AnimationUtils.loadAnimation(this,R.anim.popup_hide);
		
	}

// storage path
	public String getstoragepath() {
		// Reads the "storagepath" key that onCreate writes; it gives an empty string when the key
		// was never set.
		SharedPreferences prefs =
		PreferenceManager.getDefaultSharedPreferences(this);
		return prefs.getString("storagepath", "");
	}
	public void Setstoragepath(String storagepath) {
		Editor editor =
		PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putString("storagepath", storagepath);
		editor.commit();
	}
// storage path mode
	public Boolean getstoragesw() {
		SharedPreferences prefs =
		PreferenceManager.getDefaultSharedPreferences(this);
		return prefs.getBoolean("storagesw", false);
	}
	public void setstoragesw(boolean storagesw) {
		Editor editor =
		PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putBoolean("storagesw", storagesw);
		editor.commit();
	}

//SetShared for params
	public void saveparam() {
		// Only these six values persist; the drawing depth, stroke width, drawn segments and
		// background file are not stored.
		Editor editor =
		PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putInt("nObjcur", nObjcur);
		editor.putInt("nFilcur", nFilcur);
		editor.putInt("nStbase", nStbase);
		editor.putInt("nDepth", nDepth);
		editor.putInt("nPara", nPara);
		editor.putBoolean("beyemark", beyemark);
		editor.commit();
	}
	public void readparam() {
		SharedPreferences prefs =
		PreferenceManager.getDefaultSharedPreferences(this);
		nObjcur = prefs.getInt("nObjcur", 0);
		nFilcur = prefs.getInt("nFilcur", 1);
		nStbase = prefs.getInt("nStbase", 200);
		nDepth = prefs.getInt("nDepth", 5);
		nPara = prefs.getInt("nPara", 0);
		beyemark = prefs.getBoolean("beyemark", true);
		// The app always starts outside scribble mode, whatever the state was when it last ran.
		bScribble =false;
//set minimum number 0
		if(nObjcur<0) nObjcur=0;
	}

	/**
	 * Returns the text before the last '/', without the slash. For "/a/b/c.png" (length 10) the
	 * last slash is at index 4, so len becomes 5 and then 4, giving "/a/b". Null input and strings
	 * shorter than 3 characters give null.
	 */
	private String Getpath(String str){
		if(str==null) return null;
		if(str.length()<3) return null;
		int length=str.length();
		int len=0;
		for(int i=0;i<length;i++){
			if(str.charAt(length-1-i)=='/') {
				len = length-i;
				// Setting i to length stops the loop at the first slash found from the end.
				i=length;
			}
		}
		len--;
		return str.substring(0, len);
	}

	//******************************************************
	// Button action
	//******************************************************
	@Override
	public void onClick(View v) {
		// Cases that end in break fall through to the popup hide at the bottom; cases that return
		// leave the popup as it is.
		switch(v.getId()){
		case R.id.ok_button:
			viewrds.ChangeImage();
			saveparam();
			break;
		case R.id.draw_button:
			bScribble = true;
			showbutton(bScribble);
			nObjcur= -1;
			mObjectMode.setSelection(nObjcur+1);
			viewrds.ChangeImage();
			break;
		case R.id.save_button:
			if (check_storage_permission()) {
				set_storage_permission();
			} else {
				if (checkSD()) changestoragedo();
				Bitmap bmp;
				if (bScribble) bmp = viewrds.MakeDrawImage();
				else bmp = viewrds.MakeRDSImage();

				if (bmp == null) break;
				String dname = (bScribble) ? ST_FILE_DRW : ST_FILE_RDS;
				Uri saved = addImageAsCamera(getContentResolver(), bmp, 95, dname);
				bmp.recycle();
// show the saved path, or that saving failed, on the main thread
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), (saved == null) ? getString(R.string.imagenotsaved) :
								getString(R.string.imagesaved) + strgdir + dname + "/" + savename,
								Toast.LENGTH_LONG).show();
					}
				});
			}
			break;
		case R.id.menu_button:
			openOptionsMenu();
			// After the options menu is opened, an open popup is closed; if it was already closed,
			// the return skips the hide below.
			if(bMenu) {
				popup.startAnimation(animHide);
				popup.setVisibility(View.GONE);
				bMenu = false;
			} else return;
			break;
		case R.id.erase_btn_id:
			// Clearing all three vectors together keeps them index-aligned; the background file is
			// dropped and bfile is set back to true.
			lines.removeAllElements();
			colors.removeAllElements();
			stroke.removeAllElements();
			dpfile=null;
			bfile=true;
			viewrds.ChangeImage();
			return;
		case R.id.draw_end_btn_id:
			bScribble = false;
			showbutton(bScribble);
			// Ends scribble mode and hides the drawing controls before the view's DrawScRDS runs.
			viewrds.DrawScRDS();
			return;
		case R.id.draw_menu_btn_id:
			openOptionsMenu();
			return;
		}
		popup.startAnimation(animHide);
		popup.setVisibility(View.GONE);
		bMenu = false;
	}


//************************************************************
// on screens larger than "large", report "large" while opening the menu
//************************************************************
	@Override
	public void openOptionsMenu(){
		// On screens bigger than "large", the size bits are set to LARGE only while
		// super.openOptionsMenu() runs, and then the old value is put back. Any size above LARGE
		// is non-zero, so the check against 0 restores exactly when a value was saved.
		int savedScreenLayout = 0;
		Configuration config = getResources().getConfiguration();
		if( (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE){
			savedScreenLayout = config.screenLayout;
			config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
        }		
		super.openOptionsMenu();
		
		if(savedScreenLayout != 0){
			config.screenLayout = savedScreenLayout;
		}
	}

	//**************************************************
	//		result of the background file selection
	//*************************************************
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
			
		// Only picker results that carry an intent are handled; settings results and picks that
		// return no intent are ignored.
		if (requestCode == REQUEST_PICK_BACKGROUND && intent != null) {
			String array[] = intent.getStringArrayExtra("file.name.array");
			String path = intent.getStringExtra("file.path");
			// An empty or missing path keeps the current background and only shows a toast.
			if(path ==null || path.length() == 0) {
				Toast.makeText(this, getString(R.string.noimageselect),Toast.LENGTH_SHORT).show();
				return;
			}

			// Only the first chosen name is used. Picking a background clears the drawn segments,
			// and dpfile2 keeps the file so the picker can reopen in its folder.
			if(array !=null && array.length > 0){
				dpfile = path +"/" +array[0];
				dpfile2 = dpfile;
				lines.removeAllElements();
				colors.removeAllElements();
				stroke.removeAllElements();
				bfile = true;
			}
		}   
	}
    /**
     * savename is set before the insert; callers show it only when the uri is not null. Names have
     * one-second resolution, so two saves in the same second get the same name.
     */
    public static Uri addImageAsCamera(ContentResolver cr, Bitmap source, int quality, String folder) {
        long dateTaken = System.currentTimeMillis();
        // The name comes from the current time with the pattern yyyyMMdd_kkmmss plus ".jpg"; kk is
        // the hour from 1 to 24 in Android's DateFormat.
        String filename = createName(dateTaken) + ".jpg";
        savename = filename;
        // Null description; insertImage returns null on any failure, and that null is passed on to
        // the caller.
        String url = insertImage(cr, source, filename, null, quality, folder);
        if (url != null) {
            return Uri.parse(url);
    }
        return null;
}

/* create filename */
    private static String createName(long dateTaken) {
        return DateFormat.format("yyyyMMdd_kkmmss", dateTaken).toString();
    }

/**
 * inserts the image into MediaStore under the given folder (Pictures + folder on API 30+)
 * and returns its content uri string, or null on failure
 */
	public final static String insertImage(ContentResolver cr, Bitmap source, String title,
			String description, int quality, String folder) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, title);
		// On API 30+ the image goes under Pictures plus the folder, such as
		// Pictures/3DSteroidRDS/rds_image, and IS_PENDING hides it until it is cleared below.
		// Older versions write an absolute DATA path under strgdir instead.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + folder);
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, title);
			values.put(MediaStore.MediaColumns.IS_PENDING,true);
		} else {
			values.put(MediaStore.MediaColumns.DATA,strgdir + folder + "/" + title);
			values.put(MediaStore.Images.Media.DESCRIPTION, description);
		}
		values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
		Uri url = null;
		String stringUrl = null; /* value to be returned */

		try {
			// Any exception from the insert, stream or compress steps is caught below.
			url = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			if (source != null) {
				OutputStream imageOut = cr.openOutputStream(url);
				try {
					// A false result from compress becomes an exception, so the catch removes the
					// partly written row.
					if (!source.compress(Bitmap.CompressFormat.JPEG, quality, imageOut)) throw new IOException("JPEG not written");
				} finally {
					// The finally closes the stream even when compress fails.
					imageOut.close();
				}
			} else {
				// A null source still creates a row, which is removed at once, so null is
				// returned.
				cr.delete(url, null, null);
				url = null;
			}
		} catch (Exception e) {
			// On failure the inserted row is deleted, so no empty entry stays in MediaStore.
			if (url != null) {
				cr.delete(url, null, null);
				url = null;
			}
		}
		if (url != null) {
			stringUrl = url.toString();
//clear pending so that the saved image becomes visible
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				ContentValues values2 = new ContentValues();
				values2.put(MediaStore.MediaColumns.IS_PENDING, false);
				cr.update(url, values2, null, null);
			}
		}
		return stringUrl;
	}

	//*******************************************************
	// Touch event
	//*******************************************************
	@Override
	public boolean onTouchEvent(MotionEvent me) {
		Log.d("DEBUG", "onTouchEvent ");
		float x = me.getX();
		float y = me.getY();
		int action = me.getAction();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// Canvas size and scale come from the view. The tap zones below are 150 px times
			// jratio, so a ratio of 2 makes 300 px corner squares.
			int jheight = viewrds.getCanvasheight();	//get canvas height
			int jwidth = viewrds.getCanvaswidth();	//get canvas width
			int jratio = viewrds.getCanvasrasio();  //scale
			// With the popup open, a touch in the top band or in either side band closes it and
			// does nothing else. With ratio 2 and width 1080 that is y < 200, x < 300 or x > 780.
			if(bMenu && (y<100*jratio || x<150*jratio || x>jwidth-150*jratio)){
				popup.startAnimation(animHide);
				popup.setVisibility(View.GONE);
				bMenu = false;
				return gestureScanner.onTouchEvent(me);
			}
			if(bScribble && !bMenu) {
				bseekBar=false;		//not in seekbar range?
				// Both limits are 1.5 times a control height; a 40 px seek bar gives gridy 60.
				// Touches above gridy, or in a gridx-sized square at the bottom left or bottom
				// right, are not drawn and set bseekBar.
				int gridy = seekBarDrawST.getHeight()*3/2;
				int gridx = eraseBtn.getHeight()*3/2;
				if(y>=gridy){	//check seekbar range
					if(y<=jheight-gridx || x>=gridx){
						if(y<=jheight-gridx || x<=jwidth-gridx){
							// A new stroke starts with a Rect whose right and bottom are -1, which
							// marks a start point that has no segment yet.
							colors.addElement(Color.argb(255, nDrawDepth, nDrawDepth, nDrawDepth));
							stroke.addElement(nDrawStroke);
							
							Rect line = new Rect();
							line.left= nprvx = (int)x;
							line.top= nprvy = (int)y;
							line.right = -1;
							line.bottom = -1;
							lines.addElement(line); 
							viewrds.invalidate();
						} else {
							bseekBar = true;
						}
					} else {
						bseekBar = true;
					}
				} else {
					bseekBar = true;
				}
			} else {
				// Corner squares of 150*jratio: top-left toggles bshowobj, top-right picks a
				// random object and filter, bottom-left picks a random object, and bottom-right
				// picks a random filter. The rest of the left edge opens the menu, and any other
				// spot shows the popup.
				if(!bMenu){			//if menu is closed
					if(y<150*jratio && x<150*jratio) {	//action for left up button
						bshowobj = !bshowobj;
						viewrds.ChangeImage();
					} else if (y<150*jratio &&  x>jwidth-150*jratio) { //action for right up button
				 		int temp = nObjcur;
				 		// The draw repeats until it differs from the current object, so each tap
				 		// changes the selection.
				 		while(temp ==nObjcur){
				 			int range = nObj.length;
				 			temp = Math.abs(rand.nextInt())%range;
				 		}
				 		nObjcur = temp;
				 		mObjectMode.setSelection(nObjcur+1);
				 		temp = nFilcur;
				 		while(temp ==nFilcur){
				 			// Filters are drawn from 0 to 25 and repeated until they differ from
				 			// the current one.
				 			int range = 26;
				 			temp = Math.abs(rand.nextInt())%range;
				 		}
				 		nFilcur = temp;				 
				 		mFilterMode.setSelection(nFilcur);
						viewrds.ChangeImage();
						// Random picks are saved at once, unlike spinner changes, which wait for
						// ok_button.
						saveparam();
					} else if( y> jheight - 150*jratio &&  
						( x<150*jratio || x > jwidth - 150*jratio)){ //action for lower corner button
						if(x<150*jratio){
					 		int temp = nObjcur;
					 		while(temp ==nObjcur){
					 			int range = nObj.length;
					 			temp = Math.abs(rand.nextInt())%range;
					 		}
					 		nObjcur = temp;				 		
					 		mObjectMode.setSelection(nObjcur+1);
						} else {
					 		int temp = nFilcur;
					 		while(temp ==nFilcur){
					 			int range = 26;
					 			temp = Math.abs(rand.nextInt())%range;
					 		}
					 		nFilcur = temp;				 
					 		mFilterMode.setSelection(nFilcur);
						}
						viewrds.ChangeImage();
						saveparam();						
					}else if(x<150*jratio ){	//call menu
						openOptionsMenu();
					}else {
						// The popup is shown with its animation, and bMenu makes the next touches
						// use the dismiss bands above.
						popup.setVisibility(View.VISIBLE);
						popup.startAnimation(animShow);
						bMenu = true;
					}
	
				}
			}
			break;

		case MotionEvent.ACTION_MOVE:
			// Each move adds a segment from the previous point to the current one and then
			// advances the previous point. Moves are ignored when the touch began outside the
			// drawing area or the popup is open.
			if(bScribble && !bMenu &&!bseekBar) {
				colors.addElement(Color.argb(255, nDrawDepth, nDrawDepth, nDrawDepth));
				stroke.addElement(nDrawStroke);

				Rect line = new Rect();
				line.left=nprvx;
				line.top=nprvy;
				nprvx = (int)x;
				nprvy = (int)y;
				line.right = nprvx;
				line.bottom = nprvy;
				lines.addElement(line); 
				viewrds.invalidate();
			}
			break;
		}
		// Every event also goes to the gesture detector, whose callbacks below all do nothing and
		// return false.
		return gestureScanner.onTouchEvent(me);
	}
	@Override
	public boolean onDoubleTap(MotionEvent e) {
		return false;
	}
	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}
	@Override
	public void onLongPress(MotionEvent e) {
	}
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}
	@Override
	public void onShowPress(MotionEvent e) {
		
	}
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return false;
	}
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}


//**************************************************
//		native I/F ,PROCESSING 
//*************************************************
	//native library	
	static {
	// Loaded once, when the class is initialized and before any instance exists; a missing library
	// throws UnsatisfiedLinkError at that point.
	System.loadLibrary("stereoroidjni");
	}
	/**
	 * The body comes from the stereoroidjni library loaded above, and the arguments pass as given
	 * to the native side.
	 */
	public native int makeRDS(int[] imgSrc, int[] imgBg,
			 int x, int y,int width, int height, int depth,int filter, int bgnumber, int eyemark);

  }

/*
 * Lets the user browse external storage and return a file or, when the launching intent's "dir"
 * extra is true, a directory. onCreate restores cur_dir and rebuilds upper_dirs, the stack of its
 * ancestors, then sets up the sort spinner, the list and the colors that the custom views read
 * while the layout is inflated. Each onResume registers media receivers and calls get_list, which
 * refills data from cur_dir and sorts it with sort_comp. Clicking a directory row pushes cur_dir
 * onto upper_dirs and the up button pops it. The result stays RESULT_CANCELED unless a choice
 * returns code 1 with a "file" extra or code 2 with a "dir" extra.
 */
package org.cynono.otode;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public final class SelFile extends Activity {
	private Resources resources;
	private SharedPreferences prefs;

	public final static class ListItem extends RelativeLayout {
		public ListItem(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		public boolean onTouchEvent(MotionEvent motionEvent) {
			// A disabled row reports every touch as handled without running RelativeLayout's own
			// touch handling.
			return isEnabled() ? super.onTouchEvent(motionEvent) : true;
		}
	}

	// ボタンと右上コンテキストボタン背景用の疑似セレクタ
	public final static class stateful_ImageButton extends ImageButton {
		private SelFile selfile;

		public stateful_ImageButton(Context context, AttributeSet attrs) {
			super(context, attrs);
			// The context must be a SelFile, or this cast throws. btn_colors is read at once in
			// set_color, so onCreate must assign it before setContentView inflates this view.
			selfile = (SelFile)context;
			set_color();
		}

		@Override
		protected void drawableStateChanged() {
			super.drawableStateChanged();
			set_color();
		}

		private void set_color() {
			// Multiplies the image by the button text color for the current drawable state,
			// falling back to btn_color for states the list does not cover.
			setColorFilter(selfile.btn_colors.getColorForState(getDrawableState(), selfile.btn_color), PorterDuff.Mode.MULTIPLY);
		}
	}
	private ColorStateList btn_colors;
	private int btn_color;

	// 大きい文字の色に合わせる疑似セレクタ
	public final static class stateful_ImageView extends ImageView {
		private SelFile selfile;

		public stateful_ImageView(Context context, AttributeSet attrs) {
			super(context, attrs);
			// Same contract as stateful_ImageButton: text_colors_large must be assigned before
			// inflation.
			selfile = (SelFile)context;
			set_color();
		}

		@Override
		protected void drawableStateChanged() {
			super.drawableStateChanged();
			set_color();
		}

		private void set_color() {
			setColorFilter(selfile.text_colors_large.getColorForState(getDrawableState(), selfile.text_color_large), PorterDuff.Mode.MULTIPLY);
		}
	}
	private ColorStateList text_colors_large;
	private int text_color_large;

	/**
	 * One directory entry. size is -1 for a directory, which both the adapter and the click
	 * handler use as the directory marker. readable is always true for plain files.
	 */
	private class list_item {
		private String name;
		private long size;
		private long time;
		private boolean readable;

		public list_item(String name, long size, long time, boolean readable) {
			this.name = name;
			this.size = size;
			this.time = time;
			this.readable = readable;
		}
	}

	/**
	 * Orders by name with sort_coll, so the order follows the current locale's collation rather
	 * than raw char codes.
	 */
	private class file_a_Comparator implements Comparator<list_item> {
		public int compare(list_item list_item1, list_item list_item2) {
			return sort_coll.compare(list_item1.name, list_item2.name);
		}
	}
	private class file_d_Comparator implements Comparator<list_item> {
		public int compare(list_item list_item1, list_item list_item2) {
			return -sort_coll.compare(list_item1.name, list_item2.name);
		}
	}
	private class size_a_Comparator implements Comparator<list_item> {
		/**
		 * Ties on size fall back to ascending name order through sort_comps[0]. Directories all
		 * have size -1, so in this order they come first, sorted by name.
		 */
		public int compare(list_item list_item1, list_item list_item2) {
			return list_item1.size < list_item2.size ? -1 :
				list_item1.size > list_item2.size ? 1 : ((Comparator<list_item>)sort_comps[0]).compare(list_item1, list_item2);
		}
	}
	private class size_d_Comparator implements Comparator<list_item> {
		public int compare(list_item list_item1, list_item list_item2) {
			// Ties fall back to descending name order (sort_comps[1]), so directories come last,
			// sorted by reverse name.
			return list_item1.size > list_item2.size ? -1 :
				list_item1.size < list_item2.size ? 1 : ((Comparator<list_item>)sort_comps[1]).compare(list_item1, list_item2);
		}
	}
	private class time_a_Comparator implements Comparator<list_item> {
		public int compare(list_item list_item1, list_item list_item2) {
			return list_item1.time < list_item2.time ? -1 :
				list_item1.time > list_item2.time ? 1 : ((Comparator<list_item>)sort_comps[0]).compare(list_item1, list_item2);
		}
	}
	private class time_d_Comparator implements Comparator<list_item> {
		public int compare(list_item list_item1, list_item list_item2) {
			return list_item1.time > list_item2.time ? -1 :
				list_item1.time < list_item2.time ? 1 : ((Comparator<list_item>)sort_comps[1]).compare(list_item1, list_item2);
		}
	}
	private String[] sort_strs;
	/**
	 * True when a spinner holding sort_adapter measures taller than an empty spinner.
	 * sort_ArrayAdapter then hides the item's title view.
	 */
	private boolean sort_adj;
	private ArrayAdapter<String> sort_adapter;
	private float button_size;
	private int i_sort;
	/**
	 * Indexed by i_sort, so its six entries match the 0 to 5 range checked in onCreate and the
	 * spinner positions.
	 */
	private Comparator<?>[] sort_comps;
	private Comparator<list_item> sort_comp;
	private Collator sort_coll;

	private int size_width;
	private LinearLayout cont;
	private TextView path;
	private ImageButton up;
	private LinearLayout upper_base;
	private ListView upper;
	private Button sel_dir;
	private ImageView arrow;
	private FrameLayout list_base;
	private ListView list;
	private TextView empty;

	private boolean dir_mode;
	private File ext_dir;
	private String ext_state;
	private File cur_dir;
	/**
	 * Ancestors of cur_dir, from ext_dir at index 0 up to cur_dir's parent at the end. It is empty
	 * when cur_dir is ext_dir.
	 */
	private ArrayList<File> upper_dirs;
	private List<list_item> data;
	private list_Adapter list_adapter;
	private upper_Adapter upper_adapter;
	private int text_color_norm;
	private ColorStateList text_colors_norm;

	private mount_BroadcastReceiver mount_receiver;
	private unmount_BroadcastReceiver unmount_receiver;

	/**
	 * Non-null only while the confirm dialog is showing. dialog_OnDismissListener clears it, so
	 * onPause dismisses only a live dialog.
	 */
	private AlertDialog sel_dir2_dialog = null;
	private File sel_dir2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Intent intent = getIntent();
		dir_mode = intent.getBooleanExtra("dir", false);
		prefs = getSharedPreferences("prefs", MODE_PRIVATE);

		ext_dir = Environment.getExternalStorageDirectory();
		// A fresh start takes "ini_dir" from the intent, or ext_dir if it is absent. A restart
		// uses the path saved by onSaveInstanceState.
		if (savedInstanceState == null) {
			if ((cur_dir = (File)intent.getSerializableExtra("ini_dir")) == null) cur_dir = ext_dir;
		} else {
			cur_dir = new File(savedInstanceState.getString("cur_dir"));
		}

		resources = getResources();
		// The default colors are read from throwaway widgets. They must be set before
		// setContentView, because the stateful views read them in their constructors.
		text_colors_norm = new TextView(this).getTextColors();
		text_color_norm = text_colors_norm.getDefaultColor();
		text_colors_large = new TextView(this, null, android.R.attr.textAppearanceLarge).getTextColors();
		text_color_large = text_colors_large.getDefaultColor();
		btn_colors = new Button(this).getTextColors();
		btn_color = btn_colors.getDefaultColor();

		setContentView(R.layout.sel_file);
		path = (TextView)findViewById(R.id.path);
		cont = (LinearLayout)findViewById(R.id.cont);
		up = (ImageButton)findViewById(R.id.up);
		up.setOnClickListener(new up_OnClickListener());
		up.setOnLongClickListener(new up_OnLongClickListener());
		upper_base = (LinearLayout)findViewById(R.id.upper_base);
		upper = (ListView)findViewById(R.id.upper);
		upper_dirs = new ArrayList<File>();
		// Walks parents up to ext_dir, inserting each at the front. For cur_dir = ext/A/B this
		// yields [ext, ext/A].
		File dir = cur_dir;
		while (!dir.equals(ext_dir)) {
			dir = dir.getParentFile();
			upper_dirs.add(0, dir);
		}
		upper_adapter = new upper_Adapter();
		upper.setOnItemClickListener(new upper_OnItemClickListener());
		sel_dir = (Button)findViewById(R.id.sel_dir);
		arrow = (ImageView)findViewById(R.id.arrow);

		final Spinner sort = (Spinner)findViewById(R.id.sort);
		sort_strs = resources.getStringArray(R.array.sort);
		sort_adapter = new sort_ArrayAdapter(this, R.layout.sort_item, android.R.id.text1, sort_strs);
		sort_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Measures an empty spinner, then the same spinner with sort_adapter, to see whether the
		// item layout makes it taller.
		final Spinner spinner = new Spinner(this);
		spinner.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		final int h = spinner.getMeasuredHeight();
		spinner.setAdapter(sort_adapter);
		spinner.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		sort_adj = spinner.getMeasuredHeight() > h;
		sort.setAdapter(sort_adapter);
		i_sort = prefs.getInt("sort", 0);
		// A stored index outside 0 to 5 resets to the name-ascending order.
		if (i_sort < 0 || i_sort > 5) i_sort = 0;
		sort.setSelection(i_sort);
		button_size = sel_dir.getTextSize();
		sort_comps = new Comparator<?>[] {
			new file_a_Comparator(), new file_d_Comparator(),
			new size_a_Comparator(), new size_d_Comparator(),
			new time_a_Comparator(), new time_d_Comparator()
		};
		sort_comp = (Comparator<list_item>)sort_comps[i_sort];
		// The comparators read sort_coll only when they compare, so assigning it after creating
		// them is fine.
		sort_coll = Collator.getInstance();

		final TextView upper_ttl = (TextView)findViewById(R.id.upper_ttl);
		final TypedValue typedValue = new TypedValue();
		if (getTheme().resolveAttribute(android.R.attr.colorForeground, typedValue, true)) {
			final int foreground = resources.getColor(typedValue.resourceId);
			// Keeps the foreground RGB and shifts the whole int right by 2, so the top byte
			// becomes the alpha divided by four. An opaque white 0xFFFFFFFF gives 0x3FFFFFFF, a
			// quarter-opacity tint.
			final int background = foreground >>> 2 & 0xff000000 | 0xffffff & foreground;
			cont.setBackgroundColor(background);
			upper_ttl.setBackgroundColor(background);
		}

		list_base = (FrameLayout)findViewById(R.id.list_base);
		list = (ListView)findViewById(R.id.list);
		data = new ArrayList<list_item>();
		list_adapter = new list_Adapter();
		list.setAdapter(list_adapter);
		empty = (TextView)findViewById(R.id.empty);
		list.setEmptyView(empty);
		list.setOnItemClickListener(new list_OnItemClickListener());

		// Measures the widest expected size text once. getView then gives every row's size column
		// this width, so the columns line up.
		final TextView size = (TextView)View.inflate(this, R.layout.sel_file_item, null).findViewById(R.id.size);
		size.setText("99999MB");
		size.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		size_width = size.getMeasuredWidth();

		sort.setOnItemSelectedListener(new sort_OnItemSelectedListener());

		if (dir_mode) {
			setTitle(R.string.sel_dir);
			sel_dir.setVisibility(View.VISIBLE);
			arrow.setVisibility(View.VISIBLE);
			arrow.setColorFilter(text_color_norm, PorterDuff.Mode.MULTIPLY);
			sel_dir.setOnClickListener(new sel_dir_OnClickListener());
			list.setOnItemLongClickListener(new list_OnItemLongClickListener());
		} else {
			setTitle(R.string.sel_file);
			sel_dir.setVisibility(View.INVISIBLE);
			arrow.setVisibility(View.INVISIBLE);
		}

		// Stays the result when the user leaves with Back.
		setResult(RESULT_CANCELED);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the path is saved. onCreate rebuilds upper_dirs from it.
		outState.putString("cur_dir", cur_dir.getPath());
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Registered on every resume and unregistered in onPause, so no broadcast arrives while
		// the activity is paused. get_list then rereads the directory in case it changed
		// meanwhile.
		mount_receiver = new mount_BroadcastReceiver();
		unmount_receiver = new unmount_BroadcastReceiver();
		// Media broadcasts carry the mount point as a file: URI, which only a filter with that
		// scheme matches.
		IntentFilter mount_filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		mount_filter.addDataScheme("file");
		IntentFilter unmount_filter = new IntentFilter(Intent.ACTION_MEDIA_UNMOUNTED);
		unmount_filter.addDataScheme("file");
		registerReceiver(mount_receiver, mount_filter);
		registerReceiver(unmount_receiver, unmount_filter);

		get_list();
	}

	@Override
	protected void onPause() {
		// Dismissing fires dialog_OnDismissListener, which clears the field.
		if (sel_dir2_dialog != null) sel_dir2_dialog.dismiss();

		unregisterReceiver(mount_receiver);
		unregisterReceiver(unmount_receiver);
		mount_receiver = null;
		unmount_receiver = null;

		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// Back first closes the ancestor list and only leaves the activity when the list is
		// hidden.
		if (upper_base.getVisibility() == View.VISIBLE) {
			hide_upper();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// 音量キーは無視する
		switch (event.getAction()) {
		// Only down and up events for the volume keys are swallowed. Every other key and action
		// goes to the default dispatch.
		case KeyEvent.ACTION_DOWN:
		case KeyEvent.ACTION_UP:
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				return true;
			default:
				return super.dispatchKeyEvent(event);
			}
		}
		return super.dispatchKeyEvent(event);
	}

	private void hide_upper() {
		// Detaching the adapter means the next long press rebinds it, so the list reflects the
		// current upper_dirs.
		upper.setAdapter(null);
		upper_base.setVisibility(View.GONE);
		cont.setVisibility(View.VISIBLE);
		list_base.setVisibility(View.VISIBLE);
	}

	private void get_list() {
		path.setText(cur_dir.getPath());
		empty.setText("");
		data.clear();

		// Recorded so the media receivers can tell which state the list was last built for.
		ext_state = Environment.getExternalStorageState();
		if (ext_state.equals(Environment.MEDIA_MOUNTED) ||
			ext_state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
			sel_dir.setEnabled(true);
			File[] files = null;
			boolean is_root = true;
			// Falls back to ext_dir when cur_dir is missing, is not a directory, is unreadable or
			// cannot be listed. upper_dirs is then cleared. If cur_dir already is ext_dir, files
			// stays null and the list shows as empty.
			if (cur_dir.exists() && cur_dir.isDirectory() && cur_dir.canRead()) {
				if ((files = cur_dir.listFiles()) != null) is_root = false;
			}
			if (is_root) {
				if (!cur_dir.equals(ext_dir)) {
					cur_dir = ext_dir;
					for (int i = upper_dirs.size() - 1; i >= 0; i--) upper_dirs.remove(i);
					files = cur_dir.listFiles();
				}
			}
			// The up button is disabled at ext_dir, where upper_dirs is empty.
			up.setEnabled(!cur_dir.equals(ext_dir));
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					final File file = files[i];
					// Directories store size -1 and their real readability. Files are always
					// marked readable.
					data.add(new list_item(file.getName(), file.isDirectory() ? -1L : file.length(),
						file.lastModified(), file.isDirectory() ? file.canRead() : true));
				}
			}
			Collections.sort(data, sort_comp);
			empty.setText(R.string.empty);
			list_adapter.notifyDataSetChanged();
			// A new listing always scrolls back to the top.
			list.setSelection(0);
		} else {
			// Unmounted storage leaves data cleared and shows the unmounted text in the empty
			// view.
			up.setEnabled(false);
			sel_dir.setEnabled(false);
			empty.setText(R.string.unmounted);
			list_adapter.notifyDataSetChanged();
		}
	}

	private class dialog_OnDismissListener implements DialogInterface.OnDismissListener {
		@Override
		public void onDismiss(DialogInterface dialog) {
			sel_dir2_dialog = null;
		}
	}

	/**
	 * Swallows the volume keys in the dialog too. Returning false passes every other key on.
	 */
	private static class dialog_OnKeyListener implements DialogInterface.OnKeyListener {
		public boolean onKey(DialogInterface dialog, int keyCode,
				KeyEvent event) {
			switch (event.getAction()) {
			case KeyEvent.ACTION_DOWN:
			case KeyEvent.ACTION_UP:
				switch (keyCode) {
				case KeyEvent.KEYCODE_VOLUME_UP:
				case KeyEvent.KEYCODE_VOLUME_DOWN:
					return true;
				}
			}
			return false;
		}
	}

	private class up_OnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// Moves to the nearest ancestor and pops it. This relies on up being enabled only away
			// from ext_dir, where upper_dirs holds at least one entry.
			cur_dir = upper_dirs.get(upper_dirs.size() - 1);
			upper_dirs.remove(upper_dirs.size() - 1);
			get_list();
		}
	}

	private class up_OnLongClickListener implements View.OnLongClickListener {
		@Override
		public boolean onLongClick(View view) {
			// Selects the last entry, cur_dir's parent, so the nearest ancestor is highlighted.
			upper.setAdapter(upper_adapter);
			upper.setSelection(upper_dirs.size() - 1);
			if (!upper.isInTouchMode()) upper.requestFocus();
			// 表示後にもう一度選択位置を設定する
			upper.postDelayed(new Runnable() {
				public void run() {
					upper.setSelection(upper_dirs.size() - 1);
				}
			}, 1L);
			cont.setVisibility(View.GONE);
			list_base.setVisibility(View.GONE);
			upper_base.setVisibility(View.VISIBLE);
			return true;
		}
	}

	private class upper_Adapter extends BaseAdapter {
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			return upper_dirs.get(position);
		}

		@Override
		public int getCount() {
			return upper_dirs.size();
		}

		@Override
		public int getViewTypeCount() {
			// Two view types keep the root row's layout (position 0) from being recycled into a
			// named row, or the reverse.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return position == 0 ? 0 : 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(SelFile.this,
					position == 0 ? R.layout.upper_item_root : R.layout.upper_item, null);
			}
			// The root row's layout is shown as is. Only deeper rows get a directory name.
			if (position > 0) ((TextView)convertView).setText(upper_dirs.get(position).getName());
			return convertView;
		}
	}

	private class upper_OnItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			hide_upper();
			// Jumps to the chosen ancestor and drops it and every deeper entry. With [ext, A, A/B]
			// and position 1, cur_dir becomes A and upper_dirs becomes [ext].
			cur_dir = upper_dirs.get(position);
			for (int i = upper_dirs.size() - 1; i >= position; i--) upper_dirs.remove(i);
			get_list();
		}
	}

	private class sel_dir_OnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			final Intent intent = new Intent();
			// Returns the directory being shown as a File extra with result code 2.
			intent.putExtra("dir", cur_dir);
			setResult(2, intent);
			finish();
		}
	}

	private class list_OnItemLongClickListener implements AdapterView.OnItemLongClickListener {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// Only directory mode installs this listener, so enabled rows are readable
			// directories. The dialog asks for confirmation before returning the child instead of
			// cur_dir.
			if (view.isEnabled()) {
				sel_dir2 = new File(cur_dir, data.get(position).name);
				final AlertDialog.Builder dialog = new AlertDialog.Builder(SelFile.this);
				dialog.setTitle(R.string.sel_dir);
				dialog.setMessage(sel_dir2.getPath());
				dialog.setPositiveButton(R.string.ok, new sel_dir2_OnClickListener());
				dialog.setNegativeButton(R.string.can, null);
				sel_dir2_dialog = dialog.create();
				sel_dir2_dialog.setOnKeyListener(new dialog_OnKeyListener());
				sel_dir2_dialog.setOnDismissListener(new dialog_OnDismissListener());
				sel_dir2_dialog.show();
			}
			// Always consumes the long press, even on disabled rows.
			return true;
		}
	}

	private class sel_dir2_OnClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			final Intent intent = new Intent();
			intent.putExtra("dir", sel_dir2);
			setResult(2, intent);
			finish();
		}
	}

	private class mount_BroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// アンマウント状態だった場合のみ一覧を取り直す
			if (!(ext_state.equals(Environment.MEDIA_MOUNTED) ||
				ext_state.equals(Environment.MEDIA_MOUNTED_READ_ONLY))) {
				get_list();
			} else {
				ext_state = Environment.getExternalStorageState();
			}
		}
	}

	private class unmount_BroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// マウント状態だった場合のみ一覧を取り直す
			if (ext_state.equals(Environment.MEDIA_MOUNTED) ||
				ext_state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
				get_list();
			} else {
				ext_state = Environment.getExternalStorageState();
			}
		}
	}

	private class list_Adapter extends BaseAdapter {
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String str;
			boolean enabled;

			if (convertView == null) convertView = View.inflate(SelFile.this, R.layout.sel_file_item, null);

			final list_item list_item = data.get(position);
			// In directory mode, file rows are disabled. Unreadable directories are disabled in
			// both modes.
			enabled = !(dir_mode && list_item.size >= 0) && list_item.readable;
			convertView.setEnabled(enabled);

			final TextView name = (TextView)convertView.findViewById(R.id.name);
			name.setText(list_item.name);
			name.setEnabled(enabled);

			final ImageView icon = (ImageView)convertView.findViewById(R.id.icon);
			icon.setEnabled(enabled);
			final long size = list_item.size;
			if (size < 0) {
				// mutate gives each row its own drawable state, so one row's enabled state does
				// not change the icon shared by other rows.
				icon.setImageDrawable(resources.getDrawable(R.drawable.folder).mutate());
				str = "";
			} else {
				icon.setImageDrawable(resources.getDrawable(R.drawable.file).mutate());
				// Picks the shortest form that fits in three characters. 500 gives "500B"; 1500
				// gives 1.46, so "1.5KB"; 50000 gives 48.8, four characters, so "49KB"; 2000000
				// gives 1953.1 and then "1953", which is too long, so 1.9 and "1.9MB". 1000 to
				// 1023 bytes show as "1.0KB".
				if (size < 1000) {
					str = Long.toString(size) + "B";
				} else {
					float num;
					num = size / 1024f;
					str = String.format("%.1f", num);
					if (str.length() > 3) {
						str = String.format("%.0f", num);
						if (str.length() > 3) {
							num = size / 1048576f;
							str = String.format("%.1f", num);
							if (str.length() > 3) str = String.format("%.0f", num);
							str += "MB";
						} else {
							str += "KB";
						}
					} else {
						str += "KB";
					}
				}
			}

			final TextView size2 = (TextView)convertView.findViewById(R.id.size);
			size2.setWidth(size_width);
			size2.setText(str);
			size2.setEnabled(enabled);

			final Date date = new Date(list_item.time);
			final TextView time = (TextView)convertView.findViewById(R.id.time);
			// Date and time follow the user's system format settings.
			time.setText(DateFormat.getDateFormat(SelFile.this).format(date) + " " + DateFormat.getTimeFormat(SelFile.this).format(date));
			time.setEnabled(enabled);

			return convertView;
		}
	}

	private class list_OnItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Disabled rows are ignored.
			if (view.isEnabled()) {
				final list_item list_item = data.get(position);
				final File file = new File(cur_dir, list_item.name);
				// A directory is entered by pushing cur_dir onto upper_dirs. A file ends the
				// activity with result code 1 and the File in "file".
				if (list_item.size < 0) {
					upper_dirs.add(cur_dir);
					cur_dir = file;
					get_list();
				} else {
					final Intent intent = new Intent();
					intent.putExtra("file", file);
					setResult(1, intent);
					finish();
				}
			}
		}
	}

	private class sort_ArrayAdapter extends ArrayAdapter<String> {
		public sort_ArrayAdapter(Context context, int layoutId, int fieldId, String[] objects) {
			super(context, layoutId, fieldId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final View view = super.getView(position, convertView, parent);
			// When the spinner would grow, the title view is hidden so the selected item fits the
			// plain spinner height.
			if (sort_adj) {
				final View title = view.findViewById(R.id.title);
				title.setVisibility(View.GONE);
			}
			final TextView text = (TextView)view.findViewById(android.R.id.text1);
			// The text is capped at the sel_dir button's text size, in pixels.
			if (text.getTextSize() > button_size) text.setTextSize(TypedValue.COMPLEX_UNIT_PX, button_size);
			return view;
		}
	}

	private class sort_OnItemSelectedListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// Skips the callback for the position already in use, such as the one fired after
			// setSelection in onCreate. commit writes the choice before data is re-sorted in
			// place.
			if (position != i_sort) {
				i_sort = position;
				sort_comp = (Comparator<list_item>)sort_comps[position];

				final SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("sort", position);
				editor.commit();

				Collections.sort(data, sort_comp);
				list_adapter.notifyDataSetChanged();
				list.setSelection(0);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}
}

/*
 * Sends text or a file as 300-baud audio tones through the speaker and reads it back from the
 * microphone, so two devices can exchange data by sound. Data is raw-deflated and cut into blocks.
 * Point-to-point mode frames each block with 0x7E flags, zero-bit insertion and a CRC-16, and
 * waits for an acknowledgement before sending the next block. Broadcast mode streams full-size
 * blocks back to back between tone separators and expects no replies. Four worker threads (Mod,
 * Dem, Mod_bc, Dem_bc) each wait on their own two-party CyclicBarrier; the UI thread releases one
 * through the matching *_start method, the worker handles one frame through shared fields such as
 * s_frame, r_frame, seq and stop, and it then posts the matching *_end handler back to the UI
 * thread, which picks the next step.
 */
package org.cynono.otode;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Selection;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public final class Otode extends Activity {
	private static final String COPYRIGHT =
		"\u97F3\u3067\u901A\u4FE1, Copyright (C) 2013 Taro Example";
	/**
	 * set_data uses this limit for the first block in both modes, so it has to agree with
	 * DATA_SIZE_BC_1, which the broadcast receiver uses to recognise a full first block.
	 */
	private static final int DATA_SIZE_1 = 64;    // 最初のブロックの最大サイズ
	/**
	 * Largest later point-to-point block, control byte included; the receiver's frame buffer adds
	 * two bytes for the CRC.
	 */
	private static final int DATA_SIZE_2 = 512;
	private static final int DATA_SIZE_BC_1 = 64;
	/**
	 * Size of every broadcast block after the first except the last. Dem_bc ends such a block only
	 * by counting DATA_SIZE_BC_2 + 2 bytes, so set_data must fill every non-last block completely.
	 */
	private static final int DATA_SIZE_BC_2 = 256;
	private static final int N_SYNC = 8;    // 同期を取るのに必要な遷移の数
	/**
	 * Control bytes share one byte: 0x80 marks a response carrying seq & 3 in its low two bits,
	 * 0x10..0x30 are commands (masked by CONT_CMD), and data frames use only the low nibble
	 * (sequence, CONT_FIRST, CONT_LAST), so a data frame never equals a command value.
	 */
	private static final byte CONT_CMD = 0x30;
	private static final byte CONT_ABORT = 0x30;
	private static final byte CONT_FIRST = 4;    // 最初のフレーム
	private static final byte CONT_LAST = 8;    // 最後のフレーム
	private static final byte CONT_DAT_ERR = 0x10;
	private static final byte CONT_ENQ = 0x10;
	private static final byte CONT_RESP = -0x80;    // 応答を示す
	/**
	 * Four half-waves, that is two cycles, are summed before a tone is classified, which smooths
	 * out the jitter of single zero crossings.
	 */
	private static final int N_WLH = 4;        // 波の長さを平均する個数
	private static final int ZERO_ERROR = 6;
	/**
	 * FREQ_0 carries a 0 bit and FREQ_1 a 1 bit; FREQ_X appears only in broadcast separators, and
	 * its detection window lies outside both bit windows.
	 */
	private static final int FREQ_0 = 1850;       //[Hz]
	private static final int FREQ_1 = 1650;
	private static final int FREQ_X = 1450;
	// 半波長N_WLH個分の長さ[1/1024 sample]の判定範囲
	private static final int T_0_L = (int)Math.round(44100.0 / FREQ_0 / 2 * N_WLH * 1024 * 0.95);
	/**
	 * For FREQ_0, four half-waves last 44100 / 1850 / 2 × 4 ≈ 47.68 samples, about 48820 in
	 * 1/1024-sample units, so the ±5 % window is about 46379..51261. The 1 window is about
	 * 52001..57474 and the separator window about 59173..65402, with gaps left between them.
	 */
	private static final int T_0_H = (int)Math.round(44100.0 / FREQ_0 / 2 * N_WLH * 1024 * 1.05);
	private static final int T_1_L = (int)Math.round(44100.0 / FREQ_1 / 2 * N_WLH * 1024 * 0.95);
	private static final int T_1_H = (int)Math.round(44100.0 / FREQ_1 / 2 * N_WLH * 1024 * 1.05);
	private static final int T_X_L = (int)Math.round(44100.0 / FREQ_X / 2 * N_WLH * 1024 * 0.95);
	private static final int T_X_H = (int)Math.round(44100.0 / FREQ_X / 2 * N_WLH * 1024 * 1.05);
	/**
	 * (26.73 − 23.84) / 2 × 4 ≈ 5.78, rounded to 6 samples; the demodulators add it to a zero
	 * crossing that starts a 0 bit.
	 */
	private static final int TRANS_ADJ = (int)Math.round((44100.0 / FREQ_1 - 44100.0 / FREQ_0) / 2 * N_WLH);    //[sample] 0ビットにおける遷移のタイミング補正値
	/**
	 * One bit lasts 147 samples at 300 baud, and 30 % of that rounds to 44 samples. A transition
	 * farther than this from the predicted bit boundary counts as out of sync.
	 */
	private static final int MAX_DEV = (int)Math.round(44100.0 / 300 * 0.3);	// クロックとのずれの許容範囲 [sample]
	/**
	 * 147 / 2 = 73.5 rounds to 74. When the sum of the last N_DEV deviations passes ±74 samples,
	 * the bit clock moves by one sample.
	 */
	private static final int ADJ_DEV = (int)Math.round(44100.0 / 300 / 2);	// クロック補正の閾値
	/**
	 * 300 × 0.5 / 8 = 18.75 rounds to 19 flag bytes, about half a second of preamble for the
	 * receiver to lock on to.
	 */
	private static final int N_FLAGS = (int)Math.round(300 * 0.5 / 8);    // 先頭のフラグシーケンスの数
	private static final InputFilter[] NO_FILTERS = new InputFilter[0];
	private static final byte CONT_FIN = 0x20;    // 終了
	private static final byte INFO_T_F = 0x01;	// 1はtext, 0はfile.
	/**
	 * A sender waits 1 s for each acknowledgement. The receiver waits without limit for the first
	 * frame, R_TIMEOUT_1 once data flows, and R_TIMEOUT_2 after the last block.
	 */
	private static final int S_TIMEOUT = 1000;        //[ms] 送信時応答待ちタイムアウト
	private static final int R_TIMEOUT_1 = 60000;     //[ms] 受信時タイムアウト
	private static final int R_TIMEOUT_2 = 10000;     //[ms]
	/**
	 * Attempts allowed for the first block; N_TRIES_2 applies to later blocks. Only timeouts,
	 * unreadable replies and unexpected replies use them up; a stale acknowledgement triggers a
	 * resend without counting.
	 */
	private static final int N_TRIES_1 = 8;
	private static final int N_TRIES_2 = 5;
	private static final int N_DEV = 10;             // クロックとのずれを平均する個数
	private static final int N_OUT_SYNC = 3;	// 同期外れと判定する回数
	private boolean func;                           // 送信:true, 受信:false
	private boolean method;                         // point to point:true, broadcast:false
	private boolean mode;	//  text:true, file:false
	/**
	 * Set by Scroll.requestFocus only for the length of its super call, so that SText refuses
	 * focus passed down in touch mode.
	 */
	private boolean dis_scroll = false;
	private boolean trans = false;             // 転送処理中:true
	/**
	 * Demodulator wait in ms for the next frame; 0 means no limit. Dem pushes its deadline back on
	 * every bit once a flag has been seen.
	 */
	private int timeout;
	private int n_tries;                    // 残リトライ回数
	private int orientation;
	private float density;
	private int my_vol, vol_max;
	private int out_size, in_size;          // 出力・入力バッファサイズ
	/**
	 * Width the two mode radio buttons need with their first labels, plus margins.
	 * Scroll.onMeasure compares it with the available width and swaps to the second label set when
	 * it does not fit; p_b_break records which set is shown.
	 */
	private int p_b_width;
	private boolean p_b_break;
	/**
	 * Measured heights of the empty text fields, used as the collapsed heights of their scroll
	 * boxes.
	 */
	private int s_text_min, r_text_min;
	/**
	 * s_data_last holds the parity (0 or 1) of the final send block once the deflater has
	 * finished, and -1 before that. Only one block is prepared ahead, so s_data_last == (seq & 1)
	 * identifies the current block as the last. received counts decompressed bytes.
	 */
	private int s_data_last, seq, received;
	/**
	 * Installed on the received-text editable so that user edits have no effect; code that writes
	 * the text removes it first and puts it back afterwards.
	 */
	private InputFilter[] r_text_filter = new InputFilter[]{new r_text_InputFilter()};
	/**
	 * Progress through the UTF-16BE file name bytes, which may span several blocks in both
	 * directions.
	 */
	private short i_name, name_len;
	private int data_size;
	/**
	 * r_file is the wanted destination and tmp_file the file actually written (the same file
	 * unless that name already existed); new_file is a rename target.
	 */
	private File s_file = null, r_dir, r_file, new_file, tmp_file = null;
	/**
	 * True when a save directory is stored in preferences; only then does onPause write r_dir
	 * back.
	 */
	private boolean rem_dir;
	/**
	 * tmp_name is true while a received file sits under a temporary name beside an existing file
	 * of the same name. r_msg_clr asks for the receive message to be cleared once, when the first
	 * byte arrives.
	 */
	private boolean tmp_name, r_msg_clr;
	private byte[] buff;              // 汎用バッファ
	/**
	 * Send buffers, and in broadcast the receive buffers, are used alternately by seq parity, so
	 * one block is filled or decoded while the other is on air.
	 */
	private byte[] s_data_0, s_data_1, r_data_0, r_data_1;
	private byte[] r_frame;
	private int r_frame_len;
	private int s_data_0_len, s_data_1_len;
	private byte[] s_frame;
	private int s_frame_len;
	/**
	 * One-byte sink used to probe whether the stream holds data beyond the declared size.
	 */
	private byte[] inf_dmy = new byte[1];
	/**
	 * Holds one control byte to send as a command or response. On a point-to-point sender it is
	 * also the receive buffer: one byte plus two CRC bytes, so any longer frame overflows and is
	 * rejected.
	 */
	private byte[] cmd_res = new byte[3];
	/**
	 * 0 means run, 1 user cancel, 2 activity pausing (workers exit), and 3 stop broadcast
	 * reception after an earlier block failed.
	 */
	private int stop;                // 終了要求
	/**
	 * Message to show after the current reply or block has been handled, 0 for none; it is set
	 * when a problem must first be reported to the other side.
	 */
	private int id_delayed;
	private int[] sin_tbl = new int[257];    // sin(2πi/1024)の1/4周期分のテーブル
	private Thread mod_thread = null;
	private Thread mod_bc_thread = null;
	/**
	 * Each worker waits on its own two-party barrier, and the UI thread's *_start call is the
	 * second party, so one await releases exactly one run. onPause may break a barrier, which is
	 * why onResume resets them.
	 */
	private CyclicBarrier mod_trig = new CyclicBarrier(2);    // 変調開始トリガ
	private CyclicBarrier mod_bc_trig = new CyclicBarrier(2);
	private Thread dem_thread = null;
	private Thread dem_bc_thread = null;
	private CyclicBarrier dem_trig = new CyclicBarrier(2);
	private CyclicBarrier dem_bc_trig = new CyclicBarrier(2);    // 復調開始トリガ
	private short[] adata = new short[1024];  // PCMサンプルバッファ
	// 処理と処理の間にs_frame等のメンバを操作するため,前の処理完了後のみ後の処理を実行するようにする.
	private AudioTrack out;
	private AudioManager aud_man;
	private FileInputStream s_stream;
	private FileOutputStream r_stream;
	private Deflater def;
	private Inflater inf;
	private Window window;
	private SharedPreferences prefs;
	private Resources resources;
	private FrameLayout cont_cont;
	private Drawable cont_ovl;
	private GradientDrawable prog_drw;
	private RadioGroup p_b, t_f;
	private RadioButton p2p, bc, text, file;
	private LinearLayout send_base, recv_base;
	private TextView s_path, r_path, r_name;
	private EditText s_text, r_text;
	private Button sel_file, save_dir, send_start, recv_start;
	private Drawable text_back, btn_back, btn_back_def;
	private ColorStateList btn_colors;
	private RadioButton send, recv;
	private Editable r_text_ed;
	private ProgressBar prog;
	private int btn_color_def, r_text_color_def;
	private ScrollView scroll, s_scroll, r_scroll;
	private ColorStateList r_text_colors;
	private Drawable r_text_back_def;
	private Msg s_msg, r_msg;
	private dialog_OnKeyListener dialog_key_listener;
	private dialog_OnDismissListener dialog_dismiss_listener;
	private LinearLayout prog_back;
	private LinearLayout s_text_base, s_file_base, r_text_base, r_file_base;
	private AlertDialog name_dup_dialog = null;
	private AlertDialog rename_dialog = null;
	private AlertDialog rename_dup_dialog = null;
	private AlertDialog error_dialog = null;
	private EditText rename_name;


	/**
	 * Wires views and listeners, derives colours from the theme, sizes widgets from measurements,
	 * builds the sine table and computes audio buffer sizes; the worker threads and the AudioTrack
	 * are created later, in prepare_* and onResume.
	 */
	@Override protected void onCreate(Bundle sis) {
		super.onCreate(sis);
		window = getWindow();
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		prefs = getSharedPreferences("prefs", MODE_PRIVATE);
		resources = getResources();
		setContentView(R.layout.main);
		Resources.Theme th = getTheme();
		TypedValue tv = new TypedValue();
		int fore;
		// Theme colours fall back to white on black when they cannot be resolved.
		if (th.resolveAttribute(android.R.attr.colorForeground, tv, true)) {
			fore = resources.getColor(tv.resourceId);
		} else {
			fore = Color.WHITE;
		}
		int back;
		if (th.resolveAttribute(android.R.attr.colorBackground, tv, true)) {
			back = resources.getColor(tv.resourceId);
		} else {
			back = Color.BLACK;
		}
		scroll = (ScrollView)findViewById(R.id.scroll);
		RadioGroup s_r = (RadioGroup)findViewById(R.id.s_r);
		s_r.setOnCheckedChangeListener(new s_r_OnCheckedChangeListener());
		send = (RadioButton)findViewById(R.id.send);
		recv = (RadioButton)findViewById(R.id.recv);
		p_b = (RadioGroup)findViewById(R.id.p_b);
		p2p = (RadioButton)findViewById(R.id.p2p);
		bc = (RadioButton)findViewById(R.id.bc);
		p2p.setText(R.string.p2p1);
		p2p.measure(0, 0);
		bc.setText(R.string.bc1);
		bc.measure(0, 0);
		FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams)(scroll.getChildAt(0).getLayoutParams());
		RadioGroup.LayoutParams rlp = (RadioGroup.LayoutParams)bc.getLayoutParams();
		p_b_width = p2p.getMeasuredWidth() + bc.getMeasuredWidth()
			+ rlp.leftMargin + flp.leftMargin + flp.rightMargin;
		p_b_break = false;
		int[] divcolor = new int[3];
		// With an opaque foreground the divider fades to 0x60 alpha at both ends; otherwise the
		// colour is used flat.
		if ((fore & 0xFF000000) == 0xFF000000) {
			divcolor[1] = fore;
			divcolor[0] = divcolor[2] = (fore & 0x00FFFFFF) | 0x60000000;
		} else {
			divcolor[2] = divcolor[1] = divcolor[0] = fore;
		}
		GradientDrawable div_grad = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, divcolor);
		((ImageView)findViewById(R.id.div)).setImageDrawable(div_grad);
		t_f = (RadioGroup)findViewById(R.id.t_f);
		t_f.setOnCheckedChangeListener(new t_f_OnCheckedChangeListener());
		text = (RadioButton)findViewById(R.id.text);
		file = (RadioButton)findViewById(R.id.file);
		send_base = (LinearLayout)findViewById(R.id.send_base);
		recv_base = (LinearLayout)findViewById(R.id.recv_base);
		s_text_base = (LinearLayout)findViewById(R.id.s_text_base);
		s_file_base = (LinearLayout)findViewById(R.id.s_file_base);
		s_scroll = (ScrollView)findViewById(R.id.s_scroll);
		s_text = (EditText)findViewById(R.id.s_text);
		sel_file = (Button)findViewById(R.id.sel_file);
		sel_file.setOnClickListener(new sel_file_OnClickListener());
		s_path = (TextView)findViewById(R.id.s_path);
		save_dir = (Button)findViewById(R.id.save_dir);
		save_dir.setOnClickListener(new save_dir_OnClickListener());
		r_path = (TextView)findViewById(R.id.r_path);
		r_text_base = (LinearLayout)findViewById(R.id.r_text_base);
		r_file_base = (LinearLayout)findViewById(R.id.r_file_base);
		r_scroll = (ScrollView)findViewById(R.id.r_scroll);
		r_text = (EditText)findViewById(R.id.r_text);
		// The received text is never typed: the field gets no input type, and the filter below
		// rejects edits.
		r_text.setRawInputType(InputType.TYPE_NULL);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// API 11以降にしかないのでリフレクションで呼ぶ
			try {
				r_text.getClass().getMethod("setTextIsSelectable", boolean.class).invoke(r_text, true);
			} catch (Exception ex) {
			}
		}
		r_text_ed = r_text.getEditableText();
		r_text_ed.setFilters(r_text_filter);
		r_name = (TextView)findViewById(R.id.r_name);
		s_text.measure(0, 0);
		// Scroll boxes start at the height of an empty text field; Scroll.onLayout later grows or
		// shrinks them.
		s_scroll.getLayoutParams().height = s_text_min = s_text.getMeasuredHeight();
		r_text.measure(0, 0);
		r_scroll.getLayoutParams().height = r_text_min = r_text.getMeasuredHeight();
		// The fields' own background is kept in text_back and drawn on their scroll boxes instead
		// (see SText and RText.drawableStateChanged), so the text views themselves get none.
		text_back = s_text.getBackground();
		s_text.setBackgroundColor(0);
		s_text.setPadding(0, 0, 0, 0);
		r_text.setBackgroundColor(0);
		r_text.setPadding(0, 0, 0, 0);
		r_text_colors = r_text.getTextColors();
		// Default colours and backgrounds are saved so that trans_end and get_data can show
		// buttons and text in a fixed look that does not follow the view state.
		r_text_color_def = r_text_colors.getColorForState(r_text.getDrawableState(), r_text_colors.getDefaultColor());
		r_text_back_def = text_back.getCurrent();
		send_start = (Button)findViewById(R.id.send_start);
		send_start.setOnClickListener(new send_start_OnClickListener());
		recv_start = (Button)findViewById(R.id.recv_start);
		recv_start.setOnClickListener(new recv_start_OnClickListener());
		btn_colors = send_start.getTextColors();
		btn_back = send_start.getBackground();
		btn_color_def = btn_colors.getColorForState(send_start.getDrawableState(), btn_colors.getDefaultColor());
		btn_back_def = btn_back.getCurrent();
		s_msg = (Msg)findViewById(R.id.s_msg);
		s_msg.id_longest = R.string.retrying;
		r_msg = (Msg)findViewById(R.id.r_msg);
		r_msg.id_longest = R.string.retrying;
		prog = (ProgressBar)findViewById(R.id.prog);
		prog_back = (LinearLayout)findViewById(R.id.prog_back);
		send.measure(0, 0);
		prog_back.getLayoutParams().height = send.getMeasuredHeight();
		prog_drw = new GradientDrawable();
		// When both colours are opaque, each channel is 7/8 background plus 1/8 foreground; white
		// on black gives (0 × 7 + 255) >> 3 = 31 per channel.
		prog_drw.setColor(((fore & back & 0xFF000000) == 0xFF000000)?
				  Color.rgb(
							((Color.red(back) & 0x0FF) * 7 + (Color.red(fore) & 0x0FF)) >> 3,
							((Color.green(back) & 0x0FF) * 7 + (Color.green(fore) & 0x0FF)) >> 3,
							((Color.blue(back) & 0x0FF) * 7 + (Color.blue(fore) & 0x0FF)) >> 3
							) : 0xFF000000 | back);
		prog_drw.setStroke(1, fore);
		prog_back.setBackgroundDrawable(prog_drw);
		prog_back.bringToFront();
		prog.setProgress(0);
		// The content frame's foreground overlay is removed while the progress bar shows and is
		// restored in trans_end.
		cont_cont = (FrameLayout)findViewById(android.R.id.content);
		if (cont_cont != null) {
			cont_ovl = cont_cont.getForeground();
		}
		conf();
		orientation = resources.getConfiguration().orientation;
		String r_dir_path = prefs.getString("r_dir", null);
		rem_dir = (r_dir_path != null);
		// Without a stored directory, the external storage root is the default save place.
		r_dir = rem_dir? new File(r_dir_path) : Environment.getExternalStorageDirectory();
		r_path.setText(r_dir.getPath());
		// Entries 0..256 hold sin(2πi/1024) × 0x1FFFC00, that is 32767 × 1024, so interpolated
		// values shifted right by 10 reach at most 32767. The quarter wave is mirrored and negated
		// to cover the rest of the cycle.
		sin_tbl[0] = 0;
		for (int i = 1; i < 256; i++) {
			sin_tbl[i] = (int) (Math.sin(2 * Math.PI / 1024 * i) * 0x1FFFC00);
		}
		// The peak is set exactly rather than computed.
		sin_tbl[256] = 0x1FFFC00;
		dialog_key_listener = new dialog_OnKeyListener();
		dialog_dismiss_listener = new dialog_OnDismissListener();
		// Four times the platform minimum and at least 4096 bytes. ERROR_BAD_VALUE is left as it
		// is, and the start buttons check for it.
		if ((out_size =
				AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT))
				!= AudioTrack.ERROR_BAD_VALUE) {
			if ((out_size <<= 2) < 4096) out_size = 4096;
		}
		aud_man = (AudioManager)getSystemService(AUDIO_SERVICE);
		vol_max = aud_man.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
		if ((in_size =
				AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT))
			!= AudioRecord.ERROR_BAD_VALUE) {
			if ((in_size <<= 2) < 4096) in_size = 4096;
		}
	}

	/**
	 * Only the chosen paths are saved; a transfer in progress is not restored.
	 */
	@Override protected void onSaveInstanceState(Bundle ob) {
		super.onSaveInstanceState(ob);
		ob.putString("s_file", (s_file == null)? null : s_file.getPath());
		ob.putString("r_dir", r_dir.getPath());
	}

	@Override protected void onRestoreInstanceState(Bundle ob) {
		super.onRestoreInstanceState(ob);
		String path = ob.getString("s_file");
		if (path != null) {
			s_file = new File(path);
			s_path.setText(path);
		}
		path = ob.getString("r_dir");
		r_dir = new File(path);
		r_path.setText(path);
	}

	/**
	 * s_file is dropped if the file was deleted in the meantime. A stored volume outside
	 * 0..vol_max falls back to the maximum.
	 */
	@Override protected void onResume() {
		super.onResume();
		if ((s_file != null) && (! s_file.exists())) {
			s_file = null;
			s_path.setText("");
		}
		rem_dir = (prefs.getString("r_dir", null) != null);
		my_vol = prefs.getInt("volume", vol_max);
		if ((my_vol < 0) || (my_vol > vol_max)) my_vol = vol_max;
		// Created on every resume and released in onPause, so the modulator threads must stop
		// before it goes. Without a buffer size there is no track, and the start buttons report it.
		if (out_size != AudioTrack.ERROR_BAD_VALUE) {
			out = new AudioTrack(AudioManager.STREAM_SYSTEM, 44100,
								 AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
								 out_size, AudioTrack.MODE_STREAM);
			out.setStereoVolume(1.0f, 1.0f);
		}
		// onPause's zero-timeout await may have broken these barriers, so they are reset before
		// the next transfer.
		mod_trig.reset();
		mod_bc_trig.reset();
		dem_trig.reset();
		dem_bc_trig.reset();
	}

	/**
	 * Closes open dialogs, then sets stop = 2 and releases and joins each existing worker before
	 * the AudioTrack is released.
	 */
	@Override protected void onPause() {
		if (name_dup_dialog != null) {
			cancel_name_dup();
		}
		if (rename_dialog != null) {
			rename_dialog.dismiss();
		}
		if (rename_dup_dialog != null) {
			rename_dup_dialog.dismiss();
		}
		if (error_dialog != null) {
			error_dialog.dismiss();
		}
		// Value 2 makes a worker leave its outer loop, whether it is waiting at its barrier or in
		// the middle of a frame.
		stop = 2;
		if (mod_thread != null) {
			try {
				// A worker waiting at the barrier is released and sees stop == 2. If it is busy,
				// the zero timeout breaks the barrier instead, and its running loop exits on stop
				// anyway.
				mod_trig.await(0, TimeUnit.MILLISECONDS);
			} catch (Exception ex) {
			}
			try {
				mod_thread.join();
			} catch (Exception ex) {
			}
			mod_thread = null;
		}
		if (dem_thread != null) {
			try {
				dem_trig.await(0, TimeUnit.MILLISECONDS);
			} catch (Exception ex) {
			}
			try {
				dem_thread.join();
			} catch (Exception ex) {
			}
			dem_thread = null;
		}
		if (mod_bc_thread != null) {
			try {
				mod_bc_trig.await(0, TimeUnit.MILLISECONDS);
			} catch (Exception ex) {
			}
			try {
				mod_bc_thread.join();
			} catch (Exception ex) {
			}
			mod_bc_thread = null;
		}
		if (dem_bc_thread != null) {
			try {
				dem_bc_trig.await(0, TimeUnit.MILLISECONDS);
			} catch (Exception ex) {
			}
			try {
				dem_bc_thread.join();
			} catch (Exception ex) {
			}
			dem_bc_thread = null;
		}
		// Ends an interrupted transfer: streams are closed, an unfinished received file is deleted
		// and the UI is restored.
		if (trans) {
			trans_end();
		}
		if (out != null) out.release();
		out = null;
		if (rem_dir) {
			SharedPreferences.Editor ed = prefs.edit();
			ed.putString("r_dir", r_dir.getPath());
			ed.commit();
		}
		super.onPause();
	}

	/**
	 * Back is ignored while a transfer runs; the transfer has to be stopped with its button.
	 */
	@Override public void onBackPressed() {
		if (! trans) {
			super.onBackPressed();
		}
	}

	/**
	 * Orientation is tracked so that a transfer can lock the current one.
	 */
	@Override public void onConfigurationChanged(Configuration conf) {
		super.onConfigurationChanged(conf);
		conf();
		orientation = conf.orientation;
	}

	/**
	 * Keeps the progress frame's corner radius at 5 dp in pixels.
	 */
	private void conf() {
		DisplayMetrics dm = new DisplayMetrics();
		((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
		density = dm.density;
		prog_drw.setCornerRadius(5 * density);
	}

	/**
	 * No menu during a transfer; returning false keeps it hidden.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		boolean dsp;
		if (trans) {
			dsp = false;
		} else {
			getMenuInflater().inflate(R.menu.option_menu, menu);
			dsp = true;
		}
		return dsp;
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		if (item.getItemId() == R.id.settings) {
			startActivity(new Intent(this, Settings.class));
			handled = true;
		} else {
			handled = false;
		}
		return handled;
	}

	/**
	 * Volume-key down and up events are consumed here and passed on nowhere; other keys and
	 * actions take the default path.
	 */
	@Override public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled;
		switch (event.getAction()) {
			case KeyEvent.ACTION_DOWN:
			case KeyEvent.ACTION_UP:
				switch (event.getKeyCode()) {
					case KeyEvent.KEYCODE_VOLUME_DOWN:
					case KeyEvent.KEYCODE_VOLUME_UP:
						handled = true;
						break;
					default:
						handled = super.dispatchKeyEvent(event);
						break;
				}
				break;
			default:
				handled = super.dispatchKeyEvent(event);
				break;
		}
		return handled;
	}

	/**
	 * A file comes with result code 1 and a directory with code 2. The request code is not
	 * checked, and any other result, such as a cancel, changes nothing.
	 */
	@Override protected void onActivityResult(int rc, int rslt, Intent data) {
		switch (rslt) {
			case 1:    // ファイルが選ばれた
				s_file = (File)data.getSerializableExtra("file");
				s_path.setText(s_file.getPath());
				break;
			case 2:    // ディレクトリが選ばれた
				r_dir = (File)data.getSerializableExtra("dir");
				r_path.setText(r_dir.getPath());
				break;
			default:
				break;
		}
	}

	/**
	 * Shows only the send or only the receive panel and asks its scroll box for a new layout, so
	 * Scroll.onLayout recomputes its height.
	 */
	private class s_r_OnCheckedChangeListener implements RadioGroup.OnCheckedChangeListener {
		@Override public void onCheckedChanged(RadioGroup rg, int id) {
			if (id == R.id.send) {
				recv_base.setVisibility(View.GONE);
				send_base.setVisibility(View.VISIBLE);
				s_scroll.requestLayout();
			} else {
				send_base.setVisibility(View.GONE);
				recv_base.setVisibility(View.VISIBLE);
				r_scroll.requestLayout();
			}
		}
	}

	private class t_f_OnCheckedChangeListener implements RadioGroup.OnCheckedChangeListener {
		@Override public void onCheckedChanged(RadioGroup rg, int id) {
			if (id == R.id.text) {
				s_file_base.setVisibility(View.GONE);
				s_text_base.setVisibility(View.VISIBLE);
			} else {
				s_text_base.setVisibility(View.GONE);
				s_file_base.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * The same button starts or cancels. During a transfer it only sets stop = 1, which the
	 * running worker polls. Starting checks audio and the text or file, locks the UI and
	 * orientation, starts the needed threads, prepares block 0, starts modulation and prepares
	 * block 1 while block 0 plays.
	 */
	private class send_start_OnClickListener implements View.OnClickListener {
		@Override public void onClick(View v) {
			if (trans) {
				stop = 1;
			} else {
				func = true;
				method = (p_b.getCheckedRadioButtonId() == R.id.p2p);
				mode = (t_f.getCheckedRadioButtonId() == R.id.text);
				// メッセージ部分をクリア
				s_msg.setText("");
				// Output is always needed; point-to-point sending also needs input to hear
				// acknowledgements.
				if (out_size == AudioTrack.ERROR_BAD_VALUE) {
					show_error(R.string.aud_out_ini);
				} else if (method && (in_size == AudioRecord.ERROR_BAD_VALUE)) {
					show_error(R.string.aud_in_ini);
				} else {
					Editable txt = null;
					if (mode) {
						txt = s_text.getText();
						if (txt.length() == 0) {
							show_error(R.string.text_empty);
							return;
						}
					} else {
						String state = Environment.getExternalStorageState();
						if (state.equals(Environment.MEDIA_MOUNTED) || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
							if (s_file == null) {
								show_error(R.string.file_not_sel);
								return;
							} else if ((! s_file.exists()) || s_file.isDirectory()) {
								show_error(R.string.file_not_found);
								return;
							}
						} else {
							show_error(R.string.unmounted);
							return;
						}
					}
					trans = true;
					id_delayed = 0;
					// スリープさせない
					window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					// Orientation is locked to the current one for the transfer, and trans_end
					// unlocks it.
					switch (orientation) {
						case Configuration.ORIENTATION_PORTRAIT:
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
							break;
						case Configuration.ORIENTATION_LANDSCAPE:
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
							break;
						default:
							break;
					}
					send.setEnabled(false);
					recv.setEnabled(false);
					p2p.setEnabled(false);
					bc.setEnabled(false);
					text.setEnabled(false);
					file.setEnabled(false);
					s_text.setEnabled(false);
					sel_file.setEnabled(false);
					send_start.setText(R.string.send_stop);
					stop = 0;
					// A point-to-point sender needs both threads. It only ever receives one-byte
					// replies, so cmd_res serves as its receive buffer.
					if (method) {
						s_data_0 = new byte[DATA_SIZE_2];
						s_data_1 = new byte[DATA_SIZE_2];
						prepare_mod();
						prepare_dem();
						r_frame = cmd_res;
					} else {
						s_data_0 = new byte[DATA_SIZE_BC_2];
						s_data_1 = new byte[DATA_SIZE_BC_2];
						prepare_mod_bc();
					}
					// Raw deflate with no zlib header; the receiver's Inflater is also created
					// with nowrap set.
					def = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
					if (mode) {
						try {
							// Text goes out as UTF-16BE. The whole text is handed to the deflater
							// at once and finished, so set_data only drains it.
							buff = txt.toString().getBytes("UTF-16BE");
						} catch (UnsupportedEncodingException ignored_ex) {}
						data_size = buff.length;
						def.setInput(buff);
						def.finish();
					} else {
						try {
							// For a file, buff first holds its UTF-16BE name, which set_data
							// copies into the blocks ahead of the compressed content.
							buff = s_file.getName().getBytes("UTF-16BE");
						} catch (UnsupportedEncodingException ignored_ex) {}
						name_len = (short)(buff.length);
						data_size = (int)s_file.length();
						try {
							s_stream = new FileInputStream(s_file);
						} catch (FileNotFoundException ex) {
							show_error(R.string.file_not_found);
							trans_end();
							return;
						}
					}
					// set_data fills the block for seq + 1, so seq = -1 prepares block 0 in
					// s_data_0.
					seq = -1;
					set_data();
					// A negative length means set_data hit a file read error.
					if (s_data_0_len < 0) {
						show_error(R.string.read_err);
						trans_end();
					} else {
						seq = 0;
						s_frame = s_data_0;
						s_frame_len = s_data_0_len;
						// Point-to-point sending waits S_TIMEOUT for each acknowledgement and
						// allows N_TRIES_1 attempts for the first block.
						if (method) {
							timeout = S_TIMEOUT;
							n_tries = N_TRIES_1;
							r_msg_clr = false;
							mod_start();
						} else {
							mod_bc_start();
						}
						// 送信中に次のブロックを用意する.
						if (s_data_last < 0) set_data();
					}
				}
			}
		}
	}

	/**
	 * Starts or cancels reception. Starting clears the previous result, creates the receive
	 * buffers and an Inflater and starts the demodulator; point-to-point also starts the modulator
	 * thread that sends replies.
	 */
	private class recv_start_OnClickListener implements View.OnClickListener {
		@Override public void onClick(View v) {
			if (trans) {
				stop = 1;
			} else {
				func = false;
				method = (p_b.getCheckedRadioButtonId() == R.id.p2p);
				// メッセージ部分をクリア
				r_msg.setText("");
				if (in_size == AudioRecord.ERROR_BAD_VALUE) {
					show_error(R.string.aud_in_ini);
				} else if (method && (out_size == AudioTrack.ERROR_BAD_VALUE)) {
					show_error(R.string.aud_out_ini);
				} else {
					r_msg.setText(R.string.recv_waiting);
					trans = true;
					id_delayed = 0;
					// スリープさせない
					window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					switch (orientation) {
						case Configuration.ORIENTATION_PORTRAIT:
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
							break;
						case Configuration.ORIENTATION_LANDSCAPE:
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
							break;
						default:
							break;
					}
					send.setEnabled(false);
					recv.setEnabled(false);
					p2p.setEnabled(false);
					bc.setEnabled(false);
					save_dir.setEnabled(false);
					recv_start.setText(R.string.recv_stop);
					r_text_base.setVisibility(View.GONE);
					r_file_base.setVisibility(View.GONE);
					// The read-only filter is lifted so that clear() can take effect.
					r_text_ed.setFilters(NO_FILTERS);
					r_text_ed.clear();
					r_text_ed.setFilters(r_text_filter);
					r_name.setText("");
					stop = 0;
					if (method) {
						// Room for a 512-byte block, control byte included, plus the 2-byte CRC.
						r_frame = new byte[DATA_SIZE_2 + 2];
						prepare_dem();
						prepare_mod();
					} else {
						r_data_0 = new byte[DATA_SIZE_BC_2 + 2];
						r_data_1 = new byte[DATA_SIZE_BC_2 + 2];
						prepare_dem_bc();
					}
					inf = new Inflater(true);
					r_stream = null;
					seq = -1;
					if (method) {
						// timeout 0 waits for the first frame without limit; r_msg_clr clears the
						// waiting message when the frame's first byte arrives.
						timeout = 0;
						r_msg_clr = true;
						dem_start();
					} else {
						r_frame = r_data_0;
						dem_bc_start();
					}
				}
			}
		}
	}

	/**
	 * Broadcast demodulator; one run receives one block into r_frame. The recorder and all
	 * detection state live outside the per-block loop, so consecutive blocks are read from one
	 * unbroken sample stream. r_frame_len ends as -2 when cancelled, 0 when sync or carrier is
	 * lost, or otherwise the byte count including the CRC; last marks a block closed by the final
	 * separator.
	 */
	private class Dem_bc implements Runnable {
		private boolean last;

		@Override public void run() {
			int lvl = 0, lvl_sum = 0, threshold = 0, last_threshold = 0;
			int n_adata = 0, i_adata = 0;
			int wstate = 0;    // 正の半波:0, 負の半波:1, 信号未検出:-1
			short from_adata_1 = 0, to_adata_1 = 0, to_adata_2 = 0;
			int i_from = 0, i_to = 0;
			int wlh_sum = 0;
			int cur_val = 0;
			int i_clock = 0, dev_acc = 0;
			int no_carrier = 0, out_sync = 0;
			int[] last_lvl = new int[3], last_wlh = new int[N_WLH], last_dev = new int[N_DEV];
			AudioRecord in = null;
			for (;;) {
				try {
					dem_bc_trig.await();
				} catch (Exception ignored_ex) {
					return;
				}
				if (stop == 2) break;
				boolean esc_val = false;
				int sync = 0;
				byte rd = 0;
				int bit = 0, cnt1 = 0;
				int esc1_cnt = 0, esc2_cnt = 0;
				int skip_cnt = 0;
				r_frame_len = 0;
				int state;
				// seq == -1 starts a new reception, which opens the recorder and resets every
				// detector. The initial half-wave lengths of 1 << 20 (1024 samples each) keep the
				// first sums outside every tone window.
				if (seq == -1) {
					last = false;
					in = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100,
										 AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, in_size);
					in.startRecording();
					lvl = 100; lvl_sum = 400;
					Arrays.fill(last_lvl, 100);
					n_adata = i_adata = 0;
					wstate = -1;
					from_adata_1 = to_adata_1 = to_adata_2 = 0;
					i_from = 0; i_to = -2;
					wlh_sum = 3 << 20;
					Arrays.fill(last_wlh, 1 << 20);
					cur_val = -1;
					i_clock = 0; dev_acc = 0;
					Arrays.fill(last_dev, 0);
					sync = 0; no_carrier = 0; out_sync = 0;
					cnt1 = 7;
					state = 0;
				} else {
					// 前のブロックから続けて受信する
					bit = 1;
					skip_cnt = 3;
					state = 4;
				}
				loop:for (;;) {
					if (stop > 0) {
						r_frame_len = -2;
						break;
					}
					if (i_adata == n_adata) {
						// Positions are kept relative to the buffer, so they move back by its
						// length before it is refilled.
						i_from -= n_adata; i_to -= n_adata; i_clock -= n_adata;
						n_adata = in.read(adata, 0, adata.length);
						i_adata = 0;
					}
					// Every 64 samples, the mean absolute level of the next 64 (fewer at the
					// buffer end) joins a running sum of four levels, and the threshold is that
					// sum >> 4, a quarter of the average. With four levels of 400 it is 1600 >> 4
					// = 100.
					if ((i_adata & 63) == 0) {
						// 直近の平均レベルから閾値を決める
						lvl_sum -= last_lvl[0];
						last_lvl[0] = last_lvl[1];
						last_lvl[1] = last_lvl[2];
						last_lvl[2] = lvl;
						int n;
						if (i_adata + 64 > n_adata) {
							n = n_adata - i_adata;
						} else {
							n = 64;
						}
						int sum = 0;
						for (int i = i_adata + n - 1; i >= i_adata; i--) {
							short d = adata[i];
							if (d < 0) {
								sum -= d;
							} else {
								sum += d;
							}
						}
						lvl = sum / n;
						lvl_sum += lvl;
						if ((threshold = lvl_sum >> 4) == 0) {
							threshold = 100;
						}
					}
					short w = adata[i_adata];
					// The first sample beyond ±threshold decides which half-wave is being tracked.
					if ((wstate < 0) && ((w >= threshold) || (w <= -threshold))) {
						if (w > 0) {
							wstate = 0;
						} else {
							wstate = 1;
						}
					}
					if (wstate >= 0) {
						// to_adata_2 is the sample just after the last one above threshold, the
						// second point on the falling edge; if the threshold has just changed, the
						// older point is reused.
						if (i_adata == i_to + 1) {
							to_adata_2 = (threshold == last_threshold)? w : to_adata_1;
						}
						// v is the sample with the current half-wave's sign made positive;
						// reaching -threshold means the signal has crossed into the next
						// half-wave.
						int v = (wstate == 0)? w : -w;
						if (v > -threshold) {
							if (v >= threshold) {
								to_adata_1 = w;
								i_to = i_adata;
							}
							from_adata_1 = w;
						} else {
							// 閾値を横切った点からゼロクロスの位置を補間する
							int div;
							// div is the zero crossing's distance after i_to in 1/1024 samples:
							// the midpoint between where the edge passes +threshold (div1 after
							// i_to) and -threshold (div2 before i_adata). The fallback
							// interpolates between the two samples directly and avoids dividing by
							// zero when both edge samples are equal.
							if ((to_adata_1 != to_adata_2) && (threshold == last_threshold)) {
								int th = (wstate == 0)? threshold : -threshold;
								int div1 = ((to_adata_1 - th) << 10) / (to_adata_1 - to_adata_2);
								int div2 = ((th + w) << 10) / (w - from_adata_1);
								div = div1 + ((((i_adata - i_to) << 10) - div1 - div2) >> 1);
							} else {
								div = (to_adata_1 << 10) / (to_adata_1 - w);
							}
							// Rounded to whole samples by ((div >> 9) + 1) >> 1; for example, div
							// = 1536 (1.5 samples) gives (3 + 1) >> 1 = 2.
							final int i_zero = i_to + (((div >> 9) + 1) >> 1);
							// Completes the newest half-wave. Its first part, from the previous
							// zero crossing to i_from, was stored last time; this adds the part
							// from i_from to the new crossing, so wlh_sum then covers four
							// half-waves.
							last_wlh[N_WLH - 1] += ((i_to - i_from) << 10) + div;
							wlh_sum += last_wlh[N_WLH - 1];
							i_from = i_adata;
							int last_val = cur_val;
							esc_val = false;
							// Sums between the 0 and 1 windows keep the previous value as
							// hysteresis. A separator tone only sets esc_val and leaves cur_val
							// unchanged.
							if ((wlh_sum >= T_0_L) && (wlh_sum <= T_1_H)) {
								if (wlh_sum <= T_0_H) {
									cur_val = 0;
								} else if (wlh_sum >= T_1_L) {
									cur_val = 1;
								}
								no_carrier = 0;
							} else if ((wlh_sum >= T_X_L) && (wlh_sum <= T_X_H)) {
								esc_val = true;
							} else {
								// Seven non-tone sums in a row mean the carrier is gone. Mid-block
								// (state 3 or 4) the block fails; otherwise the detector goes back
								// to hunting.
								if ((state > 0) && (no_carrier < 7)) {
									if (++no_carrier == 7) {
										if (state >= 3) {
											r_frame_len = 0;
											break loop;
										}
										state = 0;
									}
								}
								if (state == 0) {
									sync = 0;
									dev_acc = 0;
									Arrays.fill(last_dev, 0);
								}
							}
							// Only bit changes adjust the clock. A transition to 0 is shifted by
							// TRANS_ADJ before it is compared with i_clock, the predicted start of
							// the bit.
							if (cur_val != last_val) {
								final int i_trans = i_zero + ((cur_val == 0)? TRANS_ADJ : 0);
								final int dev = i_trans - i_clock;
								// A transition more than 44 samples off: in lock, three in a row
								// lose sync; while hunting, the clock simply jumps to this
								// transition.
								if (Math.abs(dev) > MAX_DEV) {
									if (state > 0) {
										if (++out_sync == N_OUT_SYNC) {
											if (state >= 3) {
												r_frame_len = 0;
												break loop;
											}
											state = 0;
										}
									}
									if (state == 0) {
										i_clock = i_trans;
										sync = 0;
										dev_acc = 0;
										Arrays.fill(last_dev, 0);
									}
								} else {
									// Eight on-time transitions in a row give lock (state 1). The
									// last N_DEV deviations are summed, and past ±74 samples the
									// clock moves one sample toward them and the sum restarts.
									if ((state == 0) && (++sync == N_SYNC)) {
										state = 1;
									}
									out_sync = 0;
									dev_acc -= last_dev[0];
									System.arraycopy(last_dev, 1, last_dev, 0, N_DEV - 1);
									dev_acc += last_dev[N_DEV - 1] = dev;
									if (dev_acc < -ADJ_DEV) {
										i_clock--;
										dev_acc = 0;
										Arrays.fill(last_dev, 0);
									} else if (dev_acc > ADJ_DEV) {
										i_clock++;
										dev_acc = 0;
										Arrays.fill(last_dev, 0);
									}
								}
							}
							// Drops the oldest half-wave from the sum and starts the next one with
							// the part from the zero crossing to this sample.
							wlh_sum -= last_wlh[0];
							System.arraycopy(last_wlh, 1, last_wlh, 0, N_WLH - 1);
							last_wlh[N_WLH - 1] = ((i_adata - i_to) << 10) - div;
							from_adata_1 = w;
							to_adata_1 = w;
							i_to = i_adata;
							wstate ^= 1;
						}
						// Each bit is read 50 samples (6 + MAX_DEV) after its predicted boundary,
						// well inside the 147-sample bit, and the clock then advances by one bit.
						if (i_adata == i_clock + 6 + MAX_DEV) {
							// In the first four bit slots of a byte, separator tones count in
							// esc1_cnt; in the last four, a 1 (opening separator, state 2) or a 0
							// (closing separator, state 3) counts in esc2_cnt. Three of each
							// within one byte make that byte a separator.
							if (state > 0) {
								// 区切り(FREQ_X)の検出
								switch (state) {
									case 2:
									case 3:
										if (bit < 16) {
											if (esc_val) ++esc1_cnt;
										} else if (cur_val == ((state == 2)? 1 : 0)) {
											++esc2_cnt;
										}
										break;
									default:
										break;
								}
								// 受信データ復調部
								if (cur_val == 0) {
									// Bits enter least significant first: a 1 is ORed in at bit,
									// and bit doubles either way. A 0 after exactly six 1s is a
									// 0x7E flag, which realigns byte boundaries until data starts.
									if (state >= 2) {
										bit <<= 1;
									}
									if (state <= 2) {
										if (cnt1 == 6) {
											state = 2;
											bit = 1;
											esc1_cnt = esc2_cnt = 0;
										}
										cnt1 = 0;
									}
								} else {
									if (state >= 2) {
										rd |= bit;
										bit <<= 1;
									}
									if ((state <= 2) && (cnt1 < 7)) ++cnt1;
								}
								// A byte is complete. State 4 counts down sync bytes; a separator
								// either opens the data (state 2 to 3) or ends the transmission;
								// otherwise state 3 stores a data byte.
								if ((state >= 2) && (bit == 256)) {
									if (state == 4) {
										if (--skip_cnt == 0) {
											state = 3;
										}
									} else if ((esc1_cnt >= 3) && (esc2_cnt >= 3)) {
										if (state == 3) {
											last = true;
											break loop;
										}
										r_msg.post(new Runnable() {
											@Override public void run() {
												r_msg.setText("");
											}
										});
										state = 3;
									} else if (state == 3) {
										// Every non-last block is exactly full, so reaching
										// DATA_SIZE_BC_1 + 2 bytes (first block) or DATA_SIZE_BC_2
										// + 2 bytes ends it. The byte just completed is the next
										// block's first sync byte and is dropped, and the clock
										// step that the break skips is taken here.
										if (r_frame_len == ((seq == -1)? DATA_SIZE_BC_1 + 2 : DATA_SIZE_BC_2 + 2)) {
											i_clock += 44100 / 300;
											break loop;
										}
										r_frame[r_frame_len++] = rd;
									}
									rd = 0;
									bit = 1;
									esc1_cnt = esc2_cnt = 0;
								}
							}
							i_clock += 44100 / 300;    // 1bitのサンプル数
						}
					}
					++i_adata;
					last_threshold = threshold;
				}
				// The recorder keeps running between blocks and is released only on failure, on
				// cancel or after the last block.
				if ((r_frame_len <= 0) || last) {
					in.stop();
					in.release();
				}
				if (stop == 2) break;
				recv_start.post(new Runnable() {
					@Override public void run() {
						dem_bc_end(last);
					}
				});
			}
		}
	}

	/**
	 * UI-thread handler for each broadcast block. It switches the worker to the other buffer and
	 * restarts it before decoding, so the next block is heard while this one is checked by CRC
	 * (with single-bit repair) and passed to get_data. An error on a non-last block sets stop = 3,
	 * so the running worker stops and its own call here ends the transfer.
	 */
	private void dem_bc_end(boolean last) {
		// stop 3 was set after an earlier block failed, and its error has already been shown.
		if (stop == 3) {
			trans_end();
		} else if (r_frame_len == -2) {
			show_toast(R.string.recv_cancelled);
			trans_end();
		} else {
			// Counts of 2 or less, including a lost block (0), fall through to the generic receive
			// error.
			switch (r_frame_len) {
				case -1:
				case 0:
				case 1:
				case 2:
					break;
				default:
					if ((r_frame_len > 1) && (inf != null)) {
						// The first block's info byte decides between text and file; the block
						// needs at least 6 bytes (text) or 8 (file), counts that include the CRC.
						if (seq == -1) {
							mode = ((r_frame[0] & INFO_T_F) != 0);
							if (r_frame_len < (mode? 6 : 8)) break;
						}
						++seq;
						byte[] cur_r_frame = r_frame;
						int size = r_frame_len;
						if (! last) {
							// 次のブロックを別のバッファに受信し始める
							r_frame = (r_frame == r_data_0)? r_data_1 : r_data_0;
							dem_bc_start();
						}
						size -= 2;
						// The CRC follows the data, low byte first.
						final int crc = (cur_r_frame[size] & 0x0FF) | ((cur_r_frame[size + 1] & 0x0FF) << 8);
						if (calc_crc(cur_r_frame, size) != crc) {
							// 1ビットの誤りなら訂正する
							int bit = 0;
							// Each data bit is flipped in turn and the CRC recomputed, size × 8
							// checks at most, so a 256-byte block needs up to 2048 CRC runs; bit
							// stays 0 only if none matched.
							for (int i = 0; i < size; ++i) {
								for (bit = 0x80; bit > 0; bit >>= 1) {
									cur_r_frame[i] ^= bit;
									if (calc_crc(cur_r_frame, size) == crc) break;
									cur_r_frame[i] ^= bit;
								}
								if (bit > 0) break;
							}
							if (bit == 0) {
								show_error(R.string.recv_com_err);
								if (last) {
									trans_end();
								} else {
									stop = 3;
								}
								return;
							}
						}
						// Broadcast blocks have no control byte, so the header starts at index 0.
						byte rslt = get_data(cur_r_frame, size, 0, last);
						if (id_delayed != 0) show_error(id_delayed);
						// Here CONT_ABORT means a local storage problem whose message id_delayed
						// has just shown.
						switch (rslt) {
							case CONT_DAT_ERR:
								show_error(R.string.recv_com_err);
								break;
							case CONT_ABORT:
								break;
							default:
								if (last) {
									recv_end();
								}
								return;
						}
						if (last) {
							trans_end();
						} else {
							stop = 3;
						}
						return;
					}
					break;
			}
			show_error(R.string.recv_com_err);
			trans_end();
		}
	}

	/**
	 * Broadcast modulator; one run sends s_frame. The first block gets a flag preamble and an
	 * opening separator, later blocks get four 0xAA sync bytes; the data follows, then the CRC low
	 * and high bytes, and the last block ends with a closing separator. Phase, sample count and
	 * playback carry over between runs so blocks play without a gap; the track stops and volume
	 * returns only after the last block or a failure.
	 */
	private class Mod_bc implements Runnable {
		@Override public void run() {
			int org_vol = 0, t = 0, samples = 0;
			for (;;) {
				try {
					mod_bc_trig.await();
				} catch (Exception ignored_ex) {
					return;
				}
				if (stop == 2) break;
				int i_data = 0;
				byte sd = 0;
				int bit = 256;
				int crc = 0, freq = 0, c300 = 0, i_adata = 0;
				int i_sin, d1, d2, w;
				int state, flags;
				// seq 0 begins the transmission: the volume is saved and set, and playback starts.
				if (seq == 0) {
					org_vol = aud_man.getStreamVolume(AudioManager.STREAM_SYSTEM);
					aud_man.setStreamVolume(AudioManager.STREAM_SYSTEM, my_vol, 0);
					out.play();
					t = 0;
					samples = 0;
					state = 0;
					flags = N_FLAGS;
				} else {
					state = 6;
					flags = 4;
				}
				// state: 0-flag, 1-区切り, 2-data, 3-crc_l, 4-crc_h, 5-終了, 6-同期, 7-最後の区切り
				for (;;) {
					if (stop > 0) {
						out.pause();
						try {
							Thread.sleep(100);
						} catch (Exception ignored_ex) {
						}
						out.flush();
						s_frame_len = -1;
						break;
					}
					// A new bit slot begins every 147 samples (44100 / 300).
					if (c300 == 0) {
						// Separator after the flags: bit keeps doubling from 256 to 32768, giving
						// four slots of FREQ_X and then four of FREQ_1. Data then starts with bit
						// set to 128, so the following shift yields 256 and loads the first byte.
						if ((state == 1) && (bit >= 256)) {
							if (bit < 256 * 16) {
								freq = FREQ_X;
							} else {
								freq = FREQ_1;
							}
							if (bit == 256 * 128) {
								state = 2;
								bit = 128;
							}
						} else if ((state == 7) && (bit >= 256)) {
							if (bit < 256 * 16) {
								freq = FREQ_X;
							} else {
								freq = FREQ_0;
							}
							if (bit == 256 * 128) {
								state = 5;
								bit = 128;
							}
						} else {
							// bit reaching 256 means a byte is done; the next byte is loaded and
							// sent from its least significant bit.
							if (bit == 256) {
								if (state == 5) {
									// Flushes the partial buffer; samples counts only audio that
									// was actually written.
									if ((i_adata > 0) && (! out_write(i_adata))) samples += i_adata;
									break;
								}
								switch (state) {
									case 0:
										sd = 0x7E;
										if (--flags == 0) {
											state = 1;
										}
										break;
									case 2:
										sd = s_frame[i_data];
										++i_data;
										if (i_data == s_frame_len) {
											state = 3;
										}
										break;
									case 3:
										crc = calc_crc(s_frame, s_frame_len);
										sd = (byte)(crc & 0x0FF);
										state = 4;
										break;
									case 4:
										sd = (byte)(crc >> 8);
										// The last block gets the closing separator. Other blocks
										// just end, so the next run continues with sync bytes.
										if (s_data_last == (seq & 1)) {
											state = 7;
										} else {
											state = 5;
										}
										break;
									case 6:
										sd = (byte)0xAA;
										if (--flags == 0) {
											state = 2;
										}
										break;
									default:
										break;
								}
								bit = 1;
							}
							if ((sd & bit) == 0) {
								freq = FREQ_0;
							} else {
								freq = FREQ_1;
							}
						}
						bit <<= 1;
						c300 = 44100 / 300;
					}
					--c300;
					// t is a phase accumulator in which 44100 is one full cycle; adding the
					// frequency each sample keeps the phase continuous across bit changes. w /
					// 44100 is the position in 1/1024 cycles (0..1023), and w % 44100 is the
					// fraction between table steps.
					t += freq;
					if (t >= 44100) t -= 44100;
					w = t << 10;
					i_sin = w / 44100;
					// The quarter index selects a mirrored or negated read of the quarter-wave
					// table; t = 11025 (a quarter cycle) gives i_sin = 256, case 1, d1 =
					// sin_tbl[256].
					switch (i_sin >> 8) {
						case 0:
							d1 = sin_tbl[i_sin];
							d2 = sin_tbl[i_sin + 1];
							break;
						case 1:
							d1 = sin_tbl[512 - i_sin];
							d2 = sin_tbl[512 - i_sin - 1];
							break;
						case 2:
							d1 = -sin_tbl[i_sin - 512];
							d2 = -sin_tbl[i_sin - 512 + 1];
							break;
						default:
							d1 = -sin_tbl[1024 - i_sin];
							d2 = -sin_tbl[1024 - i_sin - 1];
							break;
					}
					// Linear interpolation between d1 and d2, done in long to avoid overflow, then
					// shifted right by 10 back to 16-bit range.
					adata[i_adata] = (short)((((long)(d2 - d1) * (w % 44100)) / 44100 + d1) >> 10);
					if (++i_adata == adata.length) {
						if (out_write(adata.length)) {
							break;
						}
						samples += adata.length;
						i_adata = 0;
					}
				}
				// After the last block or a failure, the track stops and the code waits for
				// playback to finish before restoring volume; between blocks the track keeps
				// playing.
				if ((s_frame_len <= 0) || (s_data_last == (seq & 1))) {
					out.stop();
					if (s_frame_len > 0) {
						// 再生し終わるまで待つ (最大3秒)
						int rem = (samples - out.getPlaybackHeadPosition()) * 1000 / 44100 + 100;
						// Unplayed samples converted to ms plus 100; 4410 unplayed samples give
						// 100 + 100 = 200 ms. The wait is capped at 3 s.
						if (rem > 3000) rem = 3000;
						long end_time = System.currentTimeMillis() + rem;
						while ((out.getPlaybackHeadPosition() < samples) && (System.currentTimeMillis() <= end_time)) {
							try {
								Thread.sleep(5);
							} catch (Exception ignored_ex) {
							}
						}
					}
					aud_man.setStreamVolume(AudioManager.STREAM_SYSTEM, org_vol, 0);
				}
				if (stop == 2) break;
				send_start.post(new Runnable() {
					@Override public void run() {
						mod_bc_end();
					}
				});
			}
		}
	}

	/**
	 * UI-thread step after each broadcast block: -2 is an output failure (already reported), -1 a
	 * cancel, then a finished last block. Otherwise it switches to the other buffer, restarts the
	 * modulator at once and refills the freed buffer with the block after.
	 */
	private void mod_bc_end() {
		if (s_frame_len == -2) {
			trans_end();
		} else if (s_frame_len == -1) {
			show_toast(R.string.send_cancelled);
			trans_end();
		} else if (s_data_last == (seq & 1)) {
			show_toast(R.string.send_complete);
			trans_end();
		} else {
			++seq;
			if ((seq & 1) == 0) {
				s_frame = s_data_0;
				s_frame_len = s_data_0_len;
			} else {
				s_frame = s_data_1;
				s_frame_len = s_data_1_len;
			}
			// A negative length is the read error recorded by set_data.
			if (s_frame_len < 0) {
				show_error(R.string.read_err);
				trans_end();
			} else {
				mod_bc_start();
				// 送信中に次のブロックを用意する.
				if (s_data_last != (seq & 1)) {
					set_data();
				}
			}
		}
	}

	/**
	 * Point-to-point demodulator. Each run opens the recorder, finds the tone and bit clock the
	 * same way as Dem_bc, reads one frame between 0x7E flags with zero-bit removal and checks its
	 * CRC. r_frame_len ends as -2 when cancelled, -1 on timeout, 0 for a bad or oversized frame,
	 * or the payload length without the CRC.
	 */
	private class Dem implements Runnable {
		@Override public void run() {
			int[] last_lvl = new int[3], last_wlh = new int[N_WLH], last_dev = new int[N_DEV];
			for (;;) {
				try {
					dem_trig.await();
				} catch (Exception ignored_ex) {
					return;
				}
				if (stop == 2) break;
				long end_time = 0;
				// The deadline covers the wait for a frame and is pushed back on every bit after a
				// flag.
				if (timeout > 0) {
					end_time = System.currentTimeMillis() + timeout;
				}
				int lvl = 100, lvl_sum = 400;
				Arrays.fill(last_lvl, 100);
				int threshold = 0, last_threshold = 0;
				int state = 0;
				int n_adata = 0, i_adata = 0;
				int wstate = -1;    // 正の半波:0, 負の半波:1, 信号未検出:-1
				short from_adata_1 = 0, to_adata_1 = 0, to_adata_2 = 0;
				int i_from = 0, i_to = -2;
				int wlh_sum = 3 << 20;
				Arrays.fill(last_wlh, 1 << 20);
				int cur_val = -1;
				int i_clock = 0, dev_acc = 0;
				Arrays.fill(last_dev, 0);
				int sync = 0, no_carrier = 0, out_sync = 0;
				byte rd = 0;
				int bit = 0, cnt1 = 7;
				AudioRecord in = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100,
									 AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, in_size);
				in.startRecording();
				loop:for (;;) {
					if (stop > 0) {
						r_frame_len = -2;
						break;
					}
					if (i_adata == n_adata) {
						if ((timeout > 0) && (System.currentTimeMillis() > end_time)) {
							r_frame_len = -1;
							break;
						}
						i_from -= n_adata; i_to -= n_adata; i_clock -= n_adata;
						n_adata = in.read(adata, 0, adata.length);
						i_adata = 0;
					}
					if ((i_adata & 63) == 0) {
						// 直近の平均レベルから閾値を決める
						lvl_sum -= last_lvl[0];
						last_lvl[0] = last_lvl[1];
						last_lvl[1] = last_lvl[2];
						last_lvl[2] = lvl;
						int n;
						if (i_adata + 64 > n_adata) {
							n = n_adata - i_adata;
						} else {
							n = 64;
						}
						int sum = 0;
						for (int i = i_adata + n - 1; i >= i_adata; i--) {
							short d = adata[i];
							if (d < 0) {
								sum -= d;
							} else {
								sum += d;
							}
						}
						lvl = sum / n;
						lvl_sum += lvl;
						if ((threshold = lvl_sum >> 4) == 0) {
							threshold = 100;
						}
					}
					short w = adata[i_adata];
					if ((wstate < 0) && ((w >= threshold) || (w <= -threshold))) {
						if (w > 0) {
							wstate = 0;
						} else {
							wstate = 1;
						}
					}
					if (wstate >= 0) {
						if (i_adata == i_to + 1) {
							to_adata_2 = (threshold == last_threshold)? w : to_adata_1;
						}
						int v = (wstate == 0)? w : -w;
						if (v > -threshold) {
							if (v >= threshold) {
								to_adata_1 = w;
								i_to = i_adata;
							}
							from_adata_1 = w;
						} else {
							// 閾値を横切った点からゼロクロスの位置を補間する
							int div;
							if ((to_adata_1 != to_adata_2) && (threshold == last_threshold)) {
								int th = (wstate == 0)? threshold : -threshold;
								int div1 = ((to_adata_1 - th) << 10) / (to_adata_1 - to_adata_2);
								int div2 = ((th + w) << 10) / (w - from_adata_1);
								div = div1 + ((((i_adata - i_to) << 10) - div1 - div2) >> 1);
							} else {
								div = (to_adata_1 << 10) / (to_adata_1 - w);
							}
							final int i_zero = i_to + (((div >> 9) + 1) >> 1);
							last_wlh[N_WLH - 1] += ((i_to - i_from) << 10) + div;
							wlh_sum += last_wlh[N_WLH - 1];
							i_from = i_adata;
							int last_val = cur_val;
							if ((wlh_sum >= T_0_L) && (wlh_sum <= T_1_H)) {
								if (wlh_sum <= T_0_H) {
									cur_val = 0;
								} else if (wlh_sum >= T_1_L) {
									cur_val = 1;
								}
								no_carrier = 0;
							} else {
								// Carrier lost. A frame holding data ends as bad; otherwise
								// hunting restarts, and cur_val is cleared so the next tone is not
								// taken as a transition.
								if ((state > 0) && (no_carrier < 7)) {
									if (++no_carrier == 7) {
										if ((state == 3) && (r_frame_len > 2)) {
											r_frame_len = 0;
											break loop;
										}
										cur_val = -1;
										last_val = cur_val;
										state = 0;
									}
								}
								if (state == 0) {
									sync = 0;
									dev_acc = 0;
									Arrays.fill(last_dev, 0);
								}
							}
							if (cur_val != last_val) {
								final int i_trans = i_zero + ((cur_val == 0)? TRANS_ADJ : 0);
								final int dev = i_trans - i_clock;
								if (Math.abs(dev) > MAX_DEV) {
									if (state > 0) {
										if (++out_sync == N_OUT_SYNC) {
											if ((state == 3) && (r_frame_len > 2)) {
												r_frame_len = 0;
												break loop;
											}
											state = 0;
										}
									}
									if (state == 0) {
										i_clock = i_trans;
										sync = 0;
										dev_acc = 0;
										Arrays.fill(last_dev, 0);
									}
								} else {
									if ((state == 0) && (++sync == N_SYNC)) {
										state = 1;
									}
									out_sync = 0;
									dev_acc -= last_dev[0];
									System.arraycopy(last_dev, 1, last_dev, 0, N_DEV - 1);
									dev_acc += last_dev[N_DEV - 1] = dev;
									if (dev_acc < -ADJ_DEV) {
										i_clock--;
										dev_acc = 0;
										Arrays.fill(last_dev, 0);
									} else if (dev_acc > ADJ_DEV) {
										i_clock++;
										dev_acc = 0;
										Arrays.fill(last_dev, 0);
									}
								}
							}
							wlh_sum -= last_wlh[0];
							System.arraycopy(last_wlh, 1, last_wlh, 0, N_WLH - 1);
							last_wlh[N_WLH - 1] = ((i_adata - i_to) << 10) - div;
							from_adata_1 = w;
							to_adata_1 = w;
							i_to = i_adata;
							wstate ^= 1;
						}
						// Bits are sampled at the same point as in Dem_bc, 50 samples after the
						// predicted boundary.
						if (i_adata == i_clock + 6 + MAX_DEV) {
							if (state > 0) {
								if (cur_val == 0) {
									// 1が5個続いた後の0は挿入されたビットなので捨てる
									if ((state >= 2) && (cnt1 != 5)) {
										bit <<= 1;
									}
									if (cnt1 == 6) {					// フラグ(0x7E)
										// A flag must fall on a byte boundary: its leading 0 and
										// six 1s move bit from 1 to 128, and its closing 0 moves
										// it to 256. Otherwise a frame in progress is dropped and
										// reception waits for the next flag.
										if ((state >= 2) && (bit != 256)) {
											if ((state == 3) && (r_frame_len > 2)) {
												r_frame_len = 0;
												break loop;
											}
											state = 1;
										}
										if (state == 1) {
											state = 2;
											r_frame_len = 0;
										} else if (state == 3) {
											if (r_frame_len > 2) {
												r_frame_len -= 2;
												if (calc_crc(r_frame, r_frame_len) !=
														((r_frame[r_frame_len] & 0xFF) | ((r_frame[r_frame_len + 1] & 0xFF) << 8))) {
													r_frame_len = 0;
												}
												break loop;
											}
											state = 2;
											r_frame_len = 0;
										}
										rd = 0;
										bit = 1;
									}
									cnt1 = 0;
								} else {
									if (state >= 2) {
										rd |= bit;
										bit <<= 1;
									}
									if (cnt1 < 7) ++cnt1;
								}
								// Any bit after a flag counts as activity for the timeout.
								if (state >= 2) {
									if (timeout > 0) {
										end_time = System.currentTimeMillis() + timeout;
									}
									if (bit == 256) {
										if (r_msg_clr) {
											r_msg.post(new Runnable() {
												@Override public void run() {
													r_msg.setText("");
												}
											});
											r_msg_clr = false;
										}
										state = 3;
										// A frame longer than r_frame is rejected instead of being
										// written past the buffer.
										if (r_frame_len == r_frame.length) {
											r_frame_len = 0;
											break loop;
										}
										r_frame[r_frame_len++] = rd;
										rd = 0; bit = 1;
									}
								}
							}
							i_clock += 44100 / 300;    // 1bitのサンプル数
						}
					}
					++i_adata;
					last_threshold = threshold;
				}
				if (stop == 0) {
					// 無音になるまで待つ
					int sum;
					// Reads whole buffers until the mean absolute sample drops below 4096 (sum < n
					// << 12), so the other side's trailing flags are over before a reply goes out.
					do {
						if (stop > 0) {
							r_frame_len = -2;
							break;
						}
						n_adata = in.read(adata, 0, adata.length);
						sum = 0;
						for (int i = n_adata - 1; i >= 0; --i) {
							if (adata[i] < 0) {
								sum -= adata[i];
							} else {
								sum += adata[i];
							}
						}
					} while (sum >= (n_adata << 12));
				}
				in.stop();
				in.release();
				if (stop == 2) break;
				recv_start.post(new Runnable() {
					@Override public void run() {
						dem_end();
					}
				});
			}
		}
	}

	/**
	 * Point-to-point modulator. Each run sends s_frame once: N_FLAGS flags, then the data and CRC
	 * with a 0 inserted after every five 1s, then two closing flags, at the volume chosen in
	 * preferences. It then waits for playback to end, restores the volume and posts mod_end.
	 */
	private class Mod implements Runnable {
		@Override public void run() {
			for (;;) {
				try {
					mod_trig.await();
				} catch (Exception ignored_ex) {
					return;
				}
				if (stop == 2) break;
				// state: 0-flag, 1-data, 2-crc_l, 3-crc_h, 4, 5-flag, 6-終了
				int state = 0, flags = N_FLAGS, i_data = 0;
				byte sd = 0;
				int bit = 256;
				// Zero insertion starts with the first data byte and is switched off for the
				// closing flags, so only flags can show six 1s in a row.
				boolean zero_ins = false;
				int cnt1 = 0, crc = 0, freq = 0, c300 = 0, i_adata = 0, t = 0, samples = 0;
				int i_sin, d1, d2, w;
				int org_vol = aud_man.getStreamVolume(AudioManager.STREAM_SYSTEM);
				aud_man.setStreamVolume(AudioManager.STREAM_SYSTEM, my_vol, 0);
				out.play();
				for (;;) {
					if (stop > 0) {
						out.pause();
						try {
							Thread.sleep(100);
						} catch (Exception ignored_ex) {
						}
						out.flush();
						s_frame_len = -1;
						break;
					}
					if (c300 == 0) {
						// Checked before the next byte is loaded, so a 0 due after the last CRC
						// bit is still sent.
						if (zero_ins && (cnt1 == 5)) {
							// 1が5個続いたら0を挿入する
							freq = FREQ_0;
							cnt1 = 0;
						} else {
							if (bit == 256) {
								if (state == 6) {
									if ((i_adata > 0) && (! out_write(i_adata))) samples += i_adata;
									break;
								}
								switch (state) {
									case 0:
										sd = 0x7E;
										if (--flags == 0) {
											state = 1;
										}
										break;
									case 1:
										sd = s_frame[i_data];
										zero_ins = true;
										++i_data;
										if (i_data == s_frame_len) {
											state = 2;
										}
										break;
									case 2:
										crc = calc_crc(s_frame, s_frame_len);
										sd = (byte)(crc & 0x0FF);
										state = 3;
										break;
									case 3:
										sd = (byte)(crc >> 8);
										state = 4;
										break;
									case 4:
									case 5:
										sd = 0x7E;
										zero_ins = false;
										++state;
										break;
									default:
										break;
								}
								bit = 1;
							}
							if ((sd & bit) == 0) {
								freq = FREQ_0;
								cnt1 = 0;
							} else {
								freq = FREQ_1;
								if (zero_ins) cnt1++;
							}
							bit <<= 1;
						}
						c300 = 44100 / 300;
					}
					--c300;
					t += freq;
					if (t >= 44100) t -= 44100;
					w = t << 10;
					i_sin = w / 44100;
					switch (i_sin >> 8) {
						case 0:
							d1 = sin_tbl[i_sin];
							d2 = sin_tbl[i_sin + 1];
							break;
						case 1:
							d1 = sin_tbl[512 - i_sin];
							d2 = sin_tbl[512 - i_sin - 1];
							break;
						case 2:
							d1 = -sin_tbl[i_sin - 512];
							d2 = -sin_tbl[i_sin - 512 + 1];
							break;
						default:
							d1 = -sin_tbl[1024 - i_sin];
							d2 = -sin_tbl[1024 - i_sin - 1];
							break;
					}
					adata[i_adata] = (short)((((long)(d2 - d1) * (w % 44100)) / 44100 + d1) >> 10);
					if (++i_adata == adata.length) {
						if (out_write(adata.length)) {
							break;
						}
						samples += adata.length;
						i_adata = 0;
					}
				}
				out.stop();
				if (s_frame_len > 0) {
					// 再生し終わるまで待つ (最大3秒)
					int rem = (samples - out.getPlaybackHeadPosition()) * 1000 / 44100 + 100;
					if (rem > 3000) rem = 3000;
					long end_time = System.currentTimeMillis() + rem;
					while ((out.getPlaybackHeadPosition() < samples) && (System.currentTimeMillis() <= end_time)) {
						try {
							Thread.sleep(5);
						} catch (Exception ignored_ex) {
						}
					}
				}
				aud_man.setStreamVolume(AudioManager.STREAM_SYSTEM, org_vol, 0);
				if (stop == 2) break;
				send_start.post(new Runnable() {
					@Override public void run() {
						mod_end();
					}
				});
			}
		}
	}

	// HDLC(X.25)方式のCRC-16
	private int calc_crc(byte[] data, int length) {
		// Byte-wise form of the reflected CCITT polynomial: start at 0xFFFF and invert at the end;
		// c stays within 16 bits because t is one byte. A single 0x00 byte gives c = 0x0F87 and a
		// result of 0xF078.
		int c = 0xFFFF;
		for (int i = 0; i < length; ++i) {
			int t = (c & 0xFF) ^ (data[i] & 0xFF);
			t ^= (t << 4) & 0xFF;
			c = ((c >> 8) | (t << 8)) ^ (t >> 4) ^ (t << 3);
		}
		return 0xFFFF ^ c;
	}

	/**
	 * Writes n samples of adata, retrying partial writes up to 100 times 10 ms apart. Returns
	 * false on success; on giving up it posts an error, sets s_frame_len = -2 and returns true so
	 * the modulator stops.
	 */
	private boolean out_write(int n) {
		int n_sum = 0;
		for (int i = 0;;) {
			int n_wrt = out.write(adata, n_sum, n - n_sum);
			n_sum += n_wrt;
			if (n_sum == n) {
				return false;
			}
			if (++i < 100) {
				try {
					Thread.sleep(10);
				} catch (Exception ignored_ex) {
				}
			} else {
				// 変調スレッドから呼ばれるので表示はUIスレッドで
				send_start.post(new Runnable() {
					@Override public void run() {
						show_error(R.string.aud_out_err);
					}
				});
				s_frame_len = -2;
				return true;
			}
		}
	}

	/**
	 * Runs after a frame has been sent. The sender ends after FIN or ABORT and otherwise listens
	 * for a reply; the receiver ends after sending DAT_ERR (with an error message) or ABORT and
	 * otherwise listens for the next frame.
	 */
	private void mod_end() {
		if (s_frame_len == -2) {
			trans_end();
		} else if (s_frame_len == -1) {
			show_toast(func? R.string.send_cancelled : R.string.recv_cancelled);
			trans_end();
		} else {
			// A deferred message, such as the file error behind an ABORT, is shown once the frame
			// has gone out.
			if (id_delayed != 0) show_error(id_delayed);
			if (func) {
				switch (s_frame[0]) {
					case CONT_FIN:
						show_toast(R.string.send_complete);
						trans_end();
						break;
					case CONT_ABORT:
						trans_end();
						break;
					default:
						dem_start();
						break;
				}
			} else {
				switch (s_frame[0]) {
					// No break here: DAT_ERR also ends the transfer.
					case CONT_DAT_ERR:
						show_error(R.string.recv_com_err);
					case CONT_ABORT:
						trans_end();
						break;
					default:
						dem_start();
						break;
				}
			}
		}
	}

	/**
	 * Runs the stop-and-wait exchange on the UI thread after each received frame, choosing the
	 * next frame to send or ending the transfer.
	 */
	private void dem_end() {
		if (r_frame_len == -2) {
			show_toast(func? R.string.send_cancelled : R.string.recv_cancelled);
			trans_end();
		} else if (func) {
			if (r_frame_len > 0) {
				byte w = r_frame[0];
				// A response for the current block (low bits equal to seq & 3) advances to FIN or
				// to the next block. Any other response means the receiver still expects the
				// current block, which is resent without using up a try.
				if (((w & CONT_RESP) != 0) && ((w & CONT_CMD) == 0)) {
					if ((w & 3) == (seq & 3)) {
						s_msg.setText("");
						if (s_data_last == (seq & 1)) {
							send_cmd_res(CONT_FIN);
						} else {
							++seq;
							if ((seq & 1) == 0) {
								s_frame = s_data_0;
								s_frame_len = s_data_0_len;
							} else {
								s_frame = s_data_1;
								s_frame_len = s_data_1_len;
							}
							if (s_frame_len < 0) {
								// The read error is first reported to the receiver with ABORT and
								// is shown after that frame has been sent.
								id_delayed = R.string.read_err;
								send_cmd_res(CONT_ABORT);
							} else {
								n_tries = N_TRIES_2;
								mod_start();
								// 送信中に次のブロックを用意する.
								if (s_data_last != (seq & 1)) {
									set_data();
								}
							}
						}
						return;
					}
					s_msg.setText(R.string.retrying);
					if ((seq & 1) == 0) {
						s_frame = s_data_0;
						s_frame_len = s_data_0_len;
					} else {
						s_frame = s_data_1;
						s_frame_len = s_data_1_len;
					}
					mod_start();
					return;
				}
				switch (w) {
					case CONT_DAT_ERR:
						show_error(R.string.send_com_err);
						trans_end();
						return;
					case CONT_ABORT:
						show_error(R.string.send_aborted);
						trans_end();
						return;
					default:
						break;
				}
			}
			// Timeout, bad frame or unexpected reply: give up after n_tries attempts, or else send
			// DAT_ERR, to which the receiver answers by repeating its acknowledgement.
			if (--n_tries == 0) {
				show_error(R.string.send_com_err);
				trans_end();
			} else {
				s_msg.setText(R.string.retrying);
				send_cmd_res(CONT_DAT_ERR);
			}
		} else {
			boolean retry = true;
			switch (r_frame_len) {
				// Timeout. Once the inflater has been closed (all data received), a missing FIN
				// still counts as success.
				case -1:
					if (inf == null) {
						recv_end();
					} else {
						show_error(R.string.recv_com_err);
						trans_end();
					}
					return;
				case 0:
					break;
				default:
					byte w = r_frame[0];
					boolean last = ((w & CONT_LAST) != 0);
					switch (w) {
						case CONT_DAT_ERR:
							break;
						case CONT_FIN:
							if (inf == null) {
								recv_end();
								return;
							}
							break;
						case CONT_ABORT:
							show_error(R.string.recv_aborted);
							trans_end();
							return;
						default:
							// A data frame is accepted only if it holds more than the control
							// byte, has no CONT_FIRST once a block has been taken, carries the
							// next sequence number and data is still expected. Duplicates fall
							// through and get the previous acknowledgement again.
							if ((r_frame_len != 1) && (
									(seq < 0) || ((w & CONT_FIRST) == 0))
									&& ((w & 3) == ((seq + 1) & 3)) && (inf != null)) {
								if (seq == -1) {
									// The minimum lengths below exclude the CRC but include the
									// control byte: 1 + 1 + 4 = 6 header bytes for text and 8 for
									// a file, so at least one byte more is required.
									mode = ((r_frame[1] & INFO_T_F) != 0);
									// 最初のブロックは情報とサイズ(, 名前の長さ)を含む
									if (r_frame_len < (mode? 7 : 9)) {
										break;
									}
									// Once data flows, the receiver gives up after 60 s without a
									// frame, and after 10 s once the last block is in.
									timeout = R_TIMEOUT_1;
								}
								if (last) {
									timeout = R_TIMEOUT_2;
								}
								retry = false;
								r_msg.setText("");
								++seq;
								byte rslt = get_data(r_frame, r_frame_len, 1, last);
								// A non-zero result (DAT_ERR or ABORT) is sent instead of an
								// acknowledgement.
								if (rslt != 0) {
									send_cmd_res(rslt);
									return;
								}
							}
							break;
					}
					break;
			}
			if (retry) {
				r_msg.setText(R.string.retrying);
			}
			// Acknowledges the last accepted block. With seq still -1 the low bits are 3, which
			// the sender never expects for block 0.
			send_cmd_res((byte)(CONT_RESP | (seq & 3)));
		}
	}

	/**
	 * Consumes one block's payload starting at i_b, which is after the control byte in
	 * point-to-point mode. Block 0 carries the header, a file name may follow across blocks, and
	 * the rest goes to the inflater: text grows in memory, file data is written in 1024-byte
	 * pieces. Returns 0, CONT_DAT_ERR for a malformed stream, or CONT_ABORT for a local storage
	 * problem with its message in id_delayed.
	 */
	private byte get_data(byte[] buff, int length, int i_b, boolean last) {
		int len;
		if (seq == 0) {
			// The size is a big-endian int right after the info byte, the layout set_data writes.
			data_size = ByteBuffer.wrap(buff).getInt(i_b + 1);
			if (data_size < 0) {
				return CONT_DAT_ERR;
			}
			i_b += 5;
			received = 0;
			if (mode) {
				r_text.setEnabled(false);
				r_text.setTextColor(r_text_color_def);
				r_scroll.setBackgroundDrawable(r_text_back_def);
				r_text_base.setVisibility(View.VISIBLE);
				// The text buffer starts at no more than 1 KB and doubles as needed, never beyond
				// the declared size.
				this.buff = new byte[Math.min(data_size, 1024)];
			} else {
				name_len = ByteBuffer.wrap(buff).getShort(i_b);
				if (name_len < 0) {
					return CONT_DAT_ERR;
				}
				i_b += 2;
				this.buff = new byte[name_len];
				i_name = 0;
				r_file_base.setVisibility(View.VISIBLE);
				// Storage problems are reported to the sender as ABORT and shown later through
				// id_delayed.
				String state = Environment.getExternalStorageState();
				if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
					id_delayed = R.string.read_only;
				} else if (! state.equals(Environment.MEDIA_MOUNTED)) {
					id_delayed = R.string.unmounted;
				} else if (! r_dir.isDirectory()) {
					id_delayed = R.string.dir_not_found;
				} else if (! r_dir.canWrite()) {
					id_delayed = R.string.dir_read_only;
				}
				if (id_delayed != 0) {
					return CONT_ABORT;
				}
			}
			prog_back.setVisibility(View.VISIBLE);
			if (cont_cont != null) cont_cont.setForeground(null);
		}
		// The name is collected across blocks until name_len bytes are in.
		if ((! mode) && (i_name < name_len)) {
			len = name_len - i_name;
			if (len > length - i_b) len = length - i_b;
			System.arraycopy(buff, i_b, this.buff, i_name, len);
			i_name += len;
			i_b += len;
			if (i_name == name_len) {
				String name = null;
				try {
					name = new String(this.buff, "UTF-16BE");
				} catch (UnsupportedEncodingException ignored_ex) {}
				// 保存先の外に書き込まれないよう区切り文字を置き換える
				if (name != null) name = name.replace(File.separatorChar, '_');
				r_name.setText(name);
				r_file = new File(r_dir, name);
				if (tmp_name = r_file.exists()) {
					// 同名のファイルがあるときは一時ファイルに受信する
					try {
						// Temporary names are a dot and seven digits (.0000000, .0000001 and so
						// on); the first name that createNewFile can create is taken.
						for (int i = 0;; ++i) {
							tmp_file = new File(r_dir, "." + String.format("%07d", i));
							if (tmp_file.createNewFile()) break;
						}
					} catch (IOException ex) {
						id_delayed = R.string.create_err;
					}
				} else {
					tmp_file = r_file;
				}
				if (id_delayed == 0) {
					try {
						r_stream = new FileOutputStream(tmp_file);
					} catch (FileNotFoundException ex) {
						id_delayed = R.string.create_err;
					}
				}
				if (id_delayed != 0) {
					return CONT_ABORT;
				}
				// From here on buff receives inflated file data in 1024-byte pieces.
				this.buff = new byte[1024];
			}
		}
		if (i_b < length) {
			inf.setInput(buff, i_b, length - i_b);
			boolean error = false;
			// Runs until the inflater needs more input or the compressed stream ends.
			while ((! inf.finished()) && (! inf.needsInput())) {
				len = data_size - received;
				if (len != 0) {
					if (mode) {
						// The text buffer doubles when full, capped at data_size; for a 3000-byte
						// text it grows from 1024 to 2048, then to 3000.
						if (received == this.buff.length) {
							this.buff = Arrays.copyOf(this.buff,
									(int)Math.min(data_size, (long)this.buff.length * 2));
						}
						if (len > this.buff.length - received) {
							len = this.buff.length - received;
						}
						try {
							len = inf.inflate(this.buff, received, len);
						} catch (DataFormatException ex) {
							error = true;
							break;
						}
					} else {
						if (len > 1024) {
							len = 1024;
						}
						try {
							len = inf.inflate(this.buff, 0, len);
						} catch (DataFormatException ex) {
							error = true;
							break;
						}
						try {
							r_stream.write(this.buff, 0, len);
						} catch (IOException ex) {
							id_delayed = R.string.write_err;
							return CONT_ABORT;
						}
					}
					received += len;
					continue;
				}
				// 全データ受信後に余分なデータがないことを確かめる
				int rc;
				try {
					rc = inf.inflate(inf_dmy);
				} catch (DataFormatException ex) {
					error = true;
					break;
				}
				if (rc > 0) {
					error = true;
					break;
				}
			}
			if (! error) {
				// Success needs the stream to end exactly with the last block, with the declared
				// size reached and no input left over; ending early or late is a data error.
				// Setting inf to null tells dem_end that all data has arrived.
				if (inf.finished()) {
					if ((received >= data_size) && last && (inf.getRemaining() <= 0)) {
						inf.end();
						inf = null;
					} else {
						error = true;
					}
				} else if (last) {
					error = true;
				}
			}
			if (error) {
				return CONT_DAT_ERR;
			}
		}
		// Progress is scaled to 0..256 as (received << 8) / data_size, so 300 of 1200 bytes gives
		// 64; an empty payload shows 256.
		prog.setProgress((data_size == 0)? 256 : (int)(((long)received << 8) / data_size));
		if (mode) {
			// サロゲートペアの途中で切れないようにする
			len = received & ~1;
			// Text is cut to whole UTF-16 units, and a trailing high surrogate (first byte
			// 0xD8..0xDB) waits for its partner.
			if ((len >= 2) && ((this.buff[len - 2] & 0xFC) == 0xD8)) {
				len -= 2;
			}
			String txt = null;
			try {
				txt = new String(this.buff, 0, len, "UTF-16BE");
			} catch (UnsupportedEncodingException ignored_ex) {}
			// The display is replaced with everything decoded so far, with the read-only filter
			// lifted for the write.
			r_text_ed.setFilters(NO_FILTERS);
			r_text_ed.replace(0, r_text_ed.length(), txt);
			r_text_ed.setFilters(r_text_filter);
		}
		return 0;
	}

	/**
	 * Completes a reception. For a file stored under a temporary name it asks whether to rename,
	 * replace or cancel, and returns; each choice clears tmp_name and calls back here. Otherwise
	 * tmp_file is cleared so that trans_end keeps the file, then success is shown.
	 */
	private void recv_end() {
		if (! mode) {
			if (tmp_name) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setTitle(R.string.name_dup_ttl);
				LinearLayout main = (LinearLayout)View.inflate(this, R.layout.name_dup, null);
				builder.setView(main);
				builder.setCancelable(false);
				((TextView)main.findViewById(R.id.r_name)).setText(r_file.getName());
				Button button = (Button)main.findViewById(R.id.name_dup_ren);
				button.setOnClickListener(new name_dup_ren_OnClickListener());
				// All three buttons are set to the width of the widest one.
				button.measure(0, 0);
				int w = button.getMeasuredWidth();
				button = (Button)main.findViewById(R.id.name_dup_rep);
				button.setOnClickListener(new name_dup_rep_OnClickListener());
				button.measure(0, 0);
				if (button.getMeasuredWidth() > w) {
					w = button.getMeasuredWidth();
				}
				button = (Button)main.findViewById(R.id.name_dup_can);
				button.setOnClickListener(new name_dup_can_OnClickListener());
				button.measure(0, 0);
				if (button.getMeasuredWidth() > w) {
					w = button.getMeasuredWidth();
				}
				((Button)main.findViewById(R.id.name_dup_ren)).setWidth(w);
				((Button)main.findViewById(R.id.name_dup_rep)).setWidth(w);
				((Button)main.findViewById(R.id.name_dup_can)).setWidth(w);
				name_dup_dialog = builder.create();
				name_dup_dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				name_dup_dialog.setOnKeyListener(dialog_key_listener);
				name_dup_dialog.setOnDismissListener(dialog_dismiss_listener);
				name_dup_dialog.show();
				return;
			}
			tmp_file = null;
		}
		show_toast(R.string.recv_complete);
		trans_end();
	}

	private class name_dup_can_OnClickListener implements View.OnClickListener {
		@Override public void onClick(View v) {
			cancel_name_dup();
		}
	}

	/**
	 * Cancel discards the received data: the temporary file is deleted before the reception
	 * completes.
	 */
	private void cancel_name_dup() {
		name_dup_dialog.dismiss();
		tmp_file.delete();
		tmp_name = false;
		recv_end();
	}

	/**
	 * Asks for a new name for the received file. The OK button gets its own listener after show(),
	 * so the dialog stays open when the name is rejected.
	 */
	private class name_dup_ren_OnClickListener implements View.OnClickListener {
		@Override public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(Otode.this);
			builder.setTitle(R.string.rename);
			LinearLayout main = (LinearLayout)View.inflate(Otode.this, R.layout.rename, null);
			builder.setView(main);
			rename_name = (EditText)main.findViewById(R.id.name);
			rename_name.setText(r_file.getName());
			rename_name.setFilters(new InputFilter[] {new file_InputFilter()});
			builder.setPositiveButton(R.string.ok, null);
			builder.setNegativeButton(R.string.can, null);
			rename_dialog = builder.create();
			Window w = rename_dialog.getWindow();
			w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			rename_dialog.setOnKeyListener(dialog_key_listener);
			rename_dialog.setOnDismissListener(dialog_dismiss_listener);
			rename_dialog.show();
			// OKボタンで自動的に閉じないようにリスナーを差し替える
			w.getDecorView().findViewById(android.R.id.button1).setOnClickListener(new rename_OnClickListener());
		}
	}

	/**
	 * Drops separator characters from typed or pasted text and keeps their spans; returning null
	 * accepts input that contains none.
	 */
	private class file_InputFilter implements InputFilter {
		@Override public CharSequence filter(CharSequence src, int p0, int p1, Spanned dst, int p2, int p3) {
			for (int i = p0; i < p1; ++i) {
				if (src.charAt(i) == File.separatorChar) {
					// removing invalid characters
					StringBuilder b = new StringBuilder(p1 - p0);
					for (i = p0; i < p1; ++i) {
						if (src.charAt(i) != File.separatorChar) {
							b.append(src.charAt(i));
						}
					}
					if (src instanceof Spanned) {
						SpannableString s = new SpannableString(b);
						TextUtils.copySpansFrom((Spanned)src, p0, p1, null, s, 0);
						return s;
					} else {
						return b;
					}
				}
			}
			return null;
		}
	}

	/**
	 * Checks the new name, reserves it with createNewFile and moves the temporary file there; if
	 * the name is taken, it asks whether to replace that file.
	 */
	private class rename_OnClickListener implements View.OnClickListener {
		@Override public void onClick(View v) {
			int id_msg;
			String name = rename_name.getText().toString().trim();
			if (name.length() == 0) {
				id_msg = R.string.name_empty;
			} else if (name.equals(r_file.getName())) {
				id_msg = R.string.unchanged;
			} else {
				for (int i = 0; i < name.length(); ++i) {
					if (name.charAt(i) == File.separatorChar) {
						show_error(String.format(getString(R.string.file_sep), File.separatorChar));
						return;
					}
				}
				new_file = new File(r_dir, name);
				id_msg = R.string.ren_err;
				try {
					// createNewFile fails when the name exists; success reserves the name for
					// renameTo.
					if (! new_file.createNewFile()) {
						final AlertDialog.Builder builder = new AlertDialog.Builder(Otode.this);
						builder.setIcon(android.R.drawable.ic_dialog_alert);
						builder.setTitle(R.string.name_dup_ttl);
						builder.setMessage(R.string.rename_dup);
						builder.setPositiveButton(R.string.name_dup_rep, new rename_dup_OnClickListener());
						builder.setNegativeButton(R.string.can, null);
						rename_dup_dialog = builder.create();
						rename_dup_dialog.setOnKeyListener(dialog_key_listener);
						rename_dup_dialog.setOnDismissListener(dialog_dismiss_listener);
						rename_dup_dialog.show();
						return;
					}
					if (tmp_file.renameTo(new_file)) {
						rename_dialog.dismiss();
						name_dup_dialog.dismiss();
						tmp_name = false;
						recv_end();
						return;
					}
					// The rename failed, so the empty placeholder is removed.
					new_file.delete();
					id_msg = R.string.ren_err;
				} catch (IOException ignored_ex) {}
			}
			show_error(id_msg);
		}
	}

	private class rename_dup_OnClickListener implements DialogInterface.OnClickListener {
		@Override public void onClick(DialogInterface dl, int which) {
			if (tmp_file.renameTo(new_file)) {
				rename_dialog.dismiss();
				name_dup_dialog.dismiss();
				tmp_name = false;
				recv_end();
			} else {
				show_error(R.string.rep_err);
			}
		}
	}

	/**
	 * Replaces the existing file with the received one.
	 */
	private class name_dup_rep_OnClickListener implements View.OnClickListener {
		@Override public void onClick(View v) {
			name_dup_dialog.dismiss();
			if (tmp_file.renameTo(r_file)) {
				tmp_name = false;
				recv_end();
			} else {
				show_error(R.string.rep_err);
			}
		}
	}

	/**
	 * Fills the send buffer for block seq + 1, s_data_0 for even numbers and s_data_1 for odd.
	 * Block 0 starts with the header (CONT_FIRST in point-to-point, the info flag, the big-endian
	 * size and, for files, the name length); later point-to-point blocks start with seq & 3. Name
	 * bytes come next, then compressed data until the block is full or the deflater ends, which
	 * makes it the last block. A read error stores length -1.
	 */
	private void set_data() {
		// Block 0 holds at most 64 bytes; later blocks 512 (point-to-point) or 256 (broadcast).
		int max_len = DATA_SIZE_1;
		int next_seq = seq + 1;
		byte[] s_data;
		if ((next_seq & 1) == 0) {
			s_data = s_data_0;
		} else {
			s_data = s_data_1;
		}
		int size = 0;
		if (next_seq == 0) {
			s_data_last = -1;
			if (method) {
				s_data[0] = CONT_FIRST;
				size = 1;
			}
			s_data[size] = mode? INFO_T_F : 0;
			ByteBuffer.wrap(s_data).putInt(size + 1, data_size);
			size += 5;
			if (! mode) {
				i_name = 0;
				ByteBuffer.wrap(s_data).putShort(size, name_len);
				size += 2;
			}
		} else {
			if (method) {
				s_data[0] = (byte)(next_seq & 3);
				size = 1;
			}
			if (method) {
				max_len = DATA_SIZE_2;
			} else {
				max_len = DATA_SIZE_BC_2;
			}
		}
		int n;
		if (! mode) {
			if (i_name < name_len) {
				n = name_len - i_name;
				if (n > max_len - size) {
					n = max_len - size;
				}
				System.arraycopy(buff, i_name, s_data, size, n);
				i_name += n;
				size += n;
				if (i_name == name_len) {
					buff = new byte[1024];
				}
			}
			// Keeps deflating until the block is full or the stream ends; broadcast receivers rely
			// on every non-last block being full.
			do {
				if (size >= max_len) {
					break;
				}
				// File content is fed in 1024-byte pieces, and end of file finishes the deflater
				// so it flushes what it holds.
				if (def.needsInput()) {
					try {
						n = s_stream.read(buff);
					} catch (IOException ex) {
						if ((next_seq & 1) == 0) {
							s_data_0_len = -1;
						} else {
							s_data_1_len = -1;
						}
						return;
					}
					if (n == -1) {
						def.finish();
					} else {
						def.setInput(buff, 0, n);
					}
				}
				n = def.deflate(s_data, size, max_len - size);
				size += n;
			} while (! def.finished());
		} else {
			n = def.deflate(s_data, size, max_len - size);
			size += n;
		}
		// The deflater is done, so this is the last block: its parity is recorded and the
		// point-to-point control byte gets CONT_LAST.
		if (def.finished()) {
			def.end();
			def = null;
			s_data_last = next_seq & 1;
			if (method) s_data[0] |= CONT_LAST;
		}
		if ((next_seq & 1) == 0) {
			s_data_0_len = size;
		} else {
			s_data_1_len = size;
		}
	}

	/**
	 * Sends a one-byte command or response through the point-to-point modulator.
	 */
	private void send_cmd_res(byte w) {
		cmd_res[0] = w;
		s_frame = cmd_res;
		s_frame_len = 1;
		mod_start();
	}

	/**
	 * Restores the idle UI and frees the transfer's resources. On the receive side it deletes
	 * tmp_file if it is still set, which removes an unfinished or cancelled download. The start
	 * button stays disabled in its default colours for 500 ms.
	 */
	private void trans_end() {
		send.setEnabled(true);
		recv.setEnabled(true);
		p2p.setEnabled(true);
		bc.setEnabled(true);
		buff = null;
		if (func) {
			if ((! mode) && (s_stream != null)) {
				try {
					s_stream.close();
				} catch (IOException ignored_ex) {
				}
			}
			if (def != null) {
				def.end();
				def = null;
			}
			s_frame = null; s_data_0 = null; s_data_1 = null;
			send_start.setText(R.string.send_start);
			send_start.setEnabled(false);
			send_start.setTextColor(btn_color_def);
			send_start.setBackgroundDrawable(btn_back_def);
			text.setEnabled(true);
			file.setEnabled(true);
			s_text.setEnabled(true);
			sel_file.setEnabled(true);
			s_msg.setText("");
			send_start.postDelayed(new Runnable() {
				@Override public void run() {
					send_start.setEnabled(true);
					send_start.setTextColor(btn_colors);
					send_start.setBackgroundDrawable(btn_back);
				}
			}, 500);
		} else {
			if (! mode) {
				if (r_stream != null) {
					try {
						r_stream.close();
					} catch (IOException ignored_ex) {
					}
				}
				if (tmp_file != null) {
					tmp_file.delete();
					tmp_file = null;
				}
			}
			if (inf != null) {
				inf.end();
				inf = null;
			}
			r_frame = null; r_data_0 = null; r_data_1 = null;
			if (method) {
				prog_back.setVisibility(View.INVISIBLE);
				if (cont_cont != null) cont_cont.setForeground(cont_ovl);
			} else {
				prog_back.postDelayed(new Runnable() {
					@Override public void run() {
						prog_back.setVisibility(View.INVISIBLE);
						if (cont_cont != null) {
							cont_cont.setForeground(cont_ovl);
						}
					}
				}, 100);
			}
			recv_start.setText(R.string.recv_start);
			recv_start.setEnabled(false);
			recv_start.setTextColor(btn_color_def);
			recv_start.setBackgroundDrawable(btn_back_def);
			save_dir.setEnabled(true);
			r_text.setEnabled(true);
			r_text.setTextColor(r_text_colors);
			Selection.setSelection(r_text_ed, 0);
			r_msg.setText("");
			recv_start.postDelayed(new Runnable() {
				@Override public void run() {
					recv_start.setEnabled(true);
					recv_start.setTextColor(btn_colors);
					recv_start.setBackgroundDrawable(btn_back);
				}
			}, 500);
		}
		window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		trans = false;
	}

	/**
	 * Opens SelFile to pick a save directory; onActivityResult takes the directory from result
	 * code 2.
	 */
	private class save_dir_OnClickListener implements View.OnClickListener {
		@Override public void onClick(View v) {
			Intent intent = new Intent(Otode.this, SelFile.class);
			intent.putExtra("dir", true);
			intent.putExtra("ini_dir", r_dir);
			startActivityForResult(intent, 0);
		}
	}

	private class sel_file_OnClickListener implements View.OnClickListener {
		@Override public void onClick(View v) {
			Intent intent = new Intent(Otode.this, SelFile.class);
			intent.putExtra("dir", false);
			if (s_file != null) intent.putExtra("ini_dir", s_file.getParentFile());
			startActivityForResult(intent, 0);
		}
	}

	private void show_toast(int id_msg) {
		Toast toast = Toast.makeText(this, id_msg, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	private void show_error(int id_msg) {
		show_error(getString(id_msg));
	}

	private void show_error(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(R.string.err);
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.ok, null);
		error_dialog = builder.create();
		error_dialog.setOnKeyListener(dialog_key_listener);
		error_dialog.setOnDismissListener(dialog_dismiss_listener);
		error_dialog.show();
	}

	/**
	 * Worker threads are created once and reused; each one loops on its barrier until onPause
	 * stops it.
	 */
	private void prepare_mod() {
		if (mod_thread == null) {
			mod_thread = new Thread(new Mod());
			mod_thread.setPriority(Thread.NORM_PRIORITY + 1);
			mod_thread.start();
		}
	}

	private void prepare_mod_bc() {
		if (mod_bc_thread == null) {
			mod_bc_thread = new Thread(new Mod_bc());
			mod_bc_thread.setPriority(Thread.NORM_PRIORITY + 1);
			mod_bc_thread.start();
		}
	}

	private void prepare_dem() {
		if (dem_thread == null) {
			dem_thread = new Thread(new Dem());
			dem_thread.setPriority(Thread.NORM_PRIORITY + 1);
			dem_thread.start();
		}
	}

	private void prepare_dem_bc() {
		if (dem_bc_thread == null) {
			dem_bc_thread = new Thread(new Dem_bc());
			dem_bc_thread.setPriority(Thread.NORM_PRIORITY + 1);
			dem_bc_thread.start();
		}
	}

	/**
	 * Blocks the UI thread until the modulator reaches its barrier, then both go on; if the
	 * barrier is broken, the exception is ignored and no run starts.
	 */
	private void mod_start() {
		try {
			mod_trig.await();
		} catch (Exception ignored_ex) {
		}
	}

	private void mod_bc_start() {
		try {
			mod_bc_trig.await();
		} catch (Exception ignored_ex) {
		}
	}

	private void dem_start() {
		try {
			dem_trig.await();
		} catch (Exception ignored_ex) {
		}
	}

	private void dem_bc_start() {
		try {
			dem_bc_trig.await();
		} catch (Exception ignored_ex) {
		}
	}

	/**
	 * Received-text view. It keeps drags from the outer scroll view, copies its background state
	 * onto r_scroll while idle, and hides cut, paste and input-method items in its context menu.
	 */
	public static final class RText extends EditText {
		private Otode otode;

		public RText(Context context, AttributeSet attrs) {
			super(context, attrs);
			otode = (Otode)context;
		}

		@Override public boolean onTouchEvent(MotionEvent ev) {
			otode.scroll.requestDisallowInterceptTouchEvent(true);
			return super.onTouchEvent(ev);
		}

		@Override protected void drawableStateChanged() {
			super.drawableStateChanged();
			// During a transfer get_data sets a fixed background, which is left alone here.
			if (! otode.trans) {
				otode.text_back.setState(getDrawableState());
				otode.r_scroll.setBackgroundDrawable(otode.text_back.getCurrent());
			}
		}

		@Override protected void onCreateContextMenu(ContextMenu menu) {
			super.onCreateContextMenu(menu);
			MenuItem item;
			item = menu.findItem(android.R.id.cut);
			if (item != null) {
				item.setVisible(false);
			}
			item = menu.findItem(android.R.id.paste);
			if (item != null) {
				item.setVisible(false);
			}
			item = menu.findItem(android.R.id.switchInputMethod);
			if (item != null) {
				item.setVisible(false);
			}
		}
	}

	/**
	 * Replaces every edit with the text it would replace, so input leaves the content unchanged.
	 */
	private class r_text_InputFilter implements InputFilter {
		@Override public CharSequence filter(CharSequence src, int p0, int p1, Spanned dst, int p2, int p3) {
			return dst.subSequence(p2, p3);
		}
	}

	/**
	 * Send-text field. It handles touch like RText, copies its background state onto s_scroll, and
	 * refuses focus while dis_scroll is set.
	 */
	public static final class SText extends EditText {
		private Otode otode;

		public SText(Context context, AttributeSet attrs) {
			super(context, attrs);
			otode = (Otode)context;
		}

		@Override public boolean onTouchEvent(MotionEvent ev) {
			otode.scroll.requestDisallowInterceptTouchEvent(true);
			return super.onTouchEvent(ev);
		}

		@Override protected void drawableStateChanged() {
			super.drawableStateChanged();
			otode.text_back.setState(getDrawableState());
			otode.s_scroll.setBackgroundDrawable(otode.text_back.getCurrent());
		}

		@Override public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
			return otode.dis_scroll? false : super.requestFocus(direction, previouslyFocusedRect);
		}
	}

	/**
	 * Outer scroll view of the page. It chooses the label set of the mode buttons by width and
	 * sizes the visible text box.
	 */
	public static final class Scroll extends ScrollView {
		private Otode otode;

		public Scroll(Context context, AttributeSet attrs) {
			super(context, attrs);
			otode = (Otode)context;
		}

		@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Toggles only when the fit state differs from p_b_break; 300 px available against a
			// p_b_width of 320 switches to the second label set.
			if ((MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) &&
					(otode.p_b_break ^ (otode.p_b_width > MeasureSpec.getSize(widthMeasureSpec)))) {
				if (otode.p_b_break = (! otode.p_b_break)) {
					otode.p2p.setText(R.string.p2p2);
					otode.bc.setText(R.string.bc2);
				} else {
					otode.p2p.setText(R.string.p2p1);
					otode.bc.setText(R.string.bc1);
				}
			}
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

		/**
		 * If the page overflows, the visible text box collapses to its minimum height and gets a
		 * 40 dp right margin; otherwise it grows to its base's height with a 12 dp margin. Changes
		 * are applied through a posted requestLayout rather than during this layout pass.
		 */
		@Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
			super.onLayout(changed, l, t, r, b);
			ScrollView v;
			int n1, n2;
			if (otode.send_base.getVisibility() == View.VISIBLE) {
				v = otode.s_scroll;
				n1 = otode.s_text_min;
				n2 = otode.s_text_base.getHeight();
			} else {
				v = otode.r_scroll;
				n1 = otode.r_text_min;
				n2 = otode.r_text_base.getHeight();
			}
			boolean dirty = false;
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
			if (getChildAt(0).getHeight() > getHeight()) {
				if (lp.height > n1) {
					lp.height = n1;
					dirty = true;
				}
				n1 = 40;
			} else {
				if (lp.height < n2) {
					lp.height = n2;
					dirty = true;
				}
				n1 = 12;
			}
			n1 = Math.round(n1 * otode.density);
			if (lp.rightMargin != n1) {
				lp.rightMargin = n1;
				dirty = true;
			}
			if (dirty) {
				final ScrollView o = v;
				post(new Runnable() {
					@Override
					public void run() {
						o.requestLayout();
					}
				});
			}
		}

		/**
		 * Sets dis_scroll in touch mode for the duration of the request.
		 */
		@Override public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
			boolean rslt;
			otode.dis_scroll = isInTouchMode();
			rslt = super.requestFocus(direction, previouslyFocusedRect);
			otode.dis_scroll = false;
			return rslt;
		}
	}

	/**
	 * Clears the field of whichever tracked dialog closed, so onPause only touches dialogs that
	 * are still open.
	 */
	private class dialog_OnDismissListener implements DialogInterface.OnDismissListener {
		@Override public void onDismiss(DialogInterface dialog) {
			if (dialog == name_dup_dialog) {
				name_dup_dialog = null;
			} else if (dialog == rename_dialog) {
				rename_dialog = null;
			} else if (dialog == rename_dup_dialog) {
				rename_dup_dialog = null;
			} else if (dialog == error_dialog) {
				error_dialog = null;
			}
		}
	}

	/**
	 * Consumes volume-key down and up events in dialogs, matching dispatchKeyEvent in the
	 * activity.
	 */
	static class dialog_OnKeyListener implements DialogInterface.OnKeyListener {
		@Override public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			boolean handled;
			switch (event.getAction()) {
				case KeyEvent.ACTION_DOWN:
				case KeyEvent.ACTION_UP:
					handled = true;
					switch (keyCode) {
						case KeyEvent.KEYCODE_VOLUME_DOWN:
						case KeyEvent.KEYCODE_VOLUME_UP:
							break;
						default:
							handled = false;
							break;
					}
					break;
				default:
					handled = false;
					break;
			}
			return handled;
		}
	}

	/**
	 * Message line whose minimum height is measured with the longest message, id_longest, so
	 * changing the text does not resize the layout.
	 */
	public static final class Msg extends TextView {
		private int id_longest;

		public Msg(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Only for an exact width and an all-zero height spec (unspecified, size 0) is the
			// longest text measured first.
			if ((MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) && (heightMeasureSpec == 0)) {
				setMinHeight(0);
				CharSequence text = getText();
				setText(id_longest);
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				setMinHeight(getMeasuredHeight());
				setText(text);
			}
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/**
	 * Button that redraws a hairline shadow in its current text colour whenever its state changes.
	 */
	public static final class Start extends Button {
		private ColorStateList csl = getTextColors();

		public Start(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override protected void drawableStateChanged() {
			super.drawableStateChanged();
			// 少しでも鮮明化
			setShadowLayer(Float.MIN_VALUE, 0.5f, 0, csl.getColorForState(getDrawableState(), 0));
		}
	}

	/**
	 * Inner scroll box that stops the outer scroll view from taking its drags.
	 */
	public static final class TextScroll extends ScrollView {
		public TextScroll(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override public boolean onTouchEvent(MotionEvent ev) {
			((Otode)getContext()).scroll.requestDisallowInterceptTouchEvent(true);
			return super.onTouchEvent(ev);
		}
	}
}

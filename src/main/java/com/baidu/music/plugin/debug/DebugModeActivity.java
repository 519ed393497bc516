/*
 * Shows a debug screen with three buttons, each of which gathers something from the device and
 * hands it to the shared HttpFileUploader: a picked image, an app log file, or the system dropbox
 * log directory. Each button first calls NetworkUtils.checkNetWorkStatusUpEnable, and the work
 * starts only from that listener's onConnected callback. onCreate registers an inner listener with
 * the uploader that drives a progress dialog and the result toasts, and onDestroy clears the
 * uploader's listeners. Launch extras can override the upload URL, the app log path and the title
 * bar and button colors.
 */
package com.baidu.music.plugin.debug;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.baidu.muisc.plugin.dm.R;
import com.baidu.music.plugin.debug.dm.HttpFileUploader;
import com.baidu.music.plugin.debug.dm.StateListener;
import com.baidu.music.plugin.debug.utils.DebugUtils;
import com.baidu.music.plugin.debug.utils.ErrorInfo;
import com.baidu.music.plugin.debug.utils.FileUtils;
import com.baidu.music.plugin.debug.utils.NetworkUtils;
import com.baidu.music.plugin.debug.utils.RootUtils;
import com.baidu.music.plugin.debug.utils.SystemInfoUtils;
import com.baidu.music.plugin.debug.utils.ZipUtils;
import com.baidu.music.pluginapp.PluginActivity;

import java.io.File;

public class DebugModeActivity extends PluginActivity implements View.OnClickListener {


	private Button mBtnBrowsePic, mBtnGetSysLog, mBtnGetAppLog;
	private static final int REQUEST_CODE = 1;
	private ViewGroup mBackLayout;
	private View mTitleBarLayout;
	private ProgressDialog mProgressDialog;
	/**
	 * Static handle to the live screen. It is set in onCreate and cleared in onDestroy, so
	 * getInstance returns null when no screen exists.
	 */
	private static DebugModeActivity mInstance;

	/**
	 * This field is static, so once an extra overrides it, later screens keep the new address even
	 * when they are launched without the extra.
	 */
	private static String serverUrl = "http://debug-upload.example/upload.php";

	private static final String APP_LOG_FILE_PATH_KEY = "appLogFilePath";
	private static final String SERVER_URL_KEY = "serverUrl";
	private static final String TITLE_BAR_COLOR_KEY = "titleBarColor";
	private static final String BUTTON_COLOR_KEY = "buttonColor";

	/**
	 * Every handler in this class acts only in onConnected and leaves onDisconnected empty.
	 */
	public interface CheckNetworkListener {
		public void onConnected();

		public void onDisconnected();
	}

	public static DebugModeActivity getInstance() {
		return mInstance;
	}

	private static final String TAG = "debugMode";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		mBtnBrowsePic = findViewById(R.id.btn_brownpic);
		mBtnBrowsePic.setOnClickListener(this);

		mBtnGetAppLog = findViewById(R.id.btn_getapplog);
		mBtnGetAppLog.setOnClickListener(this);

		mBtnGetSysLog = findViewById(R.id.btn_getsyslog);
		mBtnGetSysLog.setOnClickListener(this);

		mBackLayout = findViewById(R.id.title_bar);
		mBackLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		HttpFileUploader.getInstance().registUploadStateListener(new UploadStateListener());
		mInstance = this;

		// The system log button is hidden unless RootUtils reports a rooted device, since its
		// handler relies on RootUtils.chmodSysLogFile.
		boolean isRoot = RootUtils.isRootSystem();
		if (!isRoot) {
			mBtnGetSysLog.setVisibility(View.GONE);
		}

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			String sUrl = bundle.getString(SERVER_URL_KEY);
			if (sUrl != null) {
				serverUrl = sUrl;
			}

			// Both color extras use -1 to mean "not set". A color whose ARGB int equals -1
			// (0xFFFFFFFF) is therefore treated as absent, and the layout default stays.
			int color = bundle.getInt(TITLE_BAR_COLOR_KEY, -1);
			if (color != -1) {
				mTitleBarLayout = findViewById(R.id.titlelayout);
				mTitleBarLayout.setBackgroundColor(color);
			}

			color = bundle.getInt(BUTTON_COLOR_KEY, -1);
			if (color != -1) {
				mBtnBrowsePic.setBackgroundColor(color);
				mBtnGetAppLog.setBackgroundColor(color);
				mBtnGetSysLog.setBackgroundColor(color);
			}
		}
	}

	@Override
	protected void onResume() {
		if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_brownpic) { // 浏览图片

			NetworkUtils.checkNetWorkStatusUpEnable(new CheckNetworkListener() {

				@Override
				public void onConnected() {

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						Log.e("Version", "4.4");
						Intent intent = new Intent(Intent.ACTION_PICK,
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						startActivityForResult(intent, REQUEST_CODE);
					} else {
						Log.e("Version", "<4.4");
						Intent intent = new Intent();
						intent.setType("image/*");
						intent.setAction(Intent.ACTION_GET_CONTENT);
						startActivityForResult(intent, REQUEST_CODE);
					}

				}

				@Override
				public void onDisconnected() {
				}

			});

		} else if (id == R.id.btn_getapplog) {

			NetworkUtils.checkNetWorkStatusUpEnable(new CheckNetworkListener() {

				@Override
				public void onConnected() {
					Intent intent = getIntent();
					Bundle bundle = intent.getExtras();
					File file;
					// A caller-supplied log path is uploaded as is and is not queued for deletion.
					// Only a log dumped by DebugUtils.saveLog2Sdcard is registered as a temp file
					// for the uploader to remove.
					if (bundle != null
							&& bundle.getString(APP_LOG_FILE_PATH_KEY) != null) {
						String logFilePath = bundle
								.getString(APP_LOG_FILE_PATH_KEY);
						file = new File(logFilePath);
					} else {
						file = DebugUtils.saveLog2Sdcard();
						HttpFileUploader.getInstance().addToDelFiles(
								file.getAbsolutePath());
					}

					HttpFileUploader.getInstance().doFileUpload(serverUrl,
							file.getAbsolutePath(), "app_log",
							SystemInfoUtils.getSysInfo());
				}

				@Override
				public void onDisconnected() {
				}

			});

		} else if (id == R.id.btn_getsyslog) {

			NetworkUtils.checkNetWorkStatusUpEnable(new CheckNetworkListener() {

				@Override
				public void onConnected() {

					boolean chmodRes = RootUtils.chmodSysLogFile();

					// The upload goes ahead only when chmodSysLogFile reports success; otherwise
					// only a toast is shown.
					if (!chmodRes) {
						Toast.makeText(DebugModeActivity.this,
								R.string.chmod_file_failed, Toast.LENGTH_SHORT).show();
					} else {
						// The directory path itself is passed as the file name, and the uploader
						// runs it through FileUtils.saveZipFileToSDCard before posting.
						String sysLogDir = Environment.getDataDirectory()
								.getAbsolutePath() + "/system/dropbox";
						HttpFileUploader.getInstance().doFileUpload(serverUrl,
								sysLogDir, "sys_log",
								SystemInfoUtils.getSysInfo());
					}
				}

				@Override
				public void onDisconnected() {

				}
			});

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case REQUEST_CODE:
			// Only a non-null data intent leads to an upload. The picked image is resolved to a
			// path and compressed by ZipUtils, and the compressed copy, not the original, is
			// queued for deletion.
			if (data != null) {
				Uri uri = data.getData();
				File file = new File(FileUtils.getFilePathFromUri(this, uri));
				String compressPicPath = ZipUtils.compressImage(file
						.getAbsolutePath());
				HttpFileUploader.getInstance().addToDelFiles(compressPicPath);
				HttpFileUploader.getInstance().doFileUpload(serverUrl,
						compressPicPath, "pic", SystemInfoUtils.getSysInfo());
			}
			break;
		default:
			break;
		}
	}

	private void showProgressDialog() {
		// A new dialog is built only when none is showing, so repeated onStart calls don't stack
		// dialogs.
		if (mProgressDialog == null || !mProgressDialog.isShowing()) {
			mProgressDialog = ProgressDialog.show(this, "提示", "上传中...");
			mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					// The first Back press (repeat count 0) cancels the upload and closes the
					// dialog. Returning false leaves the key event unconsumed.
					if (keyCode == KeyEvent.KEYCODE_BACK
							&& event.getRepeatCount() == 0) {
						HttpFileUploader.getInstance().stopUpload();
						dialog.dismiss();
					}
					return false;
				}
			});
		}
	}

	private void dismissDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		// Clears every registered listener, not just this screen's, so no callback reaches a
		// destroyed activity.
		HttpFileUploader.getInstance().unregistUploadStateListener();
		mInstance = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private class UploadStateListener implements StateListener {

		@Override
		public void onStart() {
			showProgressDialog();
		}

		@Override
		public void onFailed(String errInfo) {
			dismissDialog();
			// A null or empty text means a generic failure, which the uploader sends for network,
			// HTTP status and parse errors. ErrorInfo.TOO_BIG_FILE gets its own message, and any
			// other text, such as the server's error field or the cancel notice, is shown
			// verbatim.
			if (errInfo == null || TextUtils.isEmpty(errInfo)) {
				Toast.makeText(DebugModeActivity.this,
						R.string.upload_failed, Toast.LENGTH_SHORT).show();
			} else {
				if (errInfo.equals(ErrorInfo.TOO_BIG_FILE)) {
					Toast.makeText(DebugModeActivity.this,
							R.string.upload_failed_too_big_file,
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(DebugModeActivity.this, errInfo,
							Toast.LENGTH_SHORT).show();
				}
			}
		}

		@Override
		public void onCompleted() {
			dismissDialog();
			Toast.makeText(DebugModeActivity.this, R.string.upload_success,
					Toast.LENGTH_SHORT).show();
		}

	}

}

/*
 * Checks the server for a newer APK, asks the user, downloads it with a progress dialog and hands
 * it to the package installer. checkUpdate and DownloadApkThread do network work on their own
 * threads. They store results in the shared fields (version, name, url, progress, apkFile) and
 * post a code to mHandler, which runs the dialog, toast and install steps on the handler's thread.
 * The calls must go in order: checkUpdate fills url and name, and the notice dialog leads to
 * showDownloadDialog, which sets mProgress and mDownloadDialog before the download thread starts.
 */
package org.obvaren.avr.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.obvaren.avr.R;
import org.w3c.dom.Element;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

/**
 * 检查新版本，下载并安装
 *
 */
public class UpdateManager {
	private static final String URL = "http://m.portal.example/app/?m=version";
	/**
	 * Codes for mHandler messages: a finished version check, a progress update and a completed
	 * download.
	 */
	private static final int CHECKED = 1;
	private static final int DOWNLOAD = 2;
	private static final int DOWNLOAD_FINISH = 3;

	private Context mContext;
	// 服务器上的版本号、文件名、下载地址
	private int version;
	private String name;
	private String url;
	private int progress;
	/**
	 * Set by the Cancel button on the UI thread and read by the download loop before each read.
	 */
	private boolean cancelUpdate = false;
	private ProgressBar mProgress;
	private AlertDialog mDownloadDialog;
	private File apkFile;

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs this object, so an
	 * UpdateManager must be built on the UI thread for the dialogs and toasts below to work.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CHECKED:
				// Only a strictly greater server version prompts: server 2 against installed 1
				// shows the dialog, while 1 against 1 shows the no-update toast.
				if (version > getVersionCode()) {
					showNoticeDialog();
				} else {
					Toast.makeText(mContext, R.string.soft_update_no, Toast.LENGTH_LONG).show();
				}
				break;
			case DOWNLOAD:
				// progress is written by the download thread just before it posts this code.
				mProgress.setProgress(progress);
				break;
			case DOWNLOAD_FINISH:
				// This code is only sent when the loop ended without cancellation, so a cancelled
				// download never reaches installApk.
				mDownloadDialog.dismiss();
				installApk();
				break;
			}
		};
	};

	public UpdateManager(Context context) {
		this.mContext = context;
	}

	public void checkUpdate() {
		// Network access runs off the UI thread, since Android rejects it on the main thread. Any
		// failure is only printed and no message is posted, so the user sees nothing. A missing
		// version tag is one such failure: getValue gives an empty string, which parseInt rejects.
		new Thread() {
			public void run() {
				try {
					XMLParser parser = new XMLParser();
					Element e = parser.getDomElement(parser.getXmlFromUrl(URL)).getDocumentElement();
					version = Integer.parseInt(parser.getValue(e, "version"));
					name = parser.getValue(e, "name");
					url = parser.getValue(e, "url");
					// Posted only after all three fields are set, so the handler and the later
					// download read the new values.
					mHandler.sendEmptyMessage(CHECKED);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Installed versionCode of this package; 0 on lookup failure, which makes any positive server
	 * version count as newer.
	 */
	private int getVersionCode() {
		try {
			return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	private void showNoticeDialog() {
		new AlertDialog.Builder(mContext)
				.setTitle(R.string.soft_update_title)
				.setMessage(R.string.soft_update_info)
				.setPositiveButton(R.string.soft_update_updatebtn, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showDownloadDialog();
					}
				})
				.setNegativeButton(R.string.soft_update_later, null).create().show();
	}

	/**
	 * mProgress and mDownloadDialog are both assigned before the thread starts, because the
	 * handler uses them for the DOWNLOAD and DOWNLOAD_FINISH codes.
	 */
	private void showDownloadDialog() {
		View v = LayoutInflater.from(mContext).inflate(R.layout.softupdate_progress, null);
		mProgress = (ProgressBar) v.findViewById(R.id.update_progress);
		mDownloadDialog = new AlertDialog.Builder(mContext)
				.setTitle(R.string.soft_updating)
				.setView(v)
				.setNegativeButton(R.string.soft_update_cancel, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						cancelUpdate = true;
					}
				}).create();
		mDownloadDialog.show();
		new DownloadApkThread().start();
	}

	// 下载APK到应用的外部文件目录
	private class DownloadApkThread extends Thread {
		/**
		 * Streams the APK from url into apkFile, posting a progress code after each buffer.
		 */
		@Override
		public void run() {
			try {
				URLConnection conn = new URL(url).openConnection();
				long length = conn.getContentLength();
				InputStream is = conn.getInputStream();
				// new File(name).getName() keeps only the last path segment of the server's name,
				// so a name like dir/app.apk is saved as app.apk directly in the app's external
				// files directory.
				apkFile = new File(mContext.getExternalFilesDir(null), new File(name).getName());
				FileOutputStream fos = new FileOutputStream(apkFile);
				byte[] buf = new byte[1024];
				long count = 0;
				// Cancellation is checked before each read; read returns -1 at the end of the
				// stream, which ends the loop.
				for (int n; !cancelUpdate && (n = is.read(buf)) > 0;) {
					fos.write(buf, 0, n);
					count += n;
					// count is a long, so count * 100 cannot overflow for large files. For a
					// 50000-byte file, progress is 102400 / 50000 = 2 after the first 1024 bytes
					// and 100 after the last buffer.
					progress = (int) (count * 100 / length);
					mHandler.sendEmptyMessage(DOWNLOAD);
				}
				fos.close();
				is.close();
				// A cancelled download leaves the partial file in place and posts nothing more.
				if (!cancelUpdate) {
					mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void installApk() {
		Intent i = new Intent(Intent.ACTION_VIEW);
		// The APK MIME type makes ACTION_VIEW resolve to the package installer.
		i.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		mContext.startActivity(i);
	}
}

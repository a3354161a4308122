/*
 * Offers, downloads and installs an app update. VersionUpdate stores the version names and URL in
 * static fields and posts a notice to the static handler, which exists only after a VersionManager
 * has been constructed. The handler shows the notice dialog, and accepting it opens the download
 * dialog and starts a worker thread. That thread streams the file into the external download
 * directory and posts progress, finish or failure messages back. On finish the file is installed
 * only if its signatures match the installed app; on failure the partial file is deleted.
 */
package org.fenlero.commen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import org.cocos2dx.xjsgUC.uc.R;

public class VersionManager {	
	public static VersionManager actInstance = null;
    // 下载中
    private static final int DOWNLOAD = 3;
    // 下载结束
    private static final int DOWNLOAD_FINISH = 4;
    // 下载失败
    private static final int DOWNLOAD_FAIL = 5;
    // 版本信息与更新地址
	static String mverName_old = null;
	static String mverName_new = null;
	static String mUpdateUrl   = null;
    public static final int HANDLER_UPDATE_NOTICE=1;
    public static final int HANDLER_CHECKFEE_B=2;
    /**
     * Replaced by every new VersionManager; VersionUpdate and the download thread both post
     * through whichever instance was created last.
     */
    public static Handler handler = null;
    
    Activity m_activity;			//act
    
    private ProgressBar mProgress;
    private Dialog mDownloadDialog;
    // 进度条进度
    private int progress;
    // 是否取消更新
    private boolean cancelUpdate = false;
    // 存储路径
    private String mSavePath;
    // 安装包文件名
    private static final String APK_NAME = "席卷三国.apk";
    	
    /**
     * The values are stored even when no notice is sent; the notice goes out only when a handler
     * exists and the URL is non-empty.
     */
    public static void VersionUpdate(String verName_old,String verName_new,String update_url)
    {
		Message msg = new Message();
		msg.what = HANDLER_UPDATE_NOTICE;
        mverName_old = verName_old;
        mverName_new = verName_new;
        mUpdateUrl = update_url;
        Log.e("handler", mUpdateUrl);
		if(handler!=null && update_url.length()>0)
			handler.sendMessage(msg);
    }
    
    /**
     * 显示软件更新对话框
     */
    private void showNoticeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
        builder.setTitle("版本更新");
        builder.setMessage("检测到新版本，是否更新？");
        builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// 显示下载对话框
				showDownloadDialog();
			}
		});
        builder.setNegativeButton("稍后更新", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
        Dialog noticeDialog = builder.create();
        noticeDialog.show();
    }
    
    /**
     * 显示软件下载对话框
     */
    public void showDownloadDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);	
        builder.setTitle("正在下载");
        View v = LayoutInflater.from(m_activity).inflate(R.layout.down_layout, null);
        // Kept in a field so DOWNLOAD messages handled on the handler thread can move this bar.
        mProgress = v.findViewById(R.id.progressBar1);
        builder.setView(v);
        builder.setNegativeButton("取消下载", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The download loop tests this flag after each written chunk, so cancelling ends
				// the transfer at the next test without posting a finish message.
				cancelUpdate = true;
			}
		});
        mDownloadDialog = builder.create();
        mDownloadDialog.show();
        
        // 下载 apk 文件
         downloadApk();
    }
    
    /**
     * The transfer runs on its own thread so network reads do not block the thread that owns the
     * dialogs.
     */
    private void downloadApk() {
        // 启动下载线程
        new downloadApkThread().start();
    }

    /**
     * Streams the update into mSavePath; whatever the outcome, it closes its streams and
     * connection and then dismisses the download dialog.
     */
    private class downloadApkThread extends Thread {
        @Override
        public void run() {
            HttpURLConnection conn = null;
            InputStream is = null;
            FileOutputStream fos = null;
            // When external storage is not mounted, nothing is downloaded and no message is
            // posted; only the dialog is dismissed.
            try {
                // 判断 SDCard 是否存在并且有读写权限
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    // 获得存储卡的路径
                    String sdpath = Environment.getExternalStorageDirectory() + "/";
                    // installApk and the failure handler rebuild the same file path from
                    // mSavePath.
                    mSavePath = sdpath + "download";
                    URL url = new URL(mUpdateUrl);
                    // 创建连接
                    conn = (HttpURLConnection) url.openConnection();
                    conn.connect();
                    // 获取文件大小
                    int length = conn.getContentLength();
                    // 创建输入流
                    is = conn.getInputStream();
                    
                    File file = new File(mSavePath);
                    // 判断文件目录是否存在
                    if (!file.exists()) {
                        // mkdir creates only this last directory level.
                        file.mkdir();
                    }
                    File apkFile = new File(mSavePath, APK_NAME);
                    fos = new FileOutputStream(apkFile);
                    int count = 0;	//实际读取的字节数
                    // 缓存
                    byte buf[] = new byte[1024];
                    // 写入到文件中
                    do {
                        // read returns -1 at end of stream, and Math.max keeps count from dropping
                        // then. For a 3000-byte body, the first 1024 bytes give 1024/3000*100 =
                        // 34.13, stored as 34; with an unknown length of -1, progress does not
                        // change.
                        int numread = is.read(buf);
                        count += Math.max(numread, 0);
                        // 计算进度条位置，未知大小时不动
                        if (length > 0) progress = (int) (((float) count / length) * 100);
                        // 更新进度
                        handler.sendEmptyMessage(DOWNLOAD);
                        // The final progress message is posted before DOWNLOAD_FINISH, so the bar
                        // updates before installation starts.
                        if (numread <= 0) {
                            // 下载完成
                        	handler.sendEmptyMessage(DOWNLOAD_FINISH);
                            break;
                        }
                        // 写入文件
                        fos.write(buf, 0, numread);
                    } while (!cancelUpdate);// 点击取消就停止下载.
                }
            } catch (MalformedURLException e) {
                // MalformedURLException extends IOException and must be caught first; this path
                // posts no failure message.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(DOWNLOAD_FAIL);
            } finally {
                try {
                    if (fos != null) fos.close();
                    if (is != null) is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (conn != null) conn.disconnect();
            }
            // 取消下载对话框显示
            mDownloadDialog.dismiss();
        }
    };
    
    /**
     * 安装APK文件
     */
    private void installApk() {
        // Called on the handler thread after DOWNLOAD_FINISH; a missing file ends it without
        // feedback.
        File apkfile = new File(mSavePath, APK_NAME);
        if (!apkfile.exists()) {
            return;
        }
        // A file whose signatures differ from the installed package is deleted instead of
        // installed.
        if (!hasSameSignatures(apkfile)) {
            apkfile.delete();
            return;
        }
        // 通过Intent安装APK文件
        Intent i = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse("file://" + apkfile.toString());
        i.setDataAndType(uri, "application/vnd.android.package-archive");
        m_activity.startActivity(i);
    }

    /**
     * Returns false when the archive cannot be parsed, carries no signatures, or this package is
     * not found; otherwise it compares both signature arrays.
     */
    private boolean hasSameSignatures(File apkFile) {
        PackageManager pm = m_activity.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(m_activity.getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals needs equal length and equal elements in the same order.
            return installed.signatures != null && Arrays.equals(installed.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    
	
	/**
	 * ctx must be an Activity or the cast throws ClassCastException; the new handler replaces the
	 * static one.
	 */
	public VersionManager(Context ctx){
		m_activity = (Activity) ctx;
		handler = new UpdateHandler(this);		
	}
	
	/**
	 * Holds the manager through a WeakReference so the static handler does not keep it reachable
	 * on its own.
	 */
	public static class UpdateHandler extends Handler
	{
		WeakReference<VersionManager> mVersionManager;
		UpdateHandler(VersionManager manager)
		{
			mVersionManager = new WeakReference<VersionManager>(manager);
		}
		
		@Override
		public void handleMessage(Message msg)
		{
			VersionManager verManager = mVersionManager.get();
			// Runs on the looper of the thread that constructed the manager, so dialog, progress
			// and toast calls happen there.
			switch (msg.what) {
			case HANDLER_UPDATE_NOTICE:
                //最基本的提示框
                verManager.showNoticeDialog();
				break;
            case DOWNLOAD:
                // 设置进度条
                verManager.mProgress.setProgress(verManager.progress);
                break;
            case DOWNLOAD_FINISH:
                // 安装文件
                verManager.installApk();
                break;
            case DOWNLOAD_FAIL:
                // 删除不完整的文件并提示
                new File(verManager.mSavePath, APK_NAME).delete();
                Toast.makeText(verManager.m_activity, "下载失败", Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
			}
		}
	}
}

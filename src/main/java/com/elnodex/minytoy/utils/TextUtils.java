/*
 * Loads a display title for a TextView from an asset text file, off the main thread. display
 * records the target view and file name, then starts a worker that reads "<name>.txt" from assets
 * and cuts out the text between "real_fullname:" and ";length". The worker hands the text to a
 * Handler; on any failure the view gets the default name. Each display call overwrites the shared
 * fields, so a result is written to whichever view was set last.
 */
package com.elnodex.minytoy.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import java.io.InputStream;

public class TextUtils {
    Activity mActivity;
    TextView mTextView;
    String mFileName;
    String mDefName;

    /**
     * Message codes sent from the worker thread to mHandler.
     */
    private static final int STATE_DONE = 10;
    private static final int STATE_FAIL = 11;


    /**
     * Bound to the Looper of the thread that creates this object; before touching the view it
     * moves to the UI thread through runOnUiThread.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case STATE_DONE:
                    //设置显示的文字
                    mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            String fin = (String) msg.obj;
                            mTextView.setText(fin);

                        }
                    });
                    break;
                case STATE_FAIL:
                    mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            mTextView.setText(mDefName);
                        }
                    });
                    break;

                default:
                    break;
            }
        }
    };

    public TextUtils(Activity activity) {
        this.mActivity = activity;
    }

    public void display(TextView textView, String filename) {
        this.mTextView = textView;
        this.mFileName = filename;
        decodeGetTitle();
    }

    /**
     * Call before display so the failure path has text to show; mDefName is read only when the
     * failure message is handled.
     */
    public void setDefaultName(String name) {
        this.mDefName = name;
    }

    private void decodeGetTitle() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream fs = null;
                // The pooled message is sent only on success; the failure path sends a new empty
                // message instead.
                Message msg = mHandler.obtainMessage();
                try {
                    fs = mActivity.getResources().getAssets().open(mFileName + ".txt");

                    // The whole file is read first and parsed once.
                    String temp = FileUtils.readText(fs);
                    // 14 is the length of "real_fullname:", so the title starts right after the
                    // label: "real_fullname:Song;length=3" gives "Song". If ";length" is absent,
                    // substring throws and the catch sends STATE_FAIL.
                    String result = temp.substring((temp.indexOf("real_fullname:") + 14), temp.indexOf(";length"));
                    System.out.println("解析到的文本：" + result);
                    System.out.println("mFileName：" + mFileName);
                    msg.what = STATE_DONE;
                    msg.obj = result;
                    mHandler.sendMessage(msg);
                } catch (Exception e) {
                    System.out.println("Default文本:异常错误" + mDefName);
                    mHandler.sendEmptyMessage(STATE_FAIL);
                    e.printStackTrace();
                } finally {
                    try {
                        fs.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }
}

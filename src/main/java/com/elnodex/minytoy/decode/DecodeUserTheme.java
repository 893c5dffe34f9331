/*
 * Turns a comma-separated listing of ".gcode" names into IconItemInfo groups for the
 * OnDoneGetTheme listener. decodeUserTheme sorts the names into a picture-less list and a
 * with-picture list, starts a timer that watches the shared Client's state, and hands off to
 * downloadAllFiles. That method's background loop fetches each with-picture item's ".png" and then
 * its ".txt" one request at a time, and the socket callbacks release the loop for the next step.
 * When the texts are in, titles are read from the cached files and grouped. Call resetStatus
 * before decodeUserTheme, because it creates the lists that parsing fills; without it, parsing
 * fails and "input data empty" is reported.
 */
package com.elnodex.minytoy.decode;

import android.widget.TextView;

import com.elnodex.minytoy.activities.BaseApplication;
import com.elnodex.minytoy.bean.CommandInfo;
import com.elnodex.minytoy.bean.IconItemInfo;
import com.elnodex.minytoy.bean.UserSubInfo;
import com.elnodex.minytoy.globals.TimeOut;
import com.elnodex.minytoy.sockets.Client;
import com.elnodex.minytoy.sockets.interfaces.ISocketResponse;
import com.elnodex.minytoy.utils.FileUtils;
import com.elnodex.minytoy.utils.UiUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

public class DecodeUserTheme {

    /**
     * Names cut from entries containing "L___", shown under the single "WSTK" entry.
     */
    private ArrayList<String> mStrsNoPic;
    /**
     * Names cut from entries containing "L_A", kept sorted; each needs a ".png" and a ".txt" in
     * the cache directory.
     */
    private ArrayList<String> mStrsHavePic;
    /**
     * Titles read by getTitleNameHavPic, index for index with mStrsHavePic, which
     * getTheFinalThemeInfo relies on when it pairs names with titles.
     */
    private ArrayList<String> mTitleNameHavPic;
    /**
     * Set on every outcome, success or failure, and ends the loop in downloadAllFiles;
     * decodeUserTheme never clears it, only resetStatus does.
     */
    public volatile boolean mFlagCancel = false;
    /**
     * Keeps at most one request outstanding: the loop clears it before acting, and it is set again
     * by a local skip or by a successful socket reply.
     */
    private volatile boolean flagCanNext = true;
    /**
     * Phase selector: true while pictures are fetched, false once they are done and texts are
     * fetched.
     */
    private volatile boolean isDownloadPic = true;
    /**
     * Index into mStrsHavePic of the item being fetched; it stops at size - 1 and the done flags
     * mark completion instead.
     */
    private volatile int mPicCount = 0;
    private volatile int mTextCount = 0;
    private volatile boolean isTextDone = false;
    private volatile boolean isPicDone = false;
    private ArrayList<IconItemInfo> mDatas;
    /**
     * Two files per with-picture item; used as the denominator in setProgress.
     */
    private int mTotalFile;
    private Client mClient;
    private Timer mTimer;
    private CheckExpectionStateTask mTask;
    private TextView mTextView;

    public interface OnDoneGetTheme {
        void onDoneGetTheme(ArrayList<IconItemInfo> datas, String error);
    }

    private OnDoneGetTheme mDoneGetThemeListener;

    public DecodeUserTheme(final OnDoneGetTheme doneGetThemeListener) {
        mDoneGetThemeListener = doneGetThemeListener;
        mClient = Client.getInstance(BaseApplication.getApplication());
    }

    /**
     * Creates the timer and task only when absent, so repeated calls do not schedule a second
     * watcher.
     */
    private void startCheckTask() {
        if (mTimer == null) {
            mTimer = new Timer();
        }
        if (mTask == null) {
            mTask = new CheckExpectionStateTask();
            // First check after 200 ms, then every 3.5 s until stopCheckTask.
            mTimer.schedule(mTask, 200, 3500);
        }
    }

    private void stopCheckTask() {
        if (mTimer != null && mTask != null) {
            // Cancelling the Timer discards it, so both references are nulled and the next
            // startCheckTask builds fresh ones.
            mTimer.cancel();
            mTimer = null;
            mTask = null;
        }
    }

    class CheckExpectionStateTask extends TimerTask {

        @Override
        public void run() {
            // Any three-points state other than on-line ends the fetch with "exception" and stops
            // the download loop.
            if (mClient.mThreePointsState != Client.STATE_ON_LINE) {
                mFlagCancel = true;
                stopCheckTask();
                mDoneGetThemeListener.onDoneGetTheme(null, "exception");
            }
            // A bad SD-card state only stops the watcher; nothing is reported and the download
            // loop keeps running.
            if (mClient.mSdCardState != Client.STATE_SD_OK) {
                stopCheckTask();
            }
        }

    }

    public void setTextView(TextView tv) {
        mTextView = tv;
    }

    /**
     * Posts the percentage to the UI thread; for example, with 3 items mTotalFile is 6 and current
     * 2 shows "33%". setTextView must have been called first.
     */
    private void setProgress(final int current) {
        UiUtils.runOnUiThread(new Runnable() {
            public void run() {
                mTextView.setText(String.valueOf((int) (current * 100f / mTotalFile)) + "%");

            }
        });
    }

    /**
     * Runs on the caller's thread up to downloadAllFiles, which returns at once; the listener
     * result then comes from the timer, the loop thread or a socket reply.
     */
    public void decodeUserTheme(String code) {
        try {

            startCheckTask();
            boolean flag = getTheRealNameDiv2Parts(code);
            if (!flag) {
                stopCheckTask();
                mDoneGetThemeListener.onDoneGetTheme(null,
                        "input data empty");

            } else {
                // With no picture items there is nothing to download, so only the "WSTK" group is
                // built and reported.
                if (mStrsHavePic != null && mStrsHavePic.size() == 0) {
                    getTheFinalThemeInfo();
                    stopCheckTask();
                    mDoneGetThemeListener.onDoneGetTheme(mDatas, null);
                    // Execution still falls through to downloadAllFiles, but this flag makes that
                    // thread's loop exit before its first pass.
                    mFlagCancel = true;

                }
                // Example: 3 with-picture names give 6, one ".png" and one ".txt" each.
                mTotalFile = mStrsHavePic.size() * 2;
                downloadAllFiles();
            }

        } catch (Exception e) {
            e.printStackTrace();
            mFlagCancel = true;
            stopCheckTask();
            mDoneGetThemeListener.onDoneGetTheme(null,
                    "M33FAIL");
        }
    }

    /**
     * Returns false after reporting the failure when a cached text is missing or unreadable.
     */
    private boolean getTitleNameHavPic() {
        // Reads each cached text in list order; the first missing or unreadable file reports
        // "BEGSFDCARDFAILENDSFD" and stops, leaving mTitleNameHavPic partly filled.
        FileInputStream fs = null;
        for (int i = 0; i < mStrsHavePic.size(); i++) {
            File dir = FileUtils.getCacheDir();
            File file = new File(dir, mStrsHavePic.get(i) + ".txt");
            if (!file.exists()) {
                stopCheckTask();
                mDoneGetThemeListener.onDoneGetTheme(null,
                        "BEGSFDCARDFAILENDSFD");
                return false;
            }
            try {
                fs = new FileInputStream(file);
                String temp = FileUtils.readText(fs);
                // A "_00" name is a group header and takes the text between "rootname:" (9
                // characters) and ";real_fullname"; other names use the "real_fullname:" field
                // instead.
                if (mStrsHavePic.get(i).contains("_00")) {
                    mTitleNameHavPic.add(temp.substring(
                            temp.indexOf("rootname:") + 9,
                            temp.indexOf(";real_fullname")));
                } else {
                    mTitleNameHavPic.add(temp.substring(
                            temp.indexOf("real_fullname:") + 14,
                            temp.indexOf(";length")));
                }
            } catch (Exception e) {
                e.printStackTrace();
                stopCheckTask();
                mDoneGetThemeListener.onDoneGetTheme(null,
                        "BEGSFDCARDFAILENDSFD");
                return false;
            } finally {
                try {
                    fs.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        return true;
    }

    /**
     * Returns false after reporting "M33FAIL" when the lists cannot be grouped.
     */
    private boolean getTheFinalThemeInfo() {
        try {

            // Every picture-less name becomes a sub-item whose name and title are the same string.
            ArrayList<UserSubInfo> mSubsNoPic = new ArrayList<UserSubInfo>();
            for (int i = 0; i < mStrsNoPic.size(); i++) {
                UserSubInfo userSubInfo = new UserSubInfo(mStrsNoPic.get(i),
                        mStrsNoPic.get(i), true);
                mSubsNoPic.add(userSubInfo);
            }
            IconItemInfo iconInfoNoPics = new IconItemInfo("WSTK", "WSTK", false,
                    mSubsNoPic);

            mDatas.add(iconInfoNoPics);

            // Trace for ["A_00","A_01","A_02","B_00"]: A_00 sets lastVal 0, A_01 and A_02 join the
            // list, B_00 adds group A with those two and starts a new list, and being last it also
            // adds B with an empty list. Items before the first header end up under index 0's
            // name.
            if (mStrsHavePic.size() != 0) {
                ArrayList<UserSubInfo> mSubsHavePic = new ArrayList<UserSubInfo>();
                boolean isFirstTime = true;
                int lastVal = 0;
                for (int i = 0; i < mStrsHavePic.size(); i++) {
                    String val = mStrsHavePic.get(i);
                    // A name containing "_00" starts a new group. The previous header and its
                    // sub-items are added when the next header appears, or at the end of the list.
                    if (val.contains("_00")) {
                        if (isFirstTime) {
                            lastVal = i;
                            isFirstTime = false;
                        } else {
                            IconItemInfo iconItemInfo = new IconItemInfo(
                                    mStrsHavePic.get(lastVal), mTitleNameHavPic
                                    .get(lastVal), false, mSubsHavePic);
                            mDatas.add(iconItemInfo);
                            mSubsHavePic = new ArrayList<UserSubInfo>();
                            lastVal = i;
                        }
                        // A header in last place has no sub-items after it, so it is added here
                        // with the fresh, empty list.
                        if (i == mStrsHavePic.size() - 1) {
                            mDatas.add(new IconItemInfo(val, mTitleNameHavPic.get(i), false,
                                    mSubsHavePic));
                        }
                    } else {
                        UserSubInfo userSubInfo = new UserSubInfo(val,
                                mTitleNameHavPic.get(i), true);
                        mSubsHavePic.add(userSubInfo);
                        // A sub-item in last place closes the open group, since no later header
                        // will add it.
                        if (i == mStrsHavePic.size() - 1) {
                            IconItemInfo iconItemInfo = new IconItemInfo(
                                    mStrsHavePic.get(lastVal),
                                    mTitleNameHavPic.get(lastVal), false,
                                    mSubsHavePic);
                            mDatas.add(iconItemInfo);
                        }

                    }
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
            stopCheckTask();
            mDoneGetThemeListener.onDoneGetTheme(null, "M33FAIL");
            return false;
        }
        return true;
    }

    /**
     * Returns true when parsing finished without an exception, which may leave both lists empty.
     */
    private boolean getTheRealNameDiv2Parts(String code) {
        boolean flag = false;
        // The markers are stripped only for this emptiness test; the entries keep them, and the
        // index-based substrings below cut away any text before the name.
        if (!code.replace("BEGOFL", "").replace("ENDOFL", "").equals("")) {
            try {
                String[] strings = code.split(",");
                // Sorting here only changes the add order; both lists are sorted again below.
                Arrays.sort(strings);
                for (int i = 0; i < strings.length; i++) {
                    String val = strings[i];
                    // Example: "L___x.gcode" gives "x" and "L_A1_00.gcode" gives "A1_00"; entries
                    // matching neither test are dropped.
                    if (val.contains("L___") && val.contains(".gcode")) {
                        String singal = val.substring(
                                val.indexOf("___") + 3, val.indexOf(".gcode"));
                        mStrsNoPic.add(singal);
                    } else if (val.contains("L_A") && val.contains(".gcode")) {
                        String hadPic = val.substring(val.indexOf("L_") + 2,
                                val.indexOf(".gcode"));
                        mStrsHavePic.add(hadPic);
                    }

                }
                // Grouping puts the items that follow a "_00" name under it, so this order decides
                // which header each sub-item joins.
                Collections.sort(mStrsHavePic);
                Collections.sort(mStrsNoPic);
                flag = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return flag;

    }

    /**
     * Clears the counters and flags, replaces the lists, and drops the cached directory listing so
     * files fetched in an earlier run are found by isFileExist.
     */
    public void resetStatus() {
        mFlagCancel = false;
        flagCanNext = true;
        isDownloadPic = true;
        mPicCount = 0;
        mTextCount = 0;
        isTextDone = false;
        isPicDone = false;
        mStrsNoPic = null;
        mStrsHavePic = null;
        mTitleNameHavPic = null;
        mDatas = null;
        mStrsNoPic = new ArrayList<String>();
        mStrsHavePic = new ArrayList<String>();
        mTitleNameHavPic = new ArrayList<String>();
        mDatas = new ArrayList<IconItemInfo>();
        localFileList = null;
        mLocalFileNames = null;
    }

    private String[] localFileList = null;
    private String mLocalFileNames;

    /**
     * Polls every 5 ms on a new thread; a step that starts an asynchronous request leaves
     * flagCanNext false, so later passes only sleep until the reply arrives.
     */
    private void downloadAllFiles() {
        mPicCount = 0;
        mTextCount = 0;
        new Thread(new Runnable() {

            @Override
            public void run() {
                while (!mFlagCancel) {
                    // Any failure sets mFlagCancel, so the loop stops waiting even when
                    // flagCanNext is never set again.
                    if (flagCanNext) {
                        if (isDownloadPic) {
                            flagCanNext = false;
                            // An item already in the cache is skipped without a request, advancing
                            // the index directly or marking the phase done at the last index.
                            if (mPicCount < mStrsHavePic.size()) {
                                if (!isFileExist(mStrsHavePic.get(mPicCount)
                                        + ".png")) {
                                    downloadPic(mStrsHavePic.get(mPicCount));
                                } else {
                                    if (mPicCount >= mStrsHavePic.size() - 1) {
                                        isPicDone = true;
                                        isDownloadPic = false;
                                    } else {
                                        mPicCount++;
                                    }
                                    flagCanNext = true;
                                }
                            }
                            if (isPicDone) {
                                isDownloadPic = false;
                                flagCanNext = true;
                            }
                            // Counts files handled so far: pictures use mPicCount + 1 out of
                            // mTotalFile.
                            setProgress(mPicCount + 1);

                        } else {

                            flagCanNext = false;
                            if (mTextCount < mStrsHavePic.size()) {
                                if (!isFileExist(mStrsHavePic.get(mTextCount)
                                        + ".txt")) {
                                    downloadTxt(mStrsHavePic.get(mTextCount));
                                } else {
                                    if (mTextCount >= mStrsHavePic.size() - 1) {
                                        isTextDone = true;
                                    } else {
                                        mTextCount++;
                                    }
                                    flagCanNext = true;
                                }
                                // Adds the text position to the completed pictures; with 3 items
                                // and mPicCount at 2, the first text shows (2 + 0 + 2) * 100 / 6 =
                                // 66%.
                                setProgress(mPicCount + mTextCount + 2);
                            }

                            if (isTextDone) {
                                // The && skips grouping when a title could not be read; each
                                // method reports its own failure, so only success is reported
                                // here.
                                if (getTitleNameHavPic() && getTheFinalThemeInfo()) {
                                    stopCheckTask();
                                    mDoneGetThemeListener.onDoneGetTheme(mDatas,
                                            null);
                                }
                                // Set whether or not the two steps succeeded, so the thread always
                                // exits after the text phase.
                                mFlagCancel = true;
                            }
                        }
                    }
                    try {
                        // Waits between polls so the loop does not spin while a reply is pending.
                        Thread.sleep(5L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    private boolean isFileExist(String fileName) {
        // The cache directory is listed once and its names are joined, each between slashes, and
        // lookups match a whole name in that string. Files downloaded later are not seen until
        // resetStatus clears it.
        if (localFileList == null) {
            File dir = FileUtils.getCacheDir();
            localFileList = dir.list();
            StringBuffer sb = new StringBuffer("/");
            for (int i = 0; i < localFileList.length; i++) {
                sb.append(localFileList[i]).append("/");
            }
            mLocalFileNames = sb.toString();
        }
        // Example: a listing of "a.png" and "b.txt" gives "/a.png/b.txt/", so "a.png" matches but
        // "a.pn" does not.
        return mLocalFileNames.contains("/" + fileName + "/");
    }

    /**
     * Sends a request for "M33/<name>.png" whose local name, "<name>.png", is the name isFileExist
     * looks up; the reply comes back through the callback below.
     */
    public synchronized void downloadPic(String name) {
        CommandInfo commandInfo = new CommandInfo("BEGPNG", "ENDPNG", "M33/"
                + name + ".png", false, name + ".png");
        mClient.setCommandInfo(commandInfo);
        mClient.sendCommandInfo(TimeOut.DECODE_SEND_M33_PNG, new ISocketResponse() {
            @Override
            public void onSocketResponse(String txt) {
                // Success advances the picture index, or at the last index ends the picture phase,
                // and frees the loop for its next step.
                if (txt.equals("M33SUCCESS")) {
                    if (mPicCount >= mStrsHavePic.size() - 1) {
                        isPicDone = true;
                        isDownloadPic = false;
                    } else {
                        mPicCount++;
                    }
                    flagCanNext = true;
                } else {
                    // Any other reply ends the run and is passed to the listener unchanged as the
                    // error text.
                    mFlagCancel = true;
                    stopCheckTask();
                    mDoneGetThemeListener.onDoneGetTheme(null, txt);
                }
            }
        });
    }

    /**
     * Mirrors downloadPic for the ".txt" file and advances mTextCount; reaching the last index
     * sets isTextDone, which makes the loop build and report the result.
     */
    public void downloadTxt(String name) {
        CommandInfo commandInfo = new CommandInfo("BEGTXT", "ENDTXT", "M33/"
                + name + ".txt", false, name + ".txt");
        mClient.setCommandInfo(commandInfo);
        mClient.sendCommandInfo(TimeOut.DECODE_SEND_M33_TXT, new ISocketResponse() {
            @Override
            public void onSocketResponse(String txt) {
                if (txt.equals("M33SUCCESS")) {
                    if (mTextCount >= mStrsHavePic.size() - 1) {
                        isTextDone = true;
                    } else {
                        mTextCount++;
                    }
                    flagCanNext = true;
                } else {
                    mFlagCancel = true;
                    stopCheckTask();
                    mDoneGetThemeListener.onDoneGetTheme(null, txt);
                }
            }
        });
    }

}

package com.elnodex.minytoy.decode;

import android.app.Activity;
import android.os.AsyncTask;

import com.elnodex.minytoy.bean.TextObject;
import com.elnodex.minytoy.utils.FileUtils;

import java.io.InputStream;

public class DecodeText extends AsyncTask<TextObject, Void, TextObject> {
    private Activity mActivity;

    public DecodeText(Activity activity) {
        mActivity = activity;
    }


    @Override
    protected TextObject doInBackground(TextObject... params) {
        InputStream fs = null;
        try {
            // Opens the asset named after the sub-item's real name plus ".txt" and reads it whole.
            fs = mActivity.getResources().getAssets().open(params[0].mUserSubInfo.getmRealName()+".txt");
            String temp = FileUtils.readText(fs);
            // Takes the text between "real_fullname:" (14 characters, skipped by the +14) and
            // ";length".
            String result = temp.substring(
                    temp.indexOf("real_fullname:") + 14,
                    temp.indexOf(";length"));
            params[0].mUserSubInfo.setmTitle(result);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                fs.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return params[0];
    }

    @Override
    protected void onPostExecute(TextObject result) {
        // A recycled label that shows another entry by now keeps that entry's text.
        if (result.tv.getTag() == result.mUserSubInfo) {
            result.tv.setText(result.mUserSubInfo.getmTitle());
        }
    }
}

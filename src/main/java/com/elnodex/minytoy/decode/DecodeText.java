package com.elnodex.minytoy.decode;

import android.app.Activity;
import android.os.AsyncTask;

import com.elnodex.minytoy.bean.TextObject;

import java.io.InputStream;

public class DecodeText extends AsyncTask<TextObject, Void, TextObject> {
    private Activity mActivity;

    public DecodeText(Activity activity) {
        mActivity = activity;
    }


    @Override
    protected TextObject doInBackground(TextObject... params) {
        byte[] buffer = new byte[256];
        InputStream fs = null;
        try {
            // Opens the asset named after the sub-item's real name plus ".txt" and reads it in
            // 256-byte chunks.
            fs = mActivity.getResources().getAssets().open(params[0].mUserSubInfo.getmRealName()+".txt");
            while (fs.read(buffer) != -1) {
                String temp = new String(buffer);
                // Takes the text between "real_fullname:" (14 characters, skipped by the +14) and
                // ";length"; the last chunk read sets the title.
                String result = temp.substring(
                        temp.indexOf("real_fullname:") + 14,
                        temp.indexOf(";length"));
                params[0].mUserSubInfo.setmTitle(result);
            }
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
        result.tv.setText(result.mUserSubInfo.getmTitle());
    }
}

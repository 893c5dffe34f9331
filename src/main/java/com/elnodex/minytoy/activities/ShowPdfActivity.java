/*
 * Shows the manual.pdf asset as a vertical scroll of page images. onCreate copies the asset into
 * the cache directory and opens the copy with PdfRenderer. It then renders each page into a bitmap
 * as wide as the screen and appends it as an ImageView. Any exception is only printed, and the
 * pages added before it stay on screen.
 */
package com.elnodex.minytoy.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 用户手册：把assets中的PDF逐页渲染显示
 */
public class ShowPdfActivity extends Activity {

    private static final String PDF_NAME = "manual.pdf";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout pages = new LinearLayout(this);
        pages.setOrientation(LinearLayout.VERTICAL);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(pages);
        setContentView(scrollView);
        try {
            // PdfRenderer needs a seekable file, so the manual is copied out of the assets first.
            File file = new File(getCacheDir(), PDF_NAME);
            InputStream in = getAssets().open(PDF_NAME);
            OutputStream out = new FileOutputStream(file);
            // The copy stops when read returns -1; the last read may fill only part of the buffer,
            // which is why len is passed to write.
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.close();
            in.close();
            PdfRenderer renderer = new PdfRenderer(
                    ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
            int width = getResources().getDisplayMetrics().widthPixels;
            for (int i = 0; i < renderer.getPageCount(); i++) {
                PdfRenderer.Page page = renderer.openPage(i);
                // The height keeps the page's aspect ratio at screen width, using integer
                // division: a 612×792 page on a 1080-pixel screen gives 1080*792/612 = 1397.
                Bitmap bitmap = Bitmap.createBitmap(width, width * page.getHeight() / page.getWidth(),
                        Bitmap.Config.ARGB_8888);
                // PdfRenderer draws only the page content, so the bitmap is filled white first or
                // the unpainted areas would stay transparent.
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                // PdfRenderer allows one open page at a time, so each page is closed before the
                // next openPage call.
                page.close();
                ImageView imageView = new ImageView(this);
                imageView.setAdjustViewBounds(true);
                imageView.setImageBitmap(bitmap);
                pages.addView(imageView);
            }
            renderer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

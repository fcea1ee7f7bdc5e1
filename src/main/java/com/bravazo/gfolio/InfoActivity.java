/*
 * Shows a details screen for one image passed in the launching Intent. onCreate reads the
 * serialized image and an optional local file path, and closes at once if no image arrived.
 * Otherwise it pads the layout by a stored margin, draws a blurred copy of the file behind the
 * content, and hands the image data to shared helpers that fill in the info and review views.
 * getExposureTime is a separate static helper that turns an exposure in seconds into a
 * shutter-speed label.
 */
package com.bravazo.gfolio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.bravazo.gfolio.data.SnapEXIF;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.ReviewUtils;
import com.bravazo.sharedlibrary.blurry.Blurry;

import java.text.DateFormat;

public class InfoActivity extends SnapCompatLockActivity  {
    private DateFormat m_formatter = null;
    private SnapImage m_image = null;
    private final static long MB = 1024*1024;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        SDKHelper.setPrivateWindow(this);
        super.onCreate(savedInstanceState);

        Intent intent = this.getIntent();
        SnapEXIF info = (SnapEXIF)intent.getSerializableExtra("info");
        String filename = intent.getStringExtra("filename");
        m_image = (SnapImage)intent.getSerializableExtra("image");


        // Without an image there is nothing to show, so the activity closes before any layout is
        // inflated.
        if( m_image == null) {
            finish();
            return;
        }
        this.setContentView(R.layout.infoviewer);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
        View layout = this.findViewById(R.id.mainLayout);
        // The calibrate preference defaults to 0, which means no margin. On a TV, 8 dp scaled to
        // the screen density is added to the top padding only.
        int screenMargin = pref.getInt("calibrate",0);
        layout.setPadding(screenMargin, screenMargin + (SDKHelper.isTV(this)?SDKHelper.scaleToDPI(this,8):0), screenMargin, screenMargin);

        ImageView imageView = (ImageView)findViewById(R.id.image);
        if( filename != null ) {
            try {
                // decodeFile yields null when the file cannot be decoded. In that case the view is
                // given the null bitmap and stays empty. Otherwise the backdrop is blurred with
                // radius 4 after downsampling by 8.
                Bitmap bitmap = BitmapFactory.decodeFile(filename);
                if(bitmap != null)
                    Blurry.with(InfoActivity.this).radius(4).sampling(8).from(bitmap).into(SDKHelper.getRenderscript(InfoActivity.this), imageView);
                else
                    imageView.setImageBitmap(bitmap);
            }
            catch(OutOfMemoryError e) {
                // A file too large to decode only loses its backdrop; the rest of the screen still
                // fills in.
                e.printStackTrace();
            }
        }

        PhotoUtils.showInfo(this, m_image.m_data);
        ReviewUtils.showInfo(this, SDKHelper.isTV(this), Constants.AMAZON_STORE);
    }

    /**
     * Whole seconds come first, followed by a space, and the fractional part is then mapped to the
     * nearest listed shutter speed. Example: 2.5 gives seconds 2 and fraction 0.5 ≤ 0.51, so the
     * result is "2 1/2". An input of 0.004 gives "1/250". A fraction above 0.51 matches no band,
     * so 0.75 returns an empty string and 1.75 returns "1 ".
     */
    public static String getExposureTime(Double exposure) {
        StringBuffer buffer = new StringBuffer();
        int seconds = (int)Math.floor(exposure);
        if( seconds > 0 )
            buffer.append(seconds+" ");
        // An exact whole number returns without the trailing space, so 3.0 gives "3".
        if( seconds > 0 && exposure-seconds == 0 )
            return(Integer.toString(seconds));

        // map the fractional part to a common shutter speed
        if( exposure-seconds <= 0.0002)
            buffer.append("1/5000");
        else if( exposure-seconds <= 0.00026)
            buffer.append("1/4000");
        else if( exposure-seconds <= 0.00034)
            buffer.append("1/3000");
        else if( exposure-seconds <= 0.0005)
            buffer.append("1/2500");
        else if( exposure-seconds <= 0.0009)
            buffer.append("1/1250");
        else if( exposure-seconds <= 0.0011)
            buffer.append("1/1000");
        else if( exposure-seconds <= 0.00126)
            buffer.append("1/800");
        else if( exposure-seconds <= 0.00167)
            buffer.append("1/600");
        else if( exposure-seconds <= 0.0021)
            buffer.append("1/500");
        else if( exposure-seconds <= 0.0026)
            buffer.append("1/400");
        else if( exposure-seconds <= 0.0034)
            buffer.append("1/300");
        else if( exposure-seconds <= 0.0041)
            buffer.append("1/250");
        else if( exposure-seconds <= 0.0081)
            buffer.append("1/125");
        else if( exposure-seconds <= 0.011)
            buffer.append("1/100");
        else if( exposure-seconds <= 0.0126)
            buffer.append("1/80");
        else if( exposure-seconds <= 0.0167)
            buffer.append("1/60");
        else if( exposure-seconds <= 0.021)
            buffer.append("1/50");
        else if( exposure-seconds <= 0.026)
            buffer.append("1/40");
        else if( exposure-seconds <= 0.034)
            buffer.append("1/30");
        else if( exposure-seconds <= 0.041)
            buffer.append("1/25");
        else if( exposure-seconds <= 0.081)
            buffer.append("1/12");
        else if( exposure-seconds <= 0.11)
            buffer.append("1/10");
        else if( exposure-seconds <= 0.126)
            buffer.append("1/8");
        else if( exposure-seconds <= 0.167)
            buffer.append("1/6");
        else if( exposure-seconds <= 0.21)
            buffer.append("1/5");
        else if( exposure-seconds <= 0.26)
            buffer.append("1/4");
        else if( exposure-seconds <= 0.34)
            buffer.append("1/3");
        else if( exposure-seconds <= 0.51)
            buffer.append("1/2");

        // Most band limits sit just above their nominal fraction, e.g. 1/250 = 0.004 with a bound
        // of 0.0041, so slightly rounded EXIF values still land on the expected label.
        return(buffer.toString());
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The Up/home item closes the screen; every other item is left to the base class.
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                return(true);
            }
            default: {
                return(super.onOptionsItemSelected(item));
            }
        }
    }
}

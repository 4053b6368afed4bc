package com.miritec.android.places;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;

import com.miritec.android.shared.utils.ViewUtils;

/**
 * Draws a place marker: a filled disc with a white ring and the place's initial.
 */
public class PlaceMarkerRenderer {

    /**
     * sizeDp is the disc's diameter and strokeDp the ring's width around it. Geofences are
     * blue, other places grey; a selected marker is orange.
     */
    public static Bitmap createMarkerBitmap(Resources resources, String name, boolean isGeofence, boolean selected, int sizeDp,
            int strokeDp) {
        int stroke = ViewUtils.dpToPx(resources, strokeDp);
        int size = ViewUtils.dpToPx(resources, sizeDp) + stroke * 2;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setColor(Color.WHITE);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setColor(selected ? 0xFFFF8C00 : isGeofence ? 0xFF1E6FD9 : 0xFF808080);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f - stroke, paint);

        if (!TextUtils.isEmpty(name)) {
            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(size / 2f);
            canvas.drawText(name.substring(0, 1).toUpperCase(), size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2, paint);
        }
        return bitmap;
    }
}

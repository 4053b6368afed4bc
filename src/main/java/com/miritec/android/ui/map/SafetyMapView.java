/*
 * Map view that owns two overlays: public offices and offenders are added first and family members
 * second, so family pins are drawn on top. Each constructor creates both overlays. The update
 * methods re-create a missing overlay and then refresh it. Family pins refresh when the view is
 * attached to a window, and both overlays refresh on layout once started is true.
 */
package com.miritec.android.ui.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;

import com.fsp.android.h.R;
import com.google.android.maps.MapView;
import com.miritec.android.data.family.FamilyMember;

public class SafetyMapView extends MapView {

    Context _ctx = null;

    public SafetyMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _ctx = context;
        initOverlays();
    }

    public SafetyMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        _ctx = context;
        initOverlays();
    }

    public SafetyMapView(Context context, String apiKey) {
        super(context, apiKey);
        _ctx = context;
        initOverlays();
    }

    private FamilyOverlay _overlayFamily = null;
    private AsyncLoadedOverlay _overlayPublicOffices = null;
    public Handler _handler = null;

    /**
     * The null checks mean each overlay is created and added to the overlay list only once,
     * whichever method gets there first.
     */
    void initOverlays() {
        if (null == _overlayPublicOffices) {
            _overlayPublicOffices = new AsyncLoadedOverlay(_ctx.getResources().getDrawable(R.drawable.pin_police),
                                                        _ctx, SafetyMapView.this);
            getOverlays().add(_overlayPublicOffices);
        }

        if (null == _overlayFamily) {
            _overlayFamily = new FamilyOverlay(FamilyMember.getDefaultUserMarker(_ctx), _ctx,
                                                        SafetyMapView.this);
            getOverlays().add(_overlayFamily);
        }
    }

    /**
     * Remembers the changed flag of the previous layout pass.
     */
    boolean prevChangedState = false; //to prevent Pins update in loop

    @Override
    protected void onAttachedToWindow() {
        // Refreshes the family pins before the base class handles the attach.
        updateFamilyOverlay();
        super.onAttachedToWindow();
    }

    public void updateFamilyOverlay() {
        if (null == _overlayFamily) {
            _overlayFamily = new FamilyOverlay(FamilyMember.getDefaultUserMarker(_ctx), _ctx,
                                                        SafetyMapView.this);
            getOverlays().add(_overlayFamily);
        }
        _overlayFamily.updatePins();
        this.invalidate();
    }

    public void updatePublicOfficesOverlay() {
        if (null == _overlayPublicOffices) {
            _overlayPublicOffices = new AsyncLoadedOverlay(_ctx.getResources().getDrawable(R.drawable.pin_police),
                                                        _ctx, SafetyMapView.this);
            getOverlays().add(_overlayPublicOffices);
        }
        // No invalidate here: the task redraws the map itself as each list arrives.
        _overlayPublicOffices.updatePins();
    }

    public void updatePins() {
     updateFamilyOverlay();
     updatePublicOfficesOverlay();
    }

    public void setSelected(FamilyMember mf) {
        if (_overlayFamily != null)
            _overlayFamily.setSelected(mf.uid);
    }

    public void setUIHandler(Handler h) {
        _handler = h;
    }

    /**
     * Zoom steps are limited to the range 0 to 20.
     */
    public void zoomIn() {
        int z = getZoomLevel();
        if (z < 20)
            getController().setZoom(z + 1);
    }

    public void zoomOut() {
        int z = getZoomLevel();
        if (z > 0)
            getController().setZoom(z - 1);
    }

    /**
     * Static and shared by all instances. Each call recycles the previous bitmap, so code holding
     * the old one must not draw it afterwards.
     */
    public static Bitmap screenShot = null;

    public void getScreenShot() {
        if (null != screenShot)
            screenShot.recycle();

        // Renders the whole view, overlays included, into a full-size ARGB_8888 bitmap.
        screenShot = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(screenShot);
        draw(cv);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Refreshes only on the first unchanged layout after a changed one. If a changed pass is
        // followed by an unchanged one, both overlays update once and the flag resets to false, so
        // later unchanged passes do nothing and the refresh does not loop.
        if (started && prevChangedState && !changed) {
            updatePins();
            invalidate();
        }
        prevChangedState = changed;
    }

    //pins are refreshed on layout only after the map has been started
    public boolean started = false;
}

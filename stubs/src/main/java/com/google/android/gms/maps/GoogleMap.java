// Stand-in for Google Maps v2 of Play services (a renderer, not served): keeps the camera and reports its moves; draws nothing.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class GoogleMap {
	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final UiSettings uiSettings = new UiSettings();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
	private OnCameraChangeListener cameraChangeListener;

	GoogleMap() {
	}

	public void clear() {
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setMyLocationEnabled(boolean enabled) {
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	/** Moves the camera; the change listener hears of it afterwards, on the main looper. */
	public void moveCamera(CameraUpdate update) {
		final CameraPosition moved = camera = update.position;
		handler.post(new Runnable() {
			public void run() {
				if (cameraChangeListener != null)
					cameraChangeListener.onCameraChange(moved);
			}
		});
	}

	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}
}

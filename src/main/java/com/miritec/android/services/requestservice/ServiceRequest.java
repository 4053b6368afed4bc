/*
 * Bundles a request's type, a random id and typed parameters so the request can travel as a
 * Parcelable. The id alone decides equality and hashing. The parcel carries type, id and bundle in
 * a fixed order, and CREATOR reads them back in that order.
 */
package com.miritec.android.services.requestservice;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

/**
 * One request for a TaskQueueService: its type and parameters. It travels in intents, so a
 * request keeps its identity (and can be removed) through its id.
 */
public class ServiceRequest implements Parcelable {

	private final int type;
	private final String id;
	private final Bundle params;

	public ServiceRequest(int type) {
		// Each new request gets a fresh random UUID, so two requests built with the same type and
		// parameters are still unequal.
		this(type, UUID.randomUUID().toString(), new Bundle());
	}

	private ServiceRequest(int type, String id, Bundle params) {
		this.type = type;
		this.id = id;
		this.params = params;
	}

	public int getType() {
		return type;
	}

	public void put(String key, String value) {
		params.putString(key, value);
	}

	public void put(String key, double value) {
		params.putDouble(key, value);
	}

	public void put(String key, boolean value) {
		params.putBoolean(key, value);
	}

	public void put(String key, Parcelable value) {
		params.putParcelable(key, value);
	}

	public String getString(String key) {
		return params.getString(key);
	}

	/**
	 * Bundle gives 0.0 for a missing key here, and getBoolean gives false, so call has() to tell a
	 * missing key from a stored zero or false.
	 */
	public double getDouble(String key) {
		return params.getDouble(key);
	}

	public boolean getBoolean(String key) {
		return params.getBoolean(key);
	}

	public boolean has(String key) {
		return params.containsKey(key);
	}

	@SuppressWarnings("unchecked")
	public <T extends Parcelable> T getParcelable(String key) {
		// The cast is unchecked, so asking for the wrong T fails with a ClassCastException where
		// the caller uses the result.
		return (T) params.getParcelable(key);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ServiceRequest && id.equals(((ServiceRequest) o).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(type);
		dest.writeString(id);
		dest.writeBundle(params);
	}

	public static final Parcelable.Creator<ServiceRequest> CREATOR = new Parcelable.Creator<ServiceRequest>() {
		public ServiceRequest createFromParcel(Parcel in) {
			// Reads in the order writeToParcel wrote: int, string, bundle. The class loader lets
			// the bundle hold this app's own Parcelables.
			return new ServiceRequest(in.readInt(), in.readString(), in.readBundle(ServiceRequest.class.getClassLoader()));
		}

		public ServiceRequest[] newArray(int size) {
			return new ServiceRequest[size];
		}
	};
}

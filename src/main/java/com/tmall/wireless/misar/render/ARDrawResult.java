/*
 * Holds one frame's AR tracking result in a single shared instance and turns it into JSON for the
 * web page. The result is a 4-int viewport, a 16-float projection matrix and a list of tracked
 * markers, each with a model matrix and an MVP matrix. Callers set the common parameters and add
 * markers, read the JSON with toJsonString, and reset everything with cleanContent. All arrays are
 * kept by reference, not copied.
 */
package com.tmall.wireless.misar.render;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;

import unnamed.Logger;

public class ARDrawResult {

	public static final String TAG = "ARDrawResult";
	public int[] mViewPort = null;
	public float[] mProjectMatrix = null;
	public ArrayList<TrackedMarker> mTrackingList = null;
	private static final String VIEW_PORT = "viewport";
	private static final String PROJECTION_MATRIX = "projection";
	private static final String MVP_MATRIX = "mvprojection";
	private static final String MARKER_NAME = "name";
	private static final String MODEL_MATRIX = "modelmatrix";
	private static final String MODELS = "models";

	private ARDrawResult() {
		mTrackingList = new ArrayList<ARDrawResult.TrackedMarker>();
	}

	/**
	 * Holder idiom: the instance is created on the first getInstance call, and JVM class
	 * initialization makes that creation happen once.
	 */
	static class SingletonHolder {
		public static ARDrawResult instance = new ARDrawResult();
	}

	public static ARDrawResult getInstance() {
		return SingletonHolder.instance;
	}

	/**
	 * A viewport that is not length 4, or a projection that is not length 16, clears both fields,
	 * so toJsonString then yields "{}".
	 */
	public void setCommonParam(final int[] viewPort, final float[] projectMatrix) {
		if (viewPort.length == 4 && projectMatrix.length == 16) {
			mViewPort = viewPort;
			mProjectMatrix = projectMatrix;
		} else {
			mViewPort = null;
			mProjectMatrix = null;
		}
	}

	/**
	 * Markers whose matrices are null or not length 16 are silently dropped. An empty or null name
	 * becomes "arModel". Duplicate names are kept as separate entries.
	 */
	public void addMarker(final float[] markerMatrix, final float[] mvpMatrix,
			final String markerName) {
		if (markerMatrix != null && markerMatrix.length == 16
				&& mvpMatrix != null && mvpMatrix.length == 16) {
			final String mName = TextUtils.isEmpty(markerName) ? "arModel"
					: markerName;
			final TrackedMarker mMarker = new TrackedMarker();
			mMarker.markerMatrix = markerMatrix;
			mMarker.multiMatrix = mvpMatrix;
			mMarker.name = mName;
			mTrackingList.add(mMarker);
		}
	}

	public void cleanContent() {
		mViewPort = null;
		mProjectMatrix = null;
		mTrackingList.clear();
	}

	/**
	 * Each array is turned into text by Arrays.toString, for example [0, 0, 1080, 1920], which is
	 * also valid JSON array text and is re-parsed by fastjson. The projection matrix is repeated
	 * inside every model item. With no markers, "models" is an empty array. Any exception gives
	 * "{}".
	 */
	public String toJsonString() {
		String ret = "{}";
		final JSONObject json = new JSONObject();
		final JSONArray array = new JSONArray();
		if (mViewPort != null && mProjectMatrix != null) {
			try {
				json.put(VIEW_PORT,
						JSONArray.parseArray(Arrays.toString(mViewPort)));
				for (int i = 0; i < mTrackingList.size(); i++) {
					final JSONObject item = new JSONObject();
					item.put(MARKER_NAME, mTrackingList.get(i).name);
					item.put(PROJECTION_MATRIX,
							JSONArray.parseArray(Arrays
									.toString(mProjectMatrix)));
					item.put(MODEL_MATRIX,
							JSONArray.parseArray(Arrays
									.toString(mTrackingList.get(i).markerMatrix)));
					item.put(MVP_MATRIX, JSONArray.parseArray(Arrays
							.toString(mTrackingList.get(i).multiMatrix)));
					array.add(item);
				}
				json.put(MODELS, array);
			} catch (final Exception e) {
				Logger.error(TAG,
						"TO JSON STRING : exception error !");
				return ret;
			}
			ret = json.toJSONString();
		}
		return ret;
	}

	class TrackedMarker {
		public String name;
		public float[] markerMatrix;
		public float[] multiMatrix;
	}

}

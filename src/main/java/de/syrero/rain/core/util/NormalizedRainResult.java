/*
 * keeps one rain reading (a state code, an integer strength, float proximity and area, and an
 * optional message) and converts it to and from JSON text. The string constructor reads all six
 * keys, but toString writes only state, strength, proximity and area, so message and messageOnce
 * come back as null and false after a round trip
 */
package de.syrero.rain.core.util;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class NormalizedRainResult {
	/**
	 * STATE_OK is zero and every other state is negative
	 */
	public static final int STATE_NO_CONNECTIVITY = -1, STATE_OK = 0,
			STATE_OUT_OF_REACH = -2, STATE_NO_LOCATION = -3;

	private static final String Z_STATE = "state", Z_STRENGTH = "strength",
			Z_PROXIMITY = "proximity", Z_AREA = "area", Z_MESSAGE = "message",
			Z_MESSAGE_ONCE = "messageOnce";

	/**
	 * a no-argument instance reports STATE_NO_CONNECTIVITY with zero strength, proximity and area
	 */
	private int state = STATE_NO_CONNECTIVITY, strength = 0;
	private float proximity = 0, area = 0;
	private String message;
	private boolean messageOnce = false;

	public NormalizedRainResult() {
	}

	public NormalizedRainResult(int state, int strength, float proximity,
			float area) {
		this.state = state;
		this.strength = strength;
		this.proximity = proximity;
		this.area = area;
	}

	/**
	 * the argument is parsed as JSON object text. State, strength, proximity and area must be
	 * present, and a missing or mistyped one ends in the IOException below
	 */
	public NormalizedRainResult(String b64) throws IOException {
		try {
			JSONObject o = new JSONObject(b64);
			state = o.getInt(Z_STATE);
			strength = o.getInt(Z_STRENGTH);
			proximity = (float) o.getDouble(Z_PROXIMITY);
			area = (float) o.getDouble(Z_AREA);
			// an absent key and a JSON null both count as null here, so these two fields fall back
			// to null and false
			message = o.isNull(Z_MESSAGE) ? null : o.getString(Z_MESSAGE);
			messageOnce = o.isNull(Z_MESSAGE_ONCE) ? false : o
					.getBoolean(Z_MESSAGE_ONCE);
		} catch (JSONException e) {
			IOException e1 = new IOException();
			e1.initCause(e);
			throw e1;
		}
	}

	public float getArea() {
		return area;
	}

	public String getMessage() {
		return message;
	}

	public float getProximity() {
		return proximity;
	}

	public int getState() {
		return state;
	}

	public int getStrength() {
		return strength;
	}

	public boolean isMessageOnce() {
		return messageOnce;
	}

	public void setArea(float area) {
		this.area = area;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setStrength(int strength) {
		this.strength = strength;
	}

	@Override
	public String toString() {
		JSONObject ret = new JSONObject();
		try {
			ret.put(Z_STATE, state);
			ret.put(Z_STRENGTH, strength);
			ret.put(Z_PROXIMITY, proximity);
			ret.put(Z_AREA, area);
		} catch (JSONException e) {
			// put rejects a NaN or infinite proximity or area, which then surfaces as this
			// unchecked exception
			throw new IllegalStateException(e);
		}
		return ret.toString();
	}
}

// Stand-in for the Adobe AIR runtime's Java API (com.adobe.fre). See FREExtension.
package com.adobe.fre;

/** An ActionScript value handed to a native function. */
public class FREObject {
	private final Object value;

	private FREObject(Object value) {
		this.value = value;
	}

	/** How the AIR side makes an argument from a String, Integer or Boolean value. */
	public static FREObject newObject(Object value) {
		return new FREObject(value);
	}

	public String getAsString() {
		return value == null ? null : value.toString();
	}

	public int getAsInt() {
		// Parses strings too; AIR's getAsInt throws FRETypeMismatchException for a non-int.
		return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(getAsString());
	}

	public boolean getAsBool() {
		return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(getAsString());
	}
}

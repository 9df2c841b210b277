package com.elbelio.lanvivan.data;

public enum SanDataErrorCode {
	INVALID_KEY,
	INVALID_TYPE,
	UNSUPPORTED_TYPE,
	INVALID_VALUE,
	INVALID_VALUE_FORMAT;

	/**
	 * Returns an exception whose message names the code and the detail.
	 */
	public static SanDataException newException(SanDataErrorCode code, String detail) {
		return new SanDataException(String.format("%s: %s", code, detail));
	}
}

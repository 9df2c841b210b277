/*
 * Checked exception carrying a message for san data errors.
 */
package com.elbelio.lanvivan.data;

public class SanDataException extends Exception {
	private static final long serialVersionUID = 4630951264879380143L;

	public SanDataException(String message) {
		super(message);
	}
}

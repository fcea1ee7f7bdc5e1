/*
 * Checked exception carrying a string resource id for the user-facing message, an optional cause,
 * and a numeric code that stays -1 unless set.
 */
package com.bravazo.gfolio.exceptions;

public class UserException extends Exception {
	private int m_code = -1;
	private int m_text;
	
	public UserException(int text) {
		m_text = text;
	}
	
	public UserException(int text, Throwable t) {
		super(t);
		m_text = text;
	}
	
	public UserException(int code, int text, Throwable t) {
		super(t);
		m_text = text;
		m_code = code;
	}

	public int getCode() {
		return(m_code);
	}

	public int getResourceText() {
		return(m_text);
	}
}

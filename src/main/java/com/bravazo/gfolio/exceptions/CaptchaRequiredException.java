/*
 * Holds the token and URL of a captcha challenge, plus the user's answer set later through
 * setCaptcha. The superclass gets code 1 and the captcha error text.
 */
package com.bravazo.gfolio.exceptions;

import com.bravazo.gfolio.R;

public class CaptchaRequiredException extends UserException {
	private static final long serialVersionUID = 4786451704582334442L;
	private String m_token;
	private String m_url;
	private String m_code = null;
	
	public CaptchaRequiredException(String token, String url) {
		super(1, R.string.error_captcha, null);
		m_token = token;
		m_url = url;
	}
	
	public String getToken() {
		return(m_token);
	}
	
	public String getUrl() {
		return(m_url);
	}

	public void setCaptcha(String code) {
		m_code = code;
	}
	
	public String getCaptcha( ) {
		return(m_code);
	}
}

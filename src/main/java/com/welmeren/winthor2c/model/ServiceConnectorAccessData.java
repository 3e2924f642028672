/*
 * Holds a service access token with its type, lifetime, connector ID and API token. Every setter
 * is private, so the constructor fixes all values and derives the expiry instant that
 * isTokenExpired compares with the current time.
 */
package com.welmeren.winthor2c.model;

import java.util.Calendar;
import java.util.Date;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

public class ServiceConnectorAccessData {
	private String access_token;
	@Getter(value = AccessLevel.PUBLIC)
	private int expires_in;
	private String token_type;
	private Date token_max_age;
	@Getter(value = AccessLevel.PUBLIC)
	@Setter(value = AccessLevel.PRIVATE)
	private String carolConnectorID;
	@Getter(value = AccessLevel.PUBLIC)
	@Setter(value = AccessLevel.PRIVATE)
	private String carolApiToken;

	public String getAccessToken() {
		return access_token;
	}

	private void setAccessToken(String access_token) {
		this.access_token = access_token;
	}

	private void setExpiresIn(int expires_in) {
		this.expires_in = expires_in;
	}

	public String getTokenType() {
		return token_type;
	}

	private void setTokenType(String token_type) {
		this.token_type = token_type;
	}

	public Date getTokenMaxAge() {
		return token_max_age;
	}

	private void setTokenMaxAge(Date token_age) {
		token_max_age = token_age;
	}

	public boolean isTokenExpired() {
		// compareTo returns a negative, zero or positive value, so a result below 1 means the max
		// age is at or before now; the exact instant already counts as expired.
		return getTokenMaxAge().compareTo(new Date()) < 1;
	}

	public ServiceConnectorAccessData(String access_token, int expires_in, String token_type, String carolConnectorID,
			String carolApiToken) {
		setAccessToken(access_token);
		setExpiresIn(expires_in);
		setTokenType(token_type);
		setCarolConnectorID(carolConnectorID);
		setCarolApiToken(carolApiToken);

		// Token is treated as expired one minute before its actual lifetime ends
		Calendar now = Calendar.getInstance();
		// With expires_in 3600 this lands 3540 seconds after construction. Values under 60 give a
		// time in the past, so the token reads as expired at once.
		now.add(Calendar.SECOND, expires_in - 60);
		setTokenMaxAge(now.getTime());
	}
}

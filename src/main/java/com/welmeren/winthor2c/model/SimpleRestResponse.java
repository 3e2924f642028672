/*
 * Holds a status and a message, both set once by the constructor; Lombok makes the getters public
 * and the setters private.
 */
package com.welmeren.winthor2c.model;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

@Getter(value = AccessLevel.PUBLIC)
@Setter(value = AccessLevel.PRIVATE)
public class SimpleRestResponse {
	private String status;
	private String message;

	public SimpleRestResponse(String status, String message) {
		setStatus(status);
		setMessage(message);
	}
}

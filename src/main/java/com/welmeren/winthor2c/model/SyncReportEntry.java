/*
 * One timestamped report event. The constructor stamps the current local time, and private setters
 * keep the entry unchanged afterwards.
 */
package com.welmeren.winthor2c.model;

import java.time.LocalDateTime;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

@Getter(value = AccessLevel.PUBLIC)
@Setter(value = AccessLevel.PRIVATE)
public class SyncReportEntry {
	private String eventText;
	private LocalDateTime eventDate;
	private String eventType;

	public SyncReportEntry(String eventType, String eventText) {
		setEventDate(LocalDateTime.now());
		setEventText(eventText);
		setEventType(eventType);
	}
}

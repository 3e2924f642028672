/*
 * Pairs a Schedule with the date-time it executes; Lombok makes the getters public and the setters
 * private, so only the constructor sets both fields.
 */
package com.welmeren.winthor2c.model;

import java.time.LocalDateTime;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

@Getter(value = AccessLevel.PUBLIC)
@Setter(value = AccessLevel.PRIVATE)
public class ScheduleStatement {
	private LocalDateTime scheduleDate;
	private Schedule scheduleInfo;

	public ScheduleStatement(Schedule schedule, LocalDateTime executionDate) {
		setScheduleDate(executionDate);
		setScheduleInfo(schedule);
	}
}

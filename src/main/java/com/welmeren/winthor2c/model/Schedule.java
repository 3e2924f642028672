/*
 * JPA entity for one row of the schedules table, which is also its query entity name. Lombok
 * supplies accessors, constructors, toString and field-wise equals and hashCode. Every field
 * except scheduleDate maps to a column, and the underscore column names are given explicitly.
 */
package com.welmeren.winthor2c.model;

import java.time.LocalDateTime;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Entity(name = "schedules")
@Table(name = "schedules")
@Getter
@Setter
@EqualsAndHashCode
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class Schedule {
	/**
	 * The database identity column fills this in on insert, so a new instance holds 0 until it is
	 * persisted.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private int id;
	private String entity;
	private boolean active;
	@Column(name = "query_file")
	private String queryFile;
	@Column(name = "time_expression")
	private String timeExpression;
	@Column(name = "data_connector")
	private String dataConnector;
	private String description;
	@Transient
	private LocalDateTime scheduleDate;

	// Exposed as getActive rather than the generated isActive
	public boolean getActive() {
		return active;
	}
}

/*
 * Spring Data JPA repository giving CRUD access to Schedule entities keyed by integer IDs.
 */
package com.welmeren.winthor2c.dao;

import com.welmeren.winthor2c.model.Schedule;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SchedulesRepository extends JpaRepository<Schedule, Integer> {
}

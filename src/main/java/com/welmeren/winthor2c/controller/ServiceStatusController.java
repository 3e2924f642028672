/*
 * Read-only status endpoints that return the scheduler's pending list, the sync queue's keys and
 * the sync report, all taken from InstanceProvider.
 */
package com.welmeren.winthor2c.controller;

import com.welmeren.winthor2c.InstanceProvider;
import com.welmeren.winthor2c.model.ScheduleStatement;

import java.util.Comparator;
import java.util.stream.Collectors;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping( "status" )
public class ServiceStatusController {
	
	@GetMapping( "schedules" )
	public	Object	getSchedules() {
		// Returns the pending schedule statements sorted by their schedule date, earliest first.
		return InstanceProvider.getNextList().values().stream().sorted( Comparator.comparing( ScheduleStatement::getScheduleDate ) ).collect( Collectors.toList() );
	}
	
	@GetMapping( "syncqueue" )
	public	Object	getSyncQueue() {
		// Returns only the file names; sendDataToCarol removes a name once a send starts.
		return InstanceProvider.getFileProcessList().keys();
	}
	
	@GetMapping( "report" )
	public	Object	getSyncReport() {
		return InstanceProvider.getSyncReport();
	}
}

/*
 * REST endpoints under "schedule/schedules" that save, list, delete one or delete all Schedule
 * records through SchedulesRepository, wrapping results in SimpleRestResponse with a status code.
 */
package com.welmeren.winthor2c.controller;

import com.welmeren.winthor2c.dao.SchedulesRepository;
import com.welmeren.winthor2c.model.Schedule;
import com.welmeren.winthor2c.model.SimpleRestResponse;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping( "schedule" )
public class SchedulesController {

	@Autowired
	private	SchedulesRepository repository;
	
	/**
	 * Saves the whole request list with saveAll. The success message counts the items in the
	 * request, and any exception gives a 500 carrying its localized message.
	 */
	@PostMapping( "/schedules" )
	public	ResponseEntity<Object>	saveSchedules( @RequestBody List<Schedule> schedules ) {
		try {
			repository.saveAll( schedules );
			return new ResponseEntity<>( new SimpleRestResponse( "success" , String.format( "A consulta retornou sucesso: %1$s linhas afetadas" , schedules.size() ) ) , HttpStatus.OK );
		} catch ( Exception e ) {
			return new ResponseEntity<>( new SimpleRestResponse( "error" , String.format( "Ocorreu um erro inserindo o registro: %1$s" , e.getLocalizedMessage() ) ) , HttpStatus.INTERNAL_SERVER_ERROR );
		}
		
	}
	
	@GetMapping( "/schedules" )
	public	List<Schedule>	getAllSchedules(  ) {
		return repository.findAll(); 
	}
	
	/**
	 * Deletes only after findById finds the record; an unknown id gives 404 and changes nothing.
	 */
	@DeleteMapping( "/schedules/{id}" )
	public	ResponseEntity<Object>	deleteScheduleByID( @PathVariable( "id" ) int id ) {
		Optional<Schedule>	schedule = repository.findById(id);
		if ( schedule.isPresent() ) {
			repository.delete( schedule.get() );
			return new ResponseEntity<>( new SimpleRestResponse( "success" , "o agendamento foi excluído com sucesso" ) , HttpStatus.OK );
		} else {
			return new ResponseEntity<>( new SimpleRestResponse( "error" , String.format( "um agendamento com id %1$s não foi encontrado" , id ) ) , HttpStatus.NOT_FOUND );
		}
	}

	/**
	 * Spring matches the literal "/schedules/all" before the "{id}" pattern, so this request never
	 * reaches deleteScheduleByID.
	 */
	@DeleteMapping( "/schedules/all" )
	public	ResponseEntity<Object> deleteAllSchedules() {
		List<Schedule> schedules = repository.findAll();
		// Loads every record only to check for emptiness; an empty table gives 500 with an error
		// body and not 404.
		if (!schedules.isEmpty()) {
			repository.deleteAll();
			return new ResponseEntity<>( new SimpleRestResponse( "success" , "Todos os agendamentos foram excluídos" ) , HttpStatus.OK );
		} else {
			return new ResponseEntity<>( new SimpleRestResponse( "error" , "Nenhum agendamento foi encontrado" ) , HttpStatus.INTERNAL_SERVER_ERROR );
		}
	}
}

/*
 * Exposes the REST connector's entity list for a given source, so a client can read it through
 * this service.
 */
package com.welmeren.winthor2c.controller;

import com.welmeren.winthor2c.InstanceProvider;
import com.welmeren.winthor2c.model.SimpleRestResponse;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping( "serviceproxy" )
public class ServiceProxyController {

	@GetMapping( "/entities/{source}" )
	public	Object	getEntities( @PathVariable( "source" ) String source ) {
		
		// Any exception prints its stack trace and becomes a 500 response naming the source.
		try {
			return InstanceProvider.getRestConnector().getEntities( source );
		} catch ( Exception e ) {
			e.printStackTrace();
			return new ResponseEntity<>( new SimpleRestResponse( "error" , String.format( "não foi possível obter as entidades de %1$s" , source ) ) , HttpStatus.INTERNAL_SERVER_ERROR );
		}

	}
	
}

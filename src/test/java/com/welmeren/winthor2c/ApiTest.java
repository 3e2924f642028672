/*
 * Drives the HTTP API through MockMvc against the service that ServiceTest starts. The first test
 * posts two schedules in one JSON array, lists them, and deletes one by id twice: the second
 * delete answers 404 with a message. It then deletes all schedules twice, and the second call
 * answers 500. The second test fills InstanceProvider's static next-run map, file queue and sync
 * report directly, then reads them back through the status endpoints. It empties both maps in a
 * finally block because other tests in the same context share them.
 */
package com.welmeren.winthor2c;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jayway.jsonpath.JsonPath;
import com.welmeren.winthor2c.model.Schedule;
import com.welmeren.winthor2c.model.ScheduleStatement;

import java.io.File;
import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

class ApiTest extends ServiceTest {

	@Test
	void schedulesAreSavedListedAndDeleted() throws Exception {
		mvc.perform(post("/schedule/schedules").contentType(MediaType.APPLICATION_JSON).content(
				"[{\"entity\":\"produto\",\"active\":true,\"queryFile\":\"produto.sql\",\"timeExpression\":\"0 * * * * *\"},"
				+ "{\"entity\":\"cliente\",\"active\":true,\"queryFile\":\"cliente.sql\",\"timeExpression\":\"0 0 * * * *\"}]"))
				.andExpect(status().isOk()).andExpect(jsonPath("$.status").value("success"));
		// The schedules come back in no fixed order, so the listing is checked with
		// containsInAnyOrder.
		String list = mvc.perform(get("/schedule/schedules"))
				.andExpect(jsonPath("$[*].entity", containsInAnyOrder("produto", "cliente")))
				.andReturn().getResponse().getContentAsString();
		// Whichever schedule is listed first supplies the id; the steps after it hold for either
		// one.
		int id = JsonPath.read(list, "$[0].id");

		mvc.perform(delete("/schedule/schedules/" + id)).andExpect(status().isOk());
		// The id no longer exists, so the same delete now gives 404 and a message that names that
		// id.
		mvc.perform(delete("/schedule/schedules/" + id)).andExpect(status().isNotFound())
				.andExpect(jsonPath("$.message").value("um agendamento com id " + id + " não foi encontrado"));
		mvc.perform(delete("/schedule/schedules/all")).andExpect(status().isOk());
		mvc.perform(get("/schedule/schedules")).andExpect(jsonPath("$.length()").value(0));
		// With nothing left to delete, the bulk delete reports a server error instead of success.
		mvc.perform(delete("/schedule/schedules/all")).andExpect(status().isInternalServerError())
				.andExpect(jsonPath("$.message").value("Nenhum agendamento foi encontrado"));
	}

	@Test
	void statusGivesNextRunsByDateTheQueueAndTheLastEvents() throws Exception {
		// The later run is put in first, so the order antes, depois checked below can only come
		// from the run times and not from insertion.
		InstanceProvider.getNextList().put("later", new ScheduleStatement(schedule("depois"), LocalDateTime.now().plusHours(2)));
		InstanceProvider.getNextList().put("sooner", new ScheduleStatement(schedule("antes"), LocalDateTime.now().plusHours(1)));
		InstanceProvider.getFileProcessList().put("1.produto.json", new File("1.produto.json"));
		// Sixty events are written, but the report endpoint returns 51 entries ending with evento
		// 59, so it keeps only the newest ones.
		for (int i = 0; i < 60; i++) {
			InstanceProvider.writeSyncReport("info", "evento " + i);
		}
		try {
			mvc.perform(get("/status/schedules")).andExpect(jsonPath("$[*].scheduleInfo.description", contains("antes", "depois")));
			mvc.perform(get("/status/syncqueue")).andExpect(jsonPath("$", contains("1.produto.json")));
			mvc.perform(get("/status/report")).andExpect(jsonPath("$.length()").value(51))
					.andExpect(jsonPath("$[50].eventText").value("evento 59"));
		} finally {
			// These static maps outlive the test and the Spring context, so leaving entries behind
			// would change what other tests see.
			InstanceProvider.getNextList().clear();
			InstanceProvider.getFileProcessList().clear();
		}
	}

	/**
	 * Only the description is set because the status check reads nothing else from the schedule.
	 */
	private static Schedule schedule(String description) {
		Schedule schedule = new Schedule();
		schedule.setDescription(description);
		return schedule;
	}
}

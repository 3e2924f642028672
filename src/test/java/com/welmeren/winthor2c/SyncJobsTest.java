/*
 * Runs the scheduled sync jobs directly, after the real timers are stopped, against the service
 * and database that ServiceTest starts. Private task methods are reached through reflection: some
 * return a Runnable that the test runs, and others do their work when called. Each outgoing call
 * through the rest connector's RestTemplate hits a MockRestServiceServer that is bound again
 * before each test, and verify then proves that each expected call was made. Tests put rows in
 * PCW2C_QUEUE and files in the queue folders, then check where files moved and how rows were
 * flagged. Schedules and InstanceProvider's maps are emptied after each test.
 */
package com.welmeren.winthor2c;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.content;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.header;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withBadRequest;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.welmeren.winthor2c.dao.SchedulesRepository;
import com.welmeren.winthor2c.dataconnectors.OperatorOracleData;
import com.welmeren.winthor2c.executors.AutomaticExecutorRemoveQueue;
import com.welmeren.winthor2c.executors.AutomaticExecutorSchedule;
import com.welmeren.winthor2c.model.Schedule;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.scheduling.annotation.ScheduledAnnotationBeanPostProcessor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.config.ScheduledTask;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.client.ExpectedCount;
import org.springframework.test.web.client.MockRestServiceServer;

/** Os temporizadores são chamados direto; RAC, provisionamento e Carol respondem pelo MockRestServiceServer. */
class SyncJobsTest extends ServiceTest {

	/**
	 * This setting key is passed to findAll with each query.
	 */
	private static final String QUERIES = "application.fs.queries.storage";

	@Autowired
	private ScheduledAnnotationBeanPostProcessor timers;
	@Autowired
	private ThreadPoolTaskScheduler scheduler;
	@Autowired
	private OperatorOracleData winthor;
	@Autowired
	private SchedulesRepository repository;
	@Autowired
	private AutomaticExecutorSchedule extraction;
	@Autowired
	private SyncService sync;
	@Autowired
	private AutomaticExecutorRemoveQueue cleanup;

	/**
	 * This is rebuilt before each test. Its default form expects the calls in the order they were
	 * declared.
	 */
	private MockRestServiceServer server;

	@BeforeEach
	void startupDoneAndTimersStopped() throws InterruptedException {
		// Polls the in-memory setting for up to 100 × 100 ms = 10 s until startup has set
		// creationobjects to "no". After that the test goes on even if startup has not finished.
		for (int i = 0; i < 100 && !"no".equals(AppSettings.instance().getAppSetting("application.execute.database.creationobjects")); i++) {
			Thread.sleep(100);
		}
		// Cancels the annotated timers so no job runs at the same time as the direct calls below.
		timers.getScheduledTasks().forEach(ScheduledTask::cancel);
		// Also cancels tasks already waiting in the pool's queue. With false, a task that is
		// already running is not interrupted.
		scheduler.getScheduledThreadPoolExecutor().getQueue().forEach(task -> ((Future<?>) task).cancel(false));
		// Binding to the connector's own RestTemplate makes every call the service sends out meet
		// the expectations.
		server = MockRestServiceServer.bindTo(InstanceProvider.getRestConnector().getRestTemplate()).build();
	}

	@AfterEach
	void clean() {
		// Saved schedules and the static maps would otherwise leak into the next test.
		repository.deleteAll();
		InstanceProvider.getNextList().clear();
		InstanceProvider.getFileProcessList().clear();
	}

	/** RAC entrega um token que expira já (expires_in de 60 s), então cada chamada autentica de novo */
	private void expectSignIn() {
		expectSignIn(ExpectedCount.once());
	}

	/**
	 * Each sign-in is a token request followed by a call for Carol access. That access call must
	 * carry the token "t" from the first answer, and it returns connector "c" and key "k", which
	 * the uploads must send.
	 */
	private void expectSignIn(ExpectedCount count) {
		server.expect(count, requestTo("http://127.0.0.1:8181/rac/connect/token"))
				.andRespond(withSuccess("{\"access_token\":\"t\",\"token_type\":\"Bearer\",\"expires_in\":60}", MediaType.APPLICATION_JSON));
		server.expect(count, requestTo("http://127.0.0.1:8181/provisioning/api/v1/carol/accesses")).andExpect(header("Authorization", "Bearer t"))
				.andRespond(withSuccess("{\"connectorId\":\"c\",\"apiToken\":\"k\"}", MediaType.APPLICATION_JSON));
	}

	/**
	 * The entity list for source winthor holds one table, produto.
	 */
	private void expectEntities() {
		server.expect(requestTo("http://127.0.0.1:8181/provisioning/api/v1/sources/winthor/entities")).andExpect(header("Authorization", "Bearer t"))
				.andRespond(withSuccess("{\"queries\":[{\"table\":\"produto\"}]}", MediaType.APPLICATION_JSON));
	}

	/**
	 * The condition is pasted into the SQL as it is.
	 */
	private List<Map<String, Object>> queue(String where) {
		return winthor.findAll("SELECT * FROM PCW2C_QUEUE WHERE " + where, QUERIES);
	}

	@Test
	void entitiesComeThroughTheProxyOnlyWhenRacSignsIn() throws Exception {
		expectSignIn();
		expectEntities();
		// On success, the proxy passes the provisioning JSON through unchanged.
		mvc.perform(get("/serviceproxy/entities/winthor")).andExpect(jsonPath("$.queries[0].table").value("produto"));
		server.verify();

		server.reset();
		// Only the token call is expected here, so any later call to provisioning would fail as an
		// unexpected request. The proxy then answers 200 with an empty body.
		server.expect(requestTo("http://127.0.0.1:8181/rac/connect/token")).andRespond(withBadRequest());
		mvc.perform(get("/serviceproxy/entities/winthor")).andExpect(status().isOk()).andExpect(result -> assertThat(result.getResponse().getContentAsString()).isEmpty());
		server.verify();
	}

	@Test
	void startupRunsTheTableScriptsAndWritesNoBack() throws Exception {
		// Reads the settings file itself, not AppSettings, so this shows the "no" was written to
		// disk.
		assertThat(new ObjectMapper().readTree(RUN.resolve("settings.json").toFile()).path("application.execute.database.creationobjects").asText()).isEqualTo("no");
		// COUNT(*) always yields one row, so this only proves that the table exists.
		assertThat(winthor.findAll("SELECT COUNT(*) FROM PCW2C_QUEUE", QUERIES)).hasSize(1);
	}

	@Test
	void extractionWritesTheQueryRowsToTheInboxAndMarksThemSynchronized() throws Exception {
		// Row 61 is the one the query file selects.
		winthor.executeNonQuery("INSERT INTO PCW2C_QUEUE (W2C_QUEUEID) VALUES (61)");
		Files.writeString(RUN.resolve("queries/produto.sql"), "SELECT W2C_QUEUEID, 'CAFE' AS DESCRICAO FROM PCW2C_QUEUE WHERE W2C_QUEUEID = 61");
		// The cron expression fires only at midnight on January 1, so this schedule runs only
		// through the direct calls below.
		repository.save(new Schedule(0, "produto", true, "produto.sql", "0 0 0 1 1 ?", "winthor", "produtos", null));
		expectSignIn();
		expectEntities();
		// Unwraps the Spring proxy so reflection reaches the private methods on the real object.
		AutomaticExecutorSchedule extraction = AopTestUtils.getTargetObject(this.extraction);

		((Runnable) ReflectionTestUtils.invokeMethod(extraction, "listSchedules")).run();
		// Running listSchedules signed in, fetched the entities, and put the one active schedule
		// in the next-run map.
		server.verify();
		assertThat(InstanceProvider.getNextList()).hasSize(1);
		Schedule scheduled = InstanceProvider.getNextList().values().iterator().next().getScheduleInfo();
		((Runnable) ReflectionTestUtils.invokeMethod(extraction, "processScheduleItem", scheduled)).run();

		// Running processScheduleItem wrote one file, named with the schedule id and entity, to
		// the inbox.
		File[] inbox = RUN.resolve("queue/inbox").toFile().listFiles();
		assertThat(inbox).hasSize(1);
		assertThat(inbox[0].getName()).startsWith(scheduled.getId() + ".produto.");
		// The inbox file keeps every selected column, W2C_QUEUEID included.
		assertThat(new ObjectMapper().readTree(inbox[0]).toString()).isEqualTo("[{\"W2C_QUEUEID\":61,\"DESCRICAO\":\"CAFE\"}]");
		// The extracted row is flagged as synchronized in the queue table.
		assertThat(queue("W2C_QUEUEID = 61")).extracting(row -> row.get("SINCRONIZADO")).containsExactly("S");
		// A finished item leaves the next-run map.
		assertThat(InstanceProvider.getNextList()).isEmpty();
		// Removed so a later upload test does not find it in the inbox.
		Files.delete(inbox[0].toPath());
	}

	@Test
	void uploadSendsInboxFilesWithoutQueueIdsAndRelaysTheRefusedOnes() throws Exception {
		winthor.executeNonQuery("INSERT INTO PCW2C_QUEUE (W2C_QUEUEID, SINCRONIZADO) VALUES (71, 'S')");
		// The name gives schedule id 1 and entity produto, the entity the upload posts to.
		Files.writeString(RUN.resolve("queue/inbox/1.produto.2026-12-10T10-00-00.json"), "[{\"W2C_QUEUEID\":71,\"DESCRICAO\":\"CAFE\"}]");
		// o mais antigo, sem entidade no nome: vai para a relay sem travar a fila
		Files.writeString(RUN.resolve("queue/inbox/semponto"), "[{\"DESCRICAO\":\"CAFE\"}]").toFile().setLastModified(0);
		// One sign-in is enough for this pass, because the file without an entity is never posted.
		expectSignIn();
		// The strict JSON match proves W2C_QUEUEID is stripped from the body before it is sent to
		// Carol.
		server.expect(requestTo("http://127.0.0.1:8181/carol/api/v1/entities/produto/data"))
				.andExpect(header("X-Auth-ConnectorId", "c")).andExpect(header("X-Auth-Key", "k"))
				.andExpect(content().json("[{\"DESCRICAO\":\"CAFE\"}]", true))
				.andRespond(withSuccess("{\"success\":true}", MediaType.APPLICATION_JSON));

		ReflectionTestUtils.invokeMethod(sync, "processInboxQueue");
		server.verify();
		// The accepted file moves to sent, and the nameless file from the comment above goes to
		// relay.
		assertThat(RUN.resolve("queue/sent/1.produto.2026-12-10T10-00-00.json")).exists();
		assertThat(RUN.resolve("queue/relay/semponto")).exists();
		// The queue id stripped from the upload is still used to stamp DATASINCRONIZADO on row 71.
		assertThat(queue("W2C_QUEUEID = 71")).extracting(row -> row.get("DATASINCRONIZADO")).doesNotContainNull();

		server.reset();
		// Second pass: Carol answers success false for this file.
		Files.writeString(RUN.resolve("queue/inbox/2.cliente.2026-12-10T10-00-00.json"), "[{\"CODCLI\":1}]");
		expectSignIn();
		server.expect(requestTo("http://127.0.0.1:8181/carol/api/v1/entities/cliente/data"))
				.andRespond(withSuccess("{\"success\":false}", MediaType.APPLICATION_JSON));
		ReflectionTestUtils.invokeMethod(sync, "processInboxQueue");
		server.verify();
		// A refused file leaves the inbox and is kept in relay rather than sent.
		assertThat(RUN.resolve("queue/inbox").toFile().list()).isEmpty();
		assertThat(RUN.resolve("queue/relay/2.cliente.2026-12-10T10-00-00.json")).exists();
	}

	@Test
	void parallelUploadPostsAFileOnceWhileItsSendIsStillRunning() throws Exception {
		AtomicInteger posts = new AtomicInteger();
		CompletableFuture<Void> carolAnswers = new CompletableFuture<>();
		// Rebuilt without order, since parallel sends can interleave sign-ins and posts.
		server = MockRestServiceServer.bindTo(InstanceProvider.getRestConnector().getRestTemplate()).ignoreExpectOrder(true).build();
		expectSignIn(ExpectedCount.manyTimes());
		// The responder counts each post and then blocks until carolAnswers completes, which keeps
		// the first send in flight.
		server.expect(ExpectedCount.manyTimes(), requestTo("http://127.0.0.1:8181/carol/api/v1/entities/produto/data")).andRespond(request -> {
			posts.incrementAndGet();
			carolAnswers.join();
			return withSuccess("{\"success\":true}", MediaType.APPLICATION_JSON).createResponse(request);
		});
		Path sent = RUN.resolve("queue/sent/3.produto.2026-12-10T10-00-00.json");
		Files.writeString(RUN.resolve("queue/inbox/3.produto.2026-12-10T10-00-00.json"), "[{\"DESCRICAO\":\"CAFE\"}]");
		// Turns on parallel transmission, the mode under test.
		AppSettings.instance().setAppSetting("application.allowparalleltransmission", "yes");
		try {
			ReflectionTestUtils.invokeMethod(sync, "processInboxQueue");
			// Waits up to 5 s for the first post to start.
			for (int i = 0; i < 50 && posts.get() == 0; i++) {
				Thread.sleep(100);
			}
			// a próxima varredura acha o arquivo ainda na inbox
			ReflectionTestUtils.invokeMethod(sync, "processInboxQueue");
			// Gives the second scan up to 1 s to post again. The loop ends early only if a second
			// post appears.
			for (int i = 0; i < 10 && posts.get() == 1; i++) {
				Thread.sleep(100);
			}
			// Lets the blocked post answer so the file can move to sent.
			carolAnswers.complete(null);
			for (int i = 0; i < 50 && !sent.toFile().exists(); i++) {
				Thread.sleep(100);
			}
		} finally {
			// Restored in finally so the other tests keep sending one file at a time.
			AppSettings.instance().setAppSetting("application.allowparalleltransmission", "no");
		}
		assertThat(sent).exists();
		// Two scans ran, but the file was posted only once.
		assertThat(posts).hasValue(1);
	}

	@Test
	void cleanupRemovesOnlySynchronizedRowsCreatedSevenDaysAgo() {
		// Only row 91 is both synchronized and seven days old. Row 92 is unsynchronized and row 93
		// is one day younger, so both stay.
		winthor.executeNonQuery("INSERT INTO PCW2C_QUEUE (W2C_QUEUEID, SINCRONIZADO, DATACRIACAOFILA) VALUES (91, 'S', SYSDATE - 7)");
		winthor.executeNonQuery("INSERT INTO PCW2C_QUEUE (W2C_QUEUEID, SINCRONIZADO, DATACRIACAOFILA) VALUES (92, 'N', SYSDATE - 7)");
		winthor.executeNonQuery("INSERT INTO PCW2C_QUEUE (W2C_QUEUEID, SINCRONIZADO, DATACRIACAOFILA) VALUES (93, 'S', SYSDATE - 6)");

		((Runnable) ReflectionTestUtils.invokeMethod(cleanup, "runnableTask")).run();

		// IDs are read as Number and converted to int, so the check does not depend on which
		// numeric class findAll returns.
		assertThat(queue("W2C_QUEUEID >= 91").stream().map(row -> ((Number) row.get("W2C_QUEUEID")).intValue()).collect(Collectors.toList()))
				.containsExactlyInAnyOrder(92, 93);
	}
}

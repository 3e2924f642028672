/*
 * Every five minutes, reloads the entity list from the REST connector and schedules each entity
 * table's configured queries on their own cron expressions. Each query run writes the returned
 * rows as a JSON file into the sync inbox folder, registers that file in the shared processing map
 * and marks the queue rows as synchronized in Oracle. A shared map of pending runs, keyed by id,
 * entity and next fire time, gains an entry when a query is scheduled and loses it when the query
 * runs. initializer must run before the reload task, which uses the services it fetches.
 */
package com.welmeren.winthor2c.executors;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.welmeren.winthor2c.Constant;
import com.welmeren.winthor2c.DataServices;
import com.welmeren.winthor2c.InstanceProvider;
import com.welmeren.winthor2c.RestServicesConnector;
import com.welmeren.winthor2c.ServiceCore;
import com.welmeren.winthor2c.dataconnectors.OperatorOracleData;
import com.welmeren.winthor2c.model.Schedule;
import com.welmeren.winthor2c.model.ScheduleStatement;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.sql.Date;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.CronExpression;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.stereotype.Service;

@Service
public class AutomaticExecutorSchedule extends ServiceCore implements InitializingBean {

    private OperatorOracleData operatorOracleData;
    private DataServices dataServices;
    private RestServicesConnector restConnector;
    private JsonNode entities;
    private ThreadPoolTaskScheduler taskScheduler;
    /**
     * Futures of the per-query tasks; the reload task cancels them and rebuilds this list on each
     * cycle.
     */
    private List<ScheduledFuture<?>> taskFuture;

    private ThreadPoolTaskScheduler mainTaskScheduler;
    private ConcurrentHashMap<String, File> fileProcessList;
    /**
     * Static, so the pending-run map is reachable from every instance; it is assigned from
     * InstanceProvider in initializer.
     */
    private static ConcurrentHashMap<String, ScheduleStatement> nextList;

    @Autowired
    public AutomaticExecutorSchedule(ThreadPoolTaskScheduler taskScheduler, ThreadPoolTaskScheduler mainTaskScheduler, List<ScheduledFuture<?>> tasksFuture, OperatorOracleData operatorOracleData) {

        this.taskScheduler = taskScheduler;
        this.mainTaskScheduler = mainTaskScheduler;
        this.taskFuture = tasksFuture;
        this.operatorOracleData = operatorOracleData;
    }


    private void initializer() {

        dataServices = InstanceProvider.getDataServices();
        restConnector = InstanceProvider.getRestConnector();
        fileProcessList = InstanceProvider.getFileProcessList();
        nextList = InstanceProvider.getNextList();
    }

    @Override
    public void afterPropertiesSet() throws Exception {

        initializer();

        log.info("Inicializando as entidades da Carol");

        taskScheduler.setAwaitTerminationSeconds(10);
        // The trigger fires at second zero of every fifth minute, so the entity list and all query
        // schedules are rebuilt every five minutes.
        mainTaskScheduler.schedule(listSchedules(), new CronTrigger("0 0/5 * ? * *"));
    }

    @Async
    private Runnable listSchedules() {
        return () -> {

            List<ScheduledFuture<?>> tasks = this.taskFuture;

            ConcurrentHashMap<String, ScheduleStatement> nextList = InstanceProvider.getNextList();

            try {
                log.info("Consultando as entidades da Carol");
                entities = restConnector.getEntities(getSetting("fmcash.entities.product.id"));

                log.info("Atualizando a lista de entidades");

                if (tasks.size() > 0) {
                    // cancel(false) stops future firings but lets a query that is already running
                    // finish.
                    tasks.forEach(item -> item.cancel(false));
                }
                tasks.clear();


                // Each element of the queries array must carry a table field, and its text selects
                // the schedules loaded from the data services.
                entities.path("queries").iterator().forEachRemaining(entity -> {

                    log.info("Tabela de entidade : {}", entity.get("table").asText());
                    List<Schedule> schedules = dataServices.getByEntities(entity.get("table").asText());
                    schedules.forEach(item -> {
                        log.info("Iniciando a schedule com nome {} , tabela {}, query {}, tempo {}",
                                item.getDescription(),
                                item.getEntity(),
                                item.getQueryFile(),
                                item.getTimeExpression());

                        addNextList(nextList, item);

                        tasks.add(taskScheduler.schedule(processScheduleItem(item), new CronTrigger(item.getTimeExpression())));

                    });
                });

            } catch (Exception e) {
                // A failure while fetching entities leaves the previous tasks scheduled. A failure
                // after the clear leaves only the tasks added before it, until the next reload.
                log.error(String.format("Ocorreu uma falha na busca pela lista de entidades: %1$s", e));
            }
        };
    }

    private void addNextList(ConcurrentHashMap<String, ScheduleStatement> nextList, Schedule item) {
        LocalDateTime dataHora = LocalDateTime.now();
        // next() gives the first fire time after now. That time is stored on the item so
        // removeNextSchedule can rebuild the same key; for example, id 7, entity X and next time T
        // give key "7.X.T".
        ScheduleStatement scheduleStatement = new ScheduleStatement(item, CronExpression.parse(item.getTimeExpression()).next(dataHora));
        item.setScheduleDate(scheduleStatement.getScheduleDate());
        String key = String.format("%1$s.%2$s.%3$s", item.getId(), item.getEntity(), scheduleStatement.getScheduleDate());
        nextList.put(key, scheduleStatement);
    }


    @Async
    private Runnable processScheduleItem(Schedule item) {
        return () -> {
            String dataConnectorName = Constant.CONECTOR_WINTHOR;
            // The current time makes each run's file name distinct. The file name replaces colons
            // with dashes, so a time part 12:05:00.5 becomes 12-05-00.5.
            String key = String.format("%1$s.%2$s.%3$s", item.getId(), item.getEntity(), LocalDateTime.now());
            String message = String.format("INICIANDO O PROCESSAMENTO DO ITEM \"%1$s\" com o conector \"%2$s\"", item.getEntity(), dataConnectorName);
            InstanceProvider.writeSyncReport("info", message);

            String path = "application.fs.queries.storage";
            // The query is the storage setting followed by the file name, and findAll also
            // receives the settings key. Exceptions from findAll are not caught here, so the run
            // would end before removeNextSchedule.
            String query = String.format("%1$s%2$s", getSetting(path), item.getQueryFile());
            log.info(query);
            List<Map<String, Object>> dataToSync = operatorOracleData.findAll(query, path);
            log.info(String.format("A Consulta retornou %1$d linhas ", dataToSync.size()));

            // An empty result writes no file and marks nothing as synchronized, but the pending
            // entry is still removed.
            if (!dataToSync.isEmpty()) {
                try {
                    String fileName = Path.of(getSetting("application.fs.sync.queue.inbox"), String.format("%1$s.json", key).replace(":", "-")).toAbsolutePath().toString();
                    ObjectMapper objectMapper = new ObjectMapper();

                    File file = new File(fileName);
                    // The map is keyed by file name, and only the first registration of a name is
                    // logged; the JSON is written either way.
                    if (!fileProcessList.containsKey(file.getName())) {
                        fileProcessList.put(file.getName(), file);
                        writeInternalLog(String.format("Arquivo %1$s incluso na fila de processamento", file.getName()));
                    }
                    // java.time values are written as text instead of numeric timestamps, and
                    // java.sql.Date values go through UnixTimestampSerializer.
                    objectMapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
                    objectMapper.registerModule(new JavaTimeModule()); // Registra o módulo para lidar com os tipos de data do java.time

                    SimpleModule simpleModule = new SimpleModule();
                    simpleModule.addSerializer(Date.class, new UnixTimestampSerializer());

                    objectMapper.registerModule(simpleModule);
                    objectMapper.writeValue(file, dataToSync);
                    setAsSyncronized(key, objectMapper.writeValueAsString(dataToSync));
                } catch (JsonProcessingException e) {
                    InstanceProvider.writeSyncReport("error", String.format("Erro ao processar o item na fila de processamento %1$s", key));
                    log.error("Erro ao processar o item na fila de processamento. ", e);
                } catch (IOException e) {
                    InstanceProvider.writeSyncReport("error", String.format("Erro ao processar o item na fila de processamento %1$s", key));
                    log.error("Erro ao processar o item na fila de processamento. ", e);
                } catch (Exception e) {
                    InstanceProvider.writeSyncReport("error", String.format("Erro ao processar o item na fila de processamento %1$s", key));
                    log.error("Erro ao processar o item na fila de processamento. ", e);
                }

            }
            removeNextSchedule(item);
        };
    }

    private void removeNextSchedule(Schedule item) {
        // Rebuilds the key from the schedule date that addNextList stored on the item, so it
        // removes the entry added when this task was scheduled.
        String key = String.format("%1$s.%2$s.%3$s", item.getId(), item.getEntity(), item.getScheduleDate());

        writeInternalLog(String.format("EXCLUSÃO DE AGENDAMENTO: %1$s", key));
        nextList.remove(key);
    }


    private void setAsSyncronized(String key, String json) {

        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode rootNode = mapper.readTree(json);

            // With queue ids 10 and 11 the joiner gives '10','11'; with no ids it gives '',
            // because the prefix and suffix are still emitted.
            StringJoiner listIds = new StringJoiner("','", "'", "'");

            rootNode.forEach(node -> {
                if (node.has(Constant.QUEUEIDCOLUMNNAME)) {
                    listIds.add(node.get(Constant.QUEUEIDCOLUMNNAME).asText());
                }
            });

            try {
                // The logged count is the number of rows in the JSON, which can exceed the number
                // of ids when some rows lack the queue-id column.
                log.info("Atualizando como sincronizado {} linhas da tabela de fila", rootNode.size());
                operatorOracleData.executeNonQuery(String.format(Constant.QUEUEUPDATEQUERY_SYNCHRONIZED, listIds));
            } catch (Exception e) {
                String message = String.format("falha no registro de sincronização do arquivo %1$s", key);
                // A failed update is logged at info level and not rethrown, so the JSON file stays
                // written even when the rows are not marked.
                log.info(message, e);
            }
        } catch (Exception e) {
            String message = String.format("falha no registro de sincronização do arquivo %1$s", key);
            log.error(message, e);
        }
    }
}

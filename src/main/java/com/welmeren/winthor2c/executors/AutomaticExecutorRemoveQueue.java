/*
 * Deletes synchronized rows from the PCW2C_QUEUE table that were created seven days earlier,
 * running the delete on a private single-thread scheduler. It is started once when Spring finishes
 * injecting the bean, and again whenever the cron trigger fires.
 */
package com.welmeren.winthor2c.executors;

import com.welmeren.winthor2c.dataconnectors.OperatorOracleData;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class AutomaticExecutorRemoveQueue implements InitializingBean {

    private ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> schedule;
    protected final Logger log = LoggerFactory.getLogger(AutomaticExecutorRemoveQueue.class);

    @Autowired
    private OperatorOracleData operatorOracleData;

    @Scheduled(cron = "0 1 0 ? * 1/7 ")
    private void executeRemoveQueue() {
        // Each call adds another repetition that runs at once and then once per day; the field
        // keeps only the latest future.
        schedule = executorService.scheduleWithFixedDelay(runnableTask(), 0, 1, TimeUnit.DAYS);
    }

    private Runnable runnableTask() {
        return () -> {
            log.info("Iniciando o serviço automatico para remover os registros da tabela PCW2C_QUEUE sincronizados");
            // A row counts as synchronized only when sincronizado is 'S' (null is read as 'N'),
            // and the match is by calendar day, so a run on day 15 removes rows queued on day 8.
            String sqlDelete = "delete from PCW2C_QUEUE where nvl(sincronizado,'N') = 'S' and trunc(datacriacaofila) = trunc(sysdate-7)";
            operatorOracleData.executeQuery(sqlDelete);
            log.info("Finalizando o serviço automatico para remover os registros da tabela PCW2C_QUEUE sincronizados");
        };
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        executeRemoveQueue();
    }
}

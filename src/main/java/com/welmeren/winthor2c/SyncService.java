/*
 * Runs the sync service's scheduled jobs. On the first one-second tick it takes the shared data
 * services, REST connector and process list from InstanceProvider, and it may run the DDL scripts
 * from the configured directories. After that, an inbox job and a relay job each post queued JSON
 * files, oldest first, through the REST connector. A file that is sent is moved or deleted and its
 * queue rows are marked as synchronized; a file that fails goes to the relay directory for a later
 * retry. The isServiceInitialized flag gates both queue jobs, and filesInTransmission stops one
 * file name being sent twice at the same time.
 */
package com.welmeren.winthor2c;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.welmeren.winthor2c.dataconnectors.OperatorOracleData;
import com.welmeren.winthor2c.util.JsonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class SyncService extends ServiceCore {
	
	/**
	 * Stays false until initializeService runs; until then the inbox and relay jobs return without
	 * doing anything.
	 */
	private	boolean	isServiceInitialized;
	private JsonNode	entities;
	private	DataServices	dataServices;
	private	RestServicesConnector	restConnector;
	/**
	 * Shared map from InstanceProvider; the status endpoint lists its keys, and sendDataToCarol
	 * removes a file's key before sending it.
	 */
	private ConcurrentHashMap<String, File>	fileProcessList;
	/**
	 * Concurrent set of file names now being sent; it is needed because both queue jobs and the
	 * async sends can reach the same file.
	 */
	private final Set<String>	filesInTransmission = ConcurrentHashMap.newKeySet();
	/**
	 * Resolved from the setting when the bean is built; processRelayQueue resolves it again if it
	 * is null.
	 */
	private File relay = new File(getSetting("application.fs.sync.queue.relay"));
	@Autowired private OperatorOracleData operatorOracleData;

	/**
	 * Must run before any send, because sendDataToCarol uses restConnector and fileProcessList.
	 */
	private	void	initializeService() {
		dataServices = InstanceProvider.getDataServices();
		restConnector = InstanceProvider.getRestConnector();
		fileProcessList = InstanceProvider.getFileProcessList();
		log.info("inicializando o serviço");
		
		log.info("inicializando o conector de serviços REST");
		isServiceInitialized = true;
		
	}
	
	/**
	 * Fires every second, but only the first tick does work: initializeService sets the flag, and
	 * the check below then skips every later tick.
	 */
	@Scheduled( fixedRate = 1000 )
	private	void	startService() {
		if (!isServiceInitialized) {
			log.info("Inicializando serviço");
			initializeService();

            log.info("Iniciando Criação de Objetos no Banco Winthor");
            processDDLFiles();
		}
	}

	/**
	 * Runs only when the setting equals "yes", ignoring case, and only after initialization. The
	 * setting is then set to "no", so running the scripts again means setting it back to "yes".
	 */
	private void processDDLFiles(){

        String confCreate = getSetting("application.execute.database.creationobjects");

        boolean enableCreate = "yes".equalsIgnoreCase(confCreate);

        if(enableCreate){
            log.info("Configuração dos scripts para execução ativada. ");
        }

        if (isServiceInitialized && enableCreate) {
            log.info("Iniciando a criação dos scripts");

            // Each directory is run to the end before the next, in this order: tables, triggers,
            // functions, views, update scripts.
            List <String> listaPath = Arrays.asList(
                    "application.fs.table.storage",
                    "application.fs.triggers.storage",
                    "application.fs.functions.storage",
                    "application.fs.views.storage",
                    "application.fs.scriptupdate.storage");
            listaPath.forEach(path -> processDDLFile(Constant.CONECTOR_WINTHOR,path));

            setCreationObjectsSetting("no");
            log.info("Alterando a propriedade application.execute.database.creationobjects = 'no' " +
                    "e caso desejar executar automaticamente novamente informar o valor como 'yes'");
        }
	}

    /**
     * Files run oldest-modified first, and the setting key goes with each file to executeNonQuery.
     * A null listing (missing directory) is skipped. The try wraps the whole loop, so one failing
     * script stops the rest of that directory, but the other directories still run.
     */
    private void processDDLFile(String conectorName, String pathName){

        File scriptDir = new File(getSetting(pathName));
        try{
            File[] files = scriptDir.listFiles();
            if (files != null) {
                Arrays.sort(files, Comparator.comparingLong(File::lastModified));
                Arrays.asList(files).forEach(f -> {
                    log.info("Executando o arquivo {}", f.getAbsolutePath());
                    operatorOracleData.executeNonQuery(f.getAbsolutePath(),pathName);
                });
            }
        }  catch (Exception ex){
            log.error("Ocorreu erro ao executar o arquivo {} : ", ex);
        }
    }

    /**
     * Each run starts 20 seconds after the previous one ends, and the first run is 2 seconds after
     * startup.
     */
    @Scheduled( fixedDelay = 20000L, initialDelay = 2000L )
	private void	processInboxQueue() {
		try {
			if (isServiceInitialized) {
				File	inboxDir = new File(getSetting("application.fs.sync.queue.inbox"));
				File[]	files = inboxDir.listFiles();
				if (files != null) {
					Arrays.sort(files, Comparator.comparingLong(File::lastModified));
					Arrays.asList(files).forEach( f ->  {
						writeInternalLog( String.format( "INICIANDO O PROCESSAMENTO DO ARQUIVO: %1$s" , f.getName() ) );
						// Unlike the creation setting, this one is compared case-sensitively. With
						// "yes", each file is sent with runAsync, so the run can finish before its
						// sends do.
						if (getSetting("application.allowparalleltransmission").equals("yes"))
							CompletableFuture.runAsync( ()->sendDataToCarol( f.getName() , f ) );
						else 
							sendDataToCarol( f.getName() , f );
					});
				}
			}
		} catch( Exception e ) {
			log.error("Ocorreu erro: ", e);
		}
	}
	
	/**
	 * Cron fields are seconds, minutes and so on, so the job runs at second 0 of every fourth
	 * minute and retries the files that failed sends put in relay.
	 */
	@Scheduled( cron = "0 */4 * ? * *" )
	private void	processRelayQueue() {
		try {
			if (isServiceInitialized) {
				if (relay == null)
					relay = new File(getSetting("application.fs.sync.queue.relay"));

				File[]	files = relay.listFiles();
				if (files != null) {
					Arrays.sort(files, Comparator.comparingLong(File::lastModified));
					Arrays.asList(files).forEach( f ->  {
						writeInternalLog( String.format( "INICIANDO O PROCESSAMENTO DO ARQUIVO: %1$s" , f.getName() ) );
						if (getSetting("application.allowparalleltransmission").equals("yes"))
							CompletableFuture.runAsync( ()->sendDataToCarol( f.getName() , f ) );
						else 
							sendDataToCarol( f.getName() , f );
					});
				}
			}
		} catch(Exception ex) {
			log.error("Ocorreu erro ao processar a pasta relay: ", ex);
		}
	}

	/**
	 * The key is the file name, and the entity is its second dot-separated part. For example,
	 * "01.customer.json" splits into ["01","customer","json"], giving "customer". A name with no
	 * dot, such as "data", throws ArrayIndexOutOfBoundsException, which is caught below.
	 */
	private void	sendDataToCarol( String key , File file ) {
		// add returns false when the name is already present, so a second caller leaves and the
		// first sender keeps the file.
		if (!filesInTransmission.add( key ))
			return;
		log.info("Iniciando envio de dados para Carol");
		// Built from the relay setting plus the same name; every failure path below renames the
		// file here.
		File relayLocation = new File(Path.of(getSetting("application.fs.sync.queue.relay"), file.getName()).toAbsolutePath().toString());
		boolean result = false;
		// Removed before sending, whatever the outcome.
		fileProcessList.remove( key );
		try {
			FileInputStream fis = new FileInputStream( file );
			byte[]	data = new byte [fis.available()];
			fis.read( data );
			fis.close();
			String	json = new String( data, StandardCharsets.UTF_8 );
			String preparedJSON = JsonUtil.prepareJSONDocument(json);
			// The prepared JSON is what gets posted; the raw json is kept so that
			// setAsDateSyncronized can read the queue ids.
			result = restConnector.postEntityData( key.split( "\\." )[1] , preparedJSON );
			if (result) {
				String	message = String.format( "o arquivo %1$s foi processado com sucesso" , key );
				writeInternalLog( message );
				removeSentFile( file );
				InstanceProvider.writeSyncReport( "info", message );
				// Runs only after a send succeeds; it logs its own errors, so the success stays
				// reported even if the update fails.
				setAsDateSyncronized(key, json);
				file.delete();
			} else {
				var message = String.format("falha no processamento do arquivo %1$s", key);
				writeInternalLog(message);
				InstanceProvider.writeSyncReport("error", message);
				// A failed post moves the file to relay; processRelayQueue then retries it every
				// four minutes.
				file.renameTo(relayLocation);
			}
		} catch( FileNotFoundException e) {
			var message = String.format("falha no processamento do arquivo %1$s. O arquivo não foi encontrado", key);
			writeInternalLog(message);
			InstanceProvider.writeSyncReport("error", message);
			file.renameTo(relayLocation);
			log.error(message, e);
		} catch ( IOException e ) {
			var message = String.format("falha no processamento do arquivo %1$s. O serviço não conseguiu acessar o arquivo", key);
			InstanceProvider.writeSyncReport("error", message);
			writeInternalLog(message);
			file.renameTo(relayLocation);
			log.error(message, e);
		} catch ( ArrayIndexOutOfBoundsException e ) {
			var message = String.format("falha no processamento do arquivo %1$s. O nome do arquivo não indica a entidade", key);
			InstanceProvider.writeSyncReport("error", message);
			writeInternalLog(message);
			file.renameTo(relayLocation);
			log.error(message, e);
		} finally {
			// Frees the name on every path, so a file left in relay can be sent again on a later
			// run.
			filesInTransmission.remove( key );
		}
	}

	/**
	 * With "yes", the file moves to the sent directory under the same name; with anything else, it
	 * is deleted.
	 */
	private void removeSentFile(File file) {
		if (getSetting("application.sync.preservesentfiles").equals("yes")) {
			File sentLocation = new File(Path.of(getSetting("application.fs.sync.queue.sent"), file.getName()).toAbsolutePath().toString());
			file.renameTo(sentLocation);
		} else {
			file.delete();
		}
	}

	/**
	 * Gathers the queue id of each top-level JSON element that has the id column into a quoted,
	 * comma-separated list, then formats that list into the update query. For example, ids 7 and 9
	 * give '7','9'. If no element has an id, the joiner returns just its prefix and suffix, ''.
	 * Errors are logged and not thrown.
	 */
	private void setAsDateSyncronized(String key, String json) {
		try {
			ObjectMapper mapper = new ObjectMapper();
			JsonNode rootNode = mapper.readTree(json);
			StringJoiner listIds = new StringJoiner("','", "'", "'");
			rootNode.forEach(node -> {
				if (node.has(Constant.QUEUEIDCOLUMNNAME)) {
					// quotes are doubled so the id stays inside its SQL literal
					listIds.add(node.get(Constant.QUEUEIDCOLUMNNAME).asText().replace("'", "''"));
				}
			});

            try {
                // The count logged is the number of elements in the whole document, including any
                // that lack an id.
                log.info("Atualizando como sincronizado {} linhas da tabela de fila", rootNode.size());
                operatorOracleData.executeNonQuery(String.format(Constant.QUEUEUPDATEQUERY_DATE, listIds));
            }catch (Exception e2){
                var message = String.format("falha no registro de sincronização do arquivo %1$s", key);
                log.info(message,e2);
            }
		} catch (Exception e) {
			var message = String.format("falha no registro de sincronização do arquivo %1$s", key);
			log.error(message, e);
		}
	}

}

/*
 * Holds single shared instances of the REST connector, data services, two concurrent string-keyed
 * maps (schedule statements and files) and a sync-report deque, each created the first time its
 * getter is called. writeSyncReport appends a typed message to that deque and drops the oldest
 * entry once it holds more than fifty.
 */
package com.welmeren.winthor2c;

import com.welmeren.winthor2c.model.ScheduleStatement;
import com.welmeren.winthor2c.model.SyncReportEntry;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

public final class InstanceProvider {

    /**
     * Each field stays null until its getter first runs, then keeps that one object for all later
     * calls.
     */
    private static RestServicesConnector restConnector;
    private static ConcurrentHashMap<String, ScheduleStatement> nextList;
    private static ConcurrentHashMap<String, File> fileProcessList;
    private static DataServices dataServices;
    private static ConcurrentLinkedDeque<SyncReportEntry> syncReport;

    public static RestServicesConnector getRestConnector() {
	if (restConnector == null) {
	    restConnector = new RestServicesConnector();
	}
	return restConnector;
    }

    public static ConcurrentHashMap<String, ScheduleStatement> getNextList() {
	if (nextList == null) {
	    nextList = new ConcurrentHashMap<>();
	}
	return nextList;
    }

    public static ConcurrentHashMap<String, File> getFileProcessList() {
	if (fileProcessList == null) {
	    fileProcessList = new ConcurrentHashMap<>();
	}
	return fileProcessList;
    }

    public static DataServices getDataServices() {
	if (dataServices == null) {
	    dataServices = new DataServices();
	}
	return dataServices;
    }

    public static ConcurrentLinkedDeque<SyncReportEntry> getSyncReport() {
	if (syncReport == null) {
	    syncReport = new ConcurrentLinkedDeque<>();
	}
	return syncReport;
    }

    public static void writeSyncReport(String type, String message) {
    	// Called only to make sure the deque exists, so the direct field accesses below never see
    	// null.
    	getSyncReport();
    	/*
    	 * mantém somente as últimas entradas (cerca de 50) do log de sincronização
    	 */
    	if(InstanceProvider.syncReport.size() > 50) {
    		// add appends at the tail, so removeFirst drops the oldest entry; at 51 entries one is
    		// removed and one added, so the deque never grows past 51.
    		InstanceProvider.syncReport.removeFirst();
    	}
    	
    	SyncReportEntry entry = new SyncReportEntry(type, message);
    	InstanceProvider.syncReport.add(entry);
    }
}

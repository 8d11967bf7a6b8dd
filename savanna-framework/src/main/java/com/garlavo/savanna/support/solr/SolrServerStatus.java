/*
 * Holds values read from a Solr data-import status reply, parsed by string matching instead of an
 * XML parser. The reply is split on "</str>". Each piece containing one of the label prefixes has
 * its value taken by TextUtil.cut with that label. Counts are parsed as ints and the start time
 * uses the pattern yyyy-MM-dd HH:mm:ss. isIdle and isServerUnAvailable compare the parsed status
 * with the constants; SolrSearchService.doImport uses isIdle to decide whether a bad reply is an
 * error.
 */
package com.garlavo.savanna.support.solr;

import com.garlavo.savanna.common.logger.Logger;
import com.garlavo.savanna.common.util.DateTimeUtil;
import com.garlavo.savanna.common.util.TextUtil;

import java.util.Date;

public class SolrServerStatus {

	private static final Logger log = Logger.getInstance(SolrServerStatus.class);

	/**
	 * Status values are compared with these without regard to case.
	 */
	public static String IDLE = "idle";
	public static String BUSY = "busy";
	public static String ERROR = "error";

	private String command;
	/**
	 * Each label is the literal opening tag searched for in the reply text, such as <str
	 * name="status">, and it sits next to the field it fills.
	 */
	private String commandLabel = "<str name=\"command\">";

	private String status;
	private String statusLabel = "<str name=\"status\">";

	private String commandresponse;
	private String commandresponseLabel = "<str name=\"importResponse\">";

	private int totalRequests;
	private String totalRequestsLabel = "<str name=\"Total Requests made to DataSource\">";

	private int totalRowsFetched;
	private String totalRowsFetchedLabel = "<str name=\"Total Rows Fetched\">";

	private int processed;
	private String processedLabel = "<str name=\"Total Documents Processed\">";

	private int skipped;
	private String skipeedLabel = "<str name=\"Total Documents Skipped\">";

	private Date startTime;
	private String startTimeLabel = "<str name=\"Full Dump Started\">";

	private String originalSolrResponse;
	
	/**
	 * Leaves every field at its default (null or 0) so the values can be filled in through the
	 * setters.
	 */
	public SolrServerStatus() {

	}

	/**
	 * A null reply makes split throw a NullPointerException here, because the call is outside the
	 * per-item try block.
	 */
	public SolrServerStatus(String solrResponse) {
		setOriginalSolrResponse(solrResponse);
		parseResponse(solrResponse);
	}

	/**
	 * Labels are checked in a fixed order and the first match wins, so one piece sets at most one
	 * field. A piece that fails to parse, such as a non-numeric count, is logged and skipped,
	 * leaving that field at 0 or null.
	 */
	private void parseResponse(String response) {
		String[] items = response.split("</str>");
		for (String item : items) {
			try {
				if (item.contains(this.commandLabel))
					setCommand(TextUtil.cut(item, commandLabel));
				else if (item.contains(this.statusLabel))
					setStatus(TextUtil.cut(item, statusLabel));
				else if (item.contains(this.commandresponseLabel))
					setCommandresponse(TextUtil.cut(item, commandresponseLabel));
				else if (item.contains(this.totalRequestsLabel))
					setTotalRequests(Integer.parseInt(TextUtil.cut(item, totalRequestsLabel)));
				else if (item.contains(this.totalRowsFetchedLabel))
					setTotalRowsFetched(Integer.parseInt(TextUtil.cut(item, totalRowsFetchedLabel)));
				else if (item.contains(this.processedLabel))
					setProcessed(Integer.parseInt(TextUtil.cut(item, processedLabel)));
				else if (item.contains(this.skipeedLabel))
					setSkipped(Integer.parseInt(TextUtil.cut(item, skipeedLabel)));
				else if (item.contains(this.startTimeLabel))
					setStartTime(DateTimeUtil.parseDate(TextUtil.cut(item, startTimeLabel), "yyyy-MM-dd HH:mm:ss"));
			} catch (Exception e) {
				log.error("Fail in parsing solr response..." + e);
			}
		}
	}

	/**
	 * True only when the processed count was parsed and is above 0.
	 */
	public boolean hasIndexedDoc() {
		return getProcessed() > 0;
	}

	/**
	 * A missing status gives false.
	 */
	public boolean isIdle() {
		return IDLE.equalsIgnoreCase(getStatus());
	}
	
	public boolean isServerUnAvailable(){
		return ERROR.equalsIgnoreCase(getStatus());
	}
	
	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getCommandresponse() {
		return commandresponse;
	}

	public void setCommandresponse(String commandresponse) {
		this.commandresponse = commandresponse;
	}

	public int getTotalRequests() {
		return totalRequests;
	}

	public void setTotalRequests(int totalRequests) {
		this.totalRequests = totalRequests;
	}

	public int getTotalRowsFetched() {
		return totalRowsFetched;
	}

	public void setTotalRowsFetched(int totalRowsFetched) {
		this.totalRowsFetched = totalRowsFetched;
	}

	public int getProcessed() {
		return processed;
	}

	public void setProcessed(int processed) {
		this.processed = processed;
	}

	public int getSkipped() {
		return skipped;
	}

	public void setSkipped(int skipped) {
		this.skipped = skipped;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public String getOriginalSolrResponse() {
		return originalSolrResponse;
	}

	public void setOriginalSolrResponse(String originalSolrResponse) {
		this.originalSolrResponse = originalSolrResponse;
	}

	@Override
	public String toString() {
		return "SolrServerStatus [command=" + command + ", status=" + status + ", commandresponse=" + commandresponse
				+ ", totalRequests=" + totalRequests + ", totalRowsFetched=" + totalRowsFetched + ", processed="
				+ processed + ", skipped=" + skipped + ", startTime=" + startTime + ", originalSolrResponse="
				+ originalSolrResponse + "]";
	}
	

}

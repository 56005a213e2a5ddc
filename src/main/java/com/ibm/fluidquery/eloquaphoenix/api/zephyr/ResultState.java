/*
 * Tracks the progress of one paged request: the endpoint, the rows parsed from the current
 * response, the link to the next page, a done flag and a status. The row list exists only after
 * setContext; ResponseParser then fills it through getRows.
 */
package com.ibm.fluidquery.eloquaphoenix.api.zephyr;

import com.ibm.fluidquery.eloquaphoenix.api.AuthException;
import com.ibm.fluidquery.eloquaphoenix.api.Endpoint;
import com.ibm.fluidquery.eloquaphoenix.api.PageCursor;
import com.ibm.fluidquery.eloquaphoenix.api.core.CharsetUtils;

import java.util.ArrayList;

public class ResultState {

	private final RowSpec						spec;

	private ArrayList<String[]>			rows;

	private Endpoint								endpoint;

	private String									nextLink;
	private boolean									done;

	/**
	 * -2 marks a result code that was never set, which lets getStatus derive a status from the
	 * offset instead.
	 */
	private int											resultCode	= -2;
	private final PageCursor				request;
	private String									key					= null;

	/**
	 * -1 means no offset was recorded.
	 */
	private int											offset			= -1;

	private final int								columnCount;

	private CharsetUtils				context;

	ResultState(RequestSpec parentSpec, RowSpec spec, PageCursor request) throws AuthException {
		this.spec = spec;
		this.endpoint = spec.createEndpoint(parentSpec, request);
		this.nextLink = null;
		this.done = false;
		this.request = request;
		// Used only as the initial capacity of the row list.
		this.columnCount = Math.min(spec.maxRows(), request.size());
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	public int getStatus() {
		// With no explicit result code, the status follows from the offset within the request.
		if (this.resultCode == -2 && this.offset >= 0) {
			return request.size() > offset
					? -1
					: -3;
		}
		return this.resultCode;
	}

	public void setNextLink(String nextLink) {
		this.nextLink = nextLink;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public int getOffset() {
		return offset;
	}

	public CharsetUtils getContext() {
		return context;
	}

	public void setContext(CharsetUtils context) {
		this.context = context;
		// Each new context replaces the row list, dropping rows from the previous response.
		rows = new ArrayList<>(this.columnCount);
	}

	public RowSpec getSpec() {
		return spec;
	}

	public Endpoint getEndpoint() {
		return endpoint;
	}

	public void setEndpoint(Endpoint endpoint) {
		this.endpoint = endpoint;
	}

	public ArrayList<String[]> getRows() {
		return rows;
	}

	public String getNextLink() {
		return nextLink;
	}

	public PageCursor getRequest() {
		return request;
	}

	public int getFieldCount() {
		return spec.fieldCount();
	}

	/**
	 * Set by ResponseParser.parseJsonPage when the response's done attribute reads as true.
	 */
	public void markDone() {
		this.done = true;
	}

	public boolean isDone() {
		return done;
	}

}

/*
 * Mutable holder for one batch row: the entity, column metadata, an index from the batch and the
 * row values, which executeBatch replaces per row.
 */
package com.ibm.fluidquery.jdbc.eloqua.adapter;

import com.ibm.fluidquery.eloquaphoenix.api.DataRequest;
import com.ibm.fluidquery.eloquaphoenix.api.metadata.ColumnMetadata;
import com.ibm.fluidquery.eloquaphoenix.api.zephyr.ZephyrTable;

public class RowContext implements DataRequest {
	
	public ZephyrTable entity;
	public ColumnMetadata[] fields;
	public int index;
	public Object[] values;
	
	public RowContext(ZephyrTable entity, ColumnMetadata[] fields, int index, Object[] values) {
		this.entity = entity;
		this.fields = fields;
		this.index = index;
		this.values = values;
	}
}

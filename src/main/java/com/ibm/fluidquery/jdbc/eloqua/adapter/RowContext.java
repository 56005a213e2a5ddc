package com.ibm.fluidquery.jdbc.eloqua.adapter;

import com.ibm.fluidquery.eloquaphoenix.api.RowChange;
import com.ibm.fluidquery.eloquaphoenix.api.metadata.Entity;
import com.ibm.fluidquery.eloquaphoenix.api.metadata.FieldMeta;
import com.ibm.fluidquery.eloquaphoenix.api.zephyr.ZephyrEntity;

/**
 * Mutable row holder passed to the adapter's insert, update and delete calls; executeBatch swaps
 * values for each row.
 */
public class RowContext implements RowChange {
	
	public Entity entity;
	public FieldMeta[] fields;
	public int index;
	public Object[] values;
	
	public RowContext(ZephyrEntity entity, FieldMeta[] fields, int index, Object[] values) {
		this.entity = entity;
		this.fields = fields;
		this.index = index;
		this.values = values;
	}
}

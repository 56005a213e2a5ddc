/*
 * Models one request parameter declared as name=prefix{}suffix, taken either from the parameter
 * name in a field's FieldMeta or from a plain string. Values are accumulated comma-separated in a
 * builder, and toString wraps them in the prefix and suffix.
 */
package com.ibm.fluidquery.eloquaphoenix.api.zephyr;

import com.ibm.fluidquery.eloquaphoenix.api.metadata.MetadataField;

/**
 * Object that holds one or possibly more parameter values to be sent on a request. When multiple
 * values, the values are separated by commas. The combined value set is optionally enclosed in a
 * prefix and/or suffix.
 */
public class QueryParameter {

	private final MetadataField	owner;

	private final String				name;

	private final String				prefix;
	private final String				suffix;

	/**
	 * Null until the first addValue; null doubles as the empty marker checked by isEmpty and
	 * toString.
	 */
	private StringBuilder				values;

	/**
	 * Construct a query parameter based on field metadata.
	 * 
	 * @param owner
	 *          the owning field.
	 */
	public QueryParameter(MetadataField owner) {
		this(owner, ((FieldMeta) owner.getMeta()).getParamName());
	}

	/**
	 * Construct a query parameter based on a passed value.
	 * 
	 * @param deparameterized
	 *          parameterized value.
	 */
	public QueryParameter(String deparameterized) {
		this(null, deparameterized);
	}

	/**
	 * Splits at the first '=', so "ids=[{}]" gives name "ids", prefix "[" and suffix "]". Without
	 * '=' the whole string is the name, and a template lacking "{}" also leaves prefix and suffix
	 * null.
	 */
	private QueryParameter(MetadataField owner, String deparameterized) {
		this.owner = owner;

		int sep = deparameterized.indexOf('=');
		String templatized;
		if (sep == -1) {
			this.name = deparameterized;
			templatized = "";
		} else {
			this.name = deparameterized.substring(0, sep);
			templatized = deparameterized.substring(sep + 1);
		}

		int ix = templatized.indexOf("{}");
		if (ix > -1) {
			this.prefix = templatized.substring(0, ix);
			this.suffix = templatized.substring(ix + 2);
		} else {
			this.prefix = null;
			this.suffix = null;
		}

		this.values = null;
	}

	/**
	 * Getter for parameter name.
	 * 
	 * @return name value.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Getter for owning field. If the parameter did not have an associated field, then returns
	 * {@code null}.
	 * 
	 * @return the owner.
	 */
	public MetadataField getOwner() {
		return owner;
	}

	/**
	 * Add a value to the parameter.
	 * 
	 * @param value
	 *          the value to be added.
	 */
	public void addValue(String value) {
		// The first value starts a new builder and later ones are preceded by a comma, so adding
		// "a" then "b" yields "a,b".
		this.values = (this.values == null ? new StringBuilder() : this.values.append(','))
				.append(value);
	}

	/**
	 * Determine whether the parameter currently has any values or not.
	 * 
	 * @return empty flag.
	 */
	public boolean isEmpty() {
		return this.values == null;
	}

	/**
	 * Getter for parameter values as string.
	 * 
	 * @return values value.
	 */
	public String getValue() {
		// Throws NullPointerException when no value was added, so check isEmpty first.
		return this.values.toString();
	}

	@Override
	public String toString() {
		// An empty parameter renders as an empty string, not as prefix plus suffix.
		if (this.values == null) {
			return "";
		}
		StringBuilder result;
		// Without a template the values are rendered as they are; with "ids=[{}]" and values a and
		// b the result is "[a,b]".
		if (this.prefix == null && this.suffix == null) {
			result = this.values;
		} else {
			result = new StringBuilder();
			if (this.prefix != null) {
				result.append(this.prefix);
			}
			result.append(this.values);
			if (this.suffix != null) {
				result.append(this.suffix);
			}
		}
		return result.toString();
	}

}

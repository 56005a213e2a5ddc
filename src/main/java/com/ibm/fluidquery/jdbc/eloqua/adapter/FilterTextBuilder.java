/*
 * Translates a parsed query tree into Bulk API filter text and records whether every part of the
 * tree could be translated. QueryVisitor dispatch calls the visit methods. AND and OR groups wrap
 * each translated child in parentheses. Comparisons and null tests append quoted field terms and
 * literals. Functions, IN lists, subqueries and arithmetic only clear the expressible flag. The
 * text builds up in a shared buffer that buildFilter resets, while the flag is set true only at
 * construction, so it reflects every tree this instance has visited.
 */
package com.ibm.fluidquery.jdbc.eloqua.adapter;

import com.ibm.fluidquery.eloquaphoenix.api.AuthException;
import com.ibm.fluidquery.eloquaphoenix.api.query.AndNode;
import com.ibm.fluidquery.eloquaphoenix.api.query.ArithmeticNode;
import com.ibm.fluidquery.eloquaphoenix.api.query.Comparison;
import com.ibm.fluidquery.eloquaphoenix.api.query.EmptyNode;
import com.ibm.fluidquery.eloquaphoenix.api.query.FunctionNode;
import com.ibm.fluidquery.eloquaphoenix.api.query.GroupNode;
import com.ibm.fluidquery.eloquaphoenix.api.query.InNode;
import com.ibm.fluidquery.eloquaphoenix.api.query.NotNullNode;
import com.ibm.fluidquery.eloquaphoenix.api.query.NullNode;
import com.ibm.fluidquery.eloquaphoenix.api.query.OrNode;
import com.ibm.fluidquery.eloquaphoenix.api.query.QueryNode;
import com.ibm.fluidquery.eloquaphoenix.api.query.QueryVisitor;
import com.ibm.fluidquery.eloquaphoenix.api.query.SubqueryNode;
import com.ibm.fluidquery.eloquaphoenix.api.type.DateTimeValue;
import com.ibm.fluidquery.eloquaphoenix.api.zephyr.ZephyrField;
import com.ibm.fluidquery.eloquaphoenix.sql.Expr;

import java.text.SimpleDateFormat;

/**
 * Walks a query parse tree and builds a Bulk API filter expression from its
 * comparisons, tracking whether the whole tree can be expressed that way.
 */
public class FilterTextBuilder extends QueryVisitor {

	private final EloquaTable client;
	private boolean activityTable;
	/**
	 * Shared by all instances and threads; SimpleDateFormat keeps mutable state, so each format
	 * call below holds its lock.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	private StringBuilder buffer;
	/**
	 * Cleared by any construct the filter syntax cannot carry; neither buildFilter nor canExpress
	 * sets it back to true.
	 */
	private boolean expressible = true;

	//==========================================================================
	// Public methods
	//==========================================================================
	
	/**
	 * Wrap the supplied connection.
	 */
	FilterTextBuilder(EloquaTable table) {
		client = table;
		buffer = new StringBuilder();
	}

	/**
	 * Build and return a filter expression for the supplied root node of a query;
	 * returns null if nothing was appended.
	 */
	final String buildFilter(QueryNode node, boolean activityTable) throws AuthException {
		this.activityTable = activityTable;
		buffer = new StringBuilder();
		node.accept(this);
		return buffer.length() == 0 ? null : buffer.toString();
	}

	//==========================================================================
	// QueryVisitor interface
	//==========================================================================
	
	@Override
	public void visitAnd(AndNode node) throws AuthException {
		appendGroups(node, "AND");
	}

	@Override
	public void visitOr(OrNode node) throws AuthException {
		// On an activity table an OR is reported inexpressible and contributes no text at all.
		if (activityTable) {
			expressible = false;
			return;
		}
		int anchor = buffer.length();
		appendGroups(node, "OR");
		// If any child, or anything visited earlier, cleared the flag, the whole OR text is cut
		// back, because an OR with some alternatives dropped would match fewer rows than the
		// query.
		if (!expressible) {
			buffer.setLength(anchor);
		}
	}

	/**
	 * Iterate over the children of a group node and append to the buffer.
	 */
	private final void appendGroups(GroupNode group, String connector) throws AuthException {
		// Each child opens with "(" or, once one child has been written, " AND (" or " OR ("; only
		// Comparison children are visited, and others clear the flag. A child that wrote nothing
		// is rolled back to its start, so an AND of a comparison on field A, a function and a
		// comparison on field B yields ('{{A}}'='1') AND ('{{B}}'='2').
		boolean matched = false;
		for (int i = 0; i < group.size(); i ++) {
			int start = buffer.length();
			buffer.append(matched ? " " +connector+ " (" : "(");
			int anchor = buffer.length();
			QueryNode operand = group.get(i);
			if (operand instanceof Comparison) {
				group.get(i).accept(this);
			} else {
				expressible = false;
			}
			if (anchor == buffer.length()) {
				// Did not append anything, erase leading connector
				buffer.setLength(start);
			} else {
				// Appended expression, add closing parenthesis
				buffer.append(')');
				matched = true;
			}
		}
	}

	@Override
	public void visitComparison(Comparison node) throws AuthException {
		QueryNode operand = node.getOperand();
		ZephyrField field = (ZephyrField) operand.getColumn().getField();
		// The value is evaluated before the select check, so a field marked "-" still has its
		// value computed but then yields no text.
		Object value = node.evaluate(client, field.getValueKey());
		if ("-".equals(field.getAttribute("select"))) {
			expressible = false;
			return;
		}
		String literal;
		if (value instanceof Boolean) {
			boolean bool = (boolean) value;
			literal = bool ? field.getAttribute("true") : field.getAttribute("false");
			if (literal == null) {
				literal = bool ? "True" : "False";
			} else if (literal.indexOf(39) > -1) {
				literal = literal.replace("'", "''");
			}
		} else if (value instanceof DateTimeValue) {
			DateTimeValue date = (DateTimeValue) value;
			// Epoch milliseconds: 10 seconds and 500000000 nanos give 10500. The zone offset at
			// that instant is then subtracted before formatting.
			long timestamp = date.getSeconds() * 1000L + date.getNanos() / 1000000;
			timestamp -= client.getZoneOffset(timestamp);
			synchronized(dateFormat) {
				literal = dateFormat.format(timestamp);
			}
		} else {
			literal = field.formatValue(value, client);
			// Unlike boolean text, other formatted values containing an apostrophe are not
			// escaped; the comparison is dropped as inexpressible instead.
			if (literal.indexOf(39) > -1) {
				expressible = false;
				return;
			}
		}
		String operator = null;
		switch (node.getOperator()) {
			case Expr.EQ:
				operator = "=";
				break;
			case Expr.GE:
				operator = ">=";
				break;
			case Expr.GT:
				operator = ">";
				break;
			case Expr.LT:
				operator = "<";
				break;
			case Expr.LE:
				operator = "<=";
				break;
			case Expr.NE:
				operator = "!=";
				break;
			case Expr.LIKE:
				operator = "~";
				break;
		}
		// Operators outside this list append nothing and leave the flag set, so inside a group the
		// comparison is rolled back, and at the root buildFilter returns null.
		if (operator != null) {
			buffer.append(fieldTerm(field))
				.append(operator)
				.append('\'').append(literal).append('\'');
			// The operand is visited after its text is written, so any visit method here that
			// clears the flag applies to it as well.
			operand.accept(this);
		}
	}
	
	@Override
	public void visitFunction(FunctionNode node) throws AuthException { expressible = false; }

	@Override
	public void visitNull(NullNode node) throws AuthException {
		QueryNode operand = node.getOperand();
		ZephyrField field = (ZephyrField) operand.getColumn().getField();
		// A null test is written as equality with the empty string.
		buffer.append(fieldTerm(field)).append("=''");
		operand.accept(this);
	}

	@Override
	public void visitNotNull(NotNullNode node) throws AuthException {
		QueryNode operand = node.getOperand();
		ZephyrField field = (ZephyrField) operand.getColumn().getField();
		// A not-null test is written as greater than the empty string.
		buffer.append(fieldTerm(field)).append(">''");
		operand.accept(this);
	}

	@Override
	public void visitSubquery(SubqueryNode node) throws AuthException { expressible = false;}

	@Override
	public void visitIn(InNode node) throws AuthException { expressible = false; }
	
	@Override
	public void visitEmpty(EmptyNode node) throws AuthException {}
	
	@Override
	public void visitArithmetic(ArithmeticNode node) throws AuthException { expressible = false; }

    //==========================================================================
    // Visitor helper methods
    //==========================================================================
    
	private final StringBuilder fieldTerm(ZephyrField field) {
		StringBuilder term = new StringBuilder();
		// Produces '{{X}}', where X is the field's query attribute.
		term.append("'{{").append(field.getAttribute("query")).append("}}'");
		return term;
	}
	
	/**
	 * Return true if the given query node can be expressed using Bulk API filter
	 * syntax.
	 */
	public boolean canExpress(QueryNode node, boolean activityTable) {
		// Runs the same visit as buildFilter but appends to the current buffer without resetting
		// it, and returns the cumulative flag.
		this.activityTable = activityTable;
		node.accept(this);
		return expressible;
	}
}

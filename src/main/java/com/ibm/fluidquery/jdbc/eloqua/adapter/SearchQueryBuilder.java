/*
 * Walks a filter condition as a visitor and turns the parts it can express into a "search"
 * parameter and a "lastUpdatedAt" parameter for a request. Any part it cannot express clears
 * pushable. pushDown only reports whether the whole condition fits. applyToRequest resets the
 * collected state, visits the condition and builds the URL, moving a single id equality into the
 * path. Equality and LIKE values gather per column in searchTerms, while range terms go straight
 * into searchClause.
 */
package com.ibm.fluidquery.jdbc.eloqua.adapter;

import com.ibm.fluidquery.eloquaphoenix.api.AuthException;
import com.ibm.fluidquery.eloquaphoenix.api.UrlBuilder;
import com.ibm.fluidquery.eloquaphoenix.api.core.StringUtils;
import com.ibm.fluidquery.eloquaphoenix.api.query.AndNode;
import com.ibm.fluidquery.eloquaphoenix.api.query.Comparison;
import com.ibm.fluidquery.eloquaphoenix.api.query.ExistsNode;
import com.ibm.fluidquery.eloquaphoenix.api.query.ExpressionNode;
import com.ibm.fluidquery.eloquaphoenix.api.query.FunctionNode;
import com.ibm.fluidquery.eloquaphoenix.api.query.NullNode;
import com.ibm.fluidquery.eloquaphoenix.api.query.OperatorNode;
import com.ibm.fluidquery.eloquaphoenix.api.query.OrNode;
import com.ibm.fluidquery.eloquaphoenix.api.query.PatternNode;
import com.ibm.fluidquery.eloquaphoenix.api.query.Query;
import com.ibm.fluidquery.eloquaphoenix.api.query.QueryNode;
import com.ibm.fluidquery.eloquaphoenix.api.query.QueryVisitor;
import com.ibm.fluidquery.eloquaphoenix.api.query.SubqueryNode;
import com.ibm.fluidquery.eloquaphoenix.api.type.DateTimeValue;
import com.ibm.fluidquery.eloquaphoenix.api.type.TypeUtils;
import com.ibm.fluidquery.eloquaphoenix.api.zephyr.ZephyrTable;
import com.ibm.fluidquery.eloquaphoenix.api.zephyr.ZephyrField;
import com.ibm.fluidquery.eloquaphoenix.sql.Expr;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SearchQueryBuilder extends QueryVisitor {
	enum LogicalOperator { AND, OR }
	/**
	 * SimpleDateFormat is not thread-safe, so each shared static instance is only used inside a
	 * block synchronized on it.
	 */
	private static final SimpleDateFormat mdyFormat = new SimpleDateFormat("M/d/yyyy HH:mm:ss"); 
	private static final SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS"); 
	/**
	 * Only ever set to false, and nothing resets it, including applyToRequest.
	 */
	private boolean pushable = true;
	private final EloquaTable table;
	private HashMap<String, ArrayList<String>> searchTerms;
	/**
	 * Set while inside an AND or OR; nested logical nodes beneath are skipped because visitAnd and
	 * visitOr return at once when it is set.
	 */
	private LogicalOperator connector;
	private StringBuilder searchClause;
	private String lastUpdated;
	
	SearchQueryBuilder(EloquaTable table) {
		this.table = table;
		this.searchTerms = new HashMap<String, ArrayList<String>>();
		this.searchClause = new StringBuilder();
	}
	
	/**
	 * Returns true when exactly one id value was moved into the path. Example: id = 42 with two
	 * paths uses the first path with {id} replaced by 42. More than one id value drops the id
	 * terms entirely, and the last path is used.
	 */
	final boolean applyToRequest(Query query, UrlBuilder requestBuilder) throws AuthException {
		QueryNode condition = query.getCondition();
		connector = null;
		searchTerms.clear();
		searchClause.setLength(0);
		lastUpdated = null;
		if (condition != null && !this.table.getSessionOptions().getBoolean("debugDisablePushing"))
			condition.accept(this);
		ZephyrTable entity = (ZephyrTable)query.getTable().getEntity();
		ArrayList<String> firstSearch = null;
		String urlPattern = entity.getPaths()[entity.getPaths().length -1].getPath();
		if (searchTerms.size() > 0) {
			firstSearch = searchTerms.get("id");
			if (firstSearch != null) {
				if (firstSearch.size() == 1 && entity.getPaths().length == 2)
					urlPattern = entity.getPaths()[0].getPath().replace("{id}", firstSearch.get(0));
				else
					firstSearch = null;
				searchTerms.remove("id");
			}
			// Each column value becomes key=value, separated by spaces; name → [a, b] yields
			// "name=a name=b". HashMap order means column order is not fixed.
			for (Map.Entry<String, ArrayList<String>> term : this.searchTerms.entrySet()) {
				for (String expr : term.getValue()) {
					if (searchClause.length() > 0)
						searchClause.append(' ');
					searchClause.append(term.getKey()).append('=').append(expr);
				}
			}
			
		}	
		requestBuilder.setUrl(this.table.getDelegate().resolveStandardUrl(urlPattern))
		;
		if (searchClause.length() > 0)
			requestBuilder.addParam("search", searchClause.toString());
		if (lastUpdated != null)
			requestBuilder.addParam("lastUpdatedAt", lastUpdated);
		return firstSearch != null;
	}
	
	@Override
	public void visitAnd(AndNode node) throws AuthException {
		if (this.connector != null)
			return;
		this.connector = LogicalOperator.AND;
		ArrayList<String> names = new ArrayList<String>();
		for (int i = 0; i < node.size(); i++) {
			QueryNode sub = node.get(i);
			if (sub instanceof Comparison) {
				ZephyrField leaf = (ZephyrField)((Comparison)sub).getOperand().getColumn().getField();
				if (names.size() == 0 || !names.contains(leaf.getName())) {
					names.add(leaf.getName());
					node.get(i).accept(this);
				}
				else
					this.pushable = false;
			}
			else
				this.pushable = false;
		} // for and
		names = null;
		this.connector = null;
	}
	
	@Override
	public void visitOr(OrNode node) throws AuthException {
		if (this.connector != null)
			return;
		this.connector = LogicalOperator.OR;
		ArrayList<String> names = new ArrayList<String>();
		for (int i = 0; i < node.size(); i++) {
			QueryNode sub = node.get(i);
			if (sub instanceof Comparison) {
				ZephyrField leaf = (ZephyrField)((Comparison)sub).getOperand().getColumn().getField();
				if (names.size() == 0 || names.contains(leaf.getName()))
					names.add(leaf.getName());
				else {
					this.pushable = false;
					return;
				}					
			}
			else {
				this.pushable = false;
				return;
			}
		}
		names = null;
		for (int i = 0; i < node.size(); i++) {
			if (!(node.get(i) instanceof Comparison))
				continue;
			node.get(i).accept(this);
		}
		// A branch that cannot be pushed drops every term of the OR, range terms included.
		if (!this.pushable) {
			this.searchTerms.clear();
			this.searchClause.setLength(0);
			this.lastUpdated = null;
		}
		this.connector = null;
	}
	

	@Override
	public void visitComparison(Comparison node) throws AuthException {
		QueryNode term = node.getOperand();
		ZephyrField field = (ZephyrField)term.getColumn().getField();
		String column = field.getApiName();
		if (column.toLowerCase().equals("id"))
			this.pushable = false;
		String select = field.getAttribute("select");
		if ("-".equals(select)) {
			this.pushable = false;
			return;
		}
		else if (select != null)
			column = select.toLowerCase();
				
		Object value = node.evaluate(table, field.getValueKey());
		if (value == null) {
			this.pushable = false;
			return;
		}
		String cmpr = value.toString();
		boolean incUpd = false;
		
		// Timestamps follow the field's "search" attribute. Absent or "epoch" gives whole seconds,
		// so 1700000000123 ms becomes "1700000000". "mdy" and "iso" give zone-shifted text, and
		// "none" is refused. "last" uses epoch for >= and iso for other operators.
		if (value instanceof DateTimeValue) {
			long millis = TypeUtils.toEpochMillis((DateTimeValue)value);
			String search = field.getAttribute("search");
			incUpd = "last".equals(search);
			if (incUpd)
				search = node.getOperator() == Expr.GE ? "epoch" : "iso";
			if (null == search)
				cmpr = Long.toString(millis / 1000);
			else if ("epoch".equals(search))
				cmpr = Long.toString(millis / 1000);
			else if ("mdy".equals(search)) {
				Date cmprDate = new Date(millis - this.table.getZoneOffset(millis));
				synchronized (mdyFormat) {
					cmpr = mdyFormat.format(cmprDate);
				}
			}
			else if ("iso".equals(search)) {
				Date cmprDate = new Date(millis - this.table.getZoneOffset(millis));
				synchronized (isoFormat) {
					cmpr = isoFormat.format(cmprDate);
				}
			}
			else if ("none".equals(search)) {
				this.pushable = false;
				return;
			}
		}
		else if (value instanceof Boolean) {
			Boolean flag = (Boolean)value;
			// Booleans use the field's "true"/"false" attributes, falling back to True/False.
			cmpr = flag ? field.getAttribute("true") : field.getAttribute("false");
			if (cmpr == null)
				cmpr = flag ? "True" : "False";
			else if (cmpr.indexOf('\'') > -1)
				cmpr = cmpr.replace("'", "''");
		}
		// Any single quote left in the value makes the term unpushable.
		if (cmpr.indexOf('\'') > -1) {
			this.pushable = false;
			return;
		}
		// Values with spaces are quoted, so New York becomes 'New York'.
		if (cmpr.contains(" "))
			cmpr = '\'' + cmpr.replace("'", "''") + '\'';
		// A >= on a "last" field becomes the lastUpdatedAt parameter instead of a search term;
		// other operators on it go through only when a select name exists.
		if (incUpd) {
			if (node.getOperator() == Expr.GE) {
				this.lastUpdated = cmpr;
				// The operand is visited afterwards, so a function, expression or similar operand
				// clears pushable.
				term.accept(this);
				return;
			}
			else if (select == null) {
				this.pushable = false;
				return;
			}
		}
		if (node.getOperator() == Expr.EQ) {
			// Equality values containing any of ?*[]{} are refused.
			if (StringUtils.indexOfAny((CharSequence)cmpr, (CharSequence)"?*[]{}") > -1) {
				this.pushable = false;
				return;
			}
			ArrayList<String> values = this.searchTerms.get(column);
			if (values == null) {
				values = new ArrayList<String>();
				this.searchTerms.put(column, values);
			}
			values.add(cmpr);
			term.accept(this);
		}
		else if (node.getOperator() == Expr.LIKE) {
			if (StringUtils.indexOfAny((CharSequence)cmpr, (CharSequence)"_?*[]{}") > -1) { 
				this.pushable = false;
				return;
			}
			// The SQL % wildcard becomes *, so Acme% is sent as Acme*; values containing _ or the
			// other pattern characters were refused above.
			String search = cmpr.replace('%', '*');
			ArrayList<String> values = this.searchTerms.get(column);
			if (values == null) {
				values = new ArrayList<String>();
				this.searchTerms.put(column, values);
			}
			values.add(search);
			term.accept(this);
		}
		else {
			// Range terms are written directly, such as createdAt>=1700000000; id ranges are
			// dropped, and operators with no mapping add nothing and leave pushable unchanged.
			String op = null;
			switch (node.getOperator()) {
			case Expr.GE:
				op = ">=";
				break;
			case Expr.GT:
				op = ">";
				break;
			case Expr.LT:
				op = "<";
				break;
			case Expr.LE:
				op = "<=";
				break;
			case Expr.NE:
				op = "!=";
				break;
			}
			if (op != null) {
				if (column.toLowerCase().equals("id"))
					return;				
				if (searchClause.length() > 0) 
					searchClause.append(' ');
				searchClause.append(column).append(op).append(cmpr);
				term.accept(this);
			}
		}
	}
	
	@Override
	public void visitFunction(FunctionNode node) throws AuthException {
		// The node kinds handled below have no search form, so meeting any of them fails the
		// pushdown.
		this.pushable = false;
	}
	
	@Override
	public void visitExpression(ExpressionNode node) throws AuthException {
		this.pushable = false;
	}

	@Override
	public void visitSubquery(SubqueryNode node) throws AuthException {
		this.pushable = false;
	}
	
	@Override
	public void visitExists(ExistsNode node) throws AuthException {
		this.pushable = false;
	}
	
	@Override
	public void visitPattern(PatternNode node) throws AuthException {
		this.pushable = false;
	}
	
	@Override
	public void visitNull(NullNode node) throws AuthException {
		// No impact
	}
	
	@Override
	public void visitOperator(OperatorNode node) throws AuthException {
		this.pushable = false;
	}

	/**
	 * The collected terms are left unused; only pushable matters. The condition must be non-null,
	 * which canPushDown checks first.
	 */
	public boolean pushDown(QueryNode condition) {
		condition.accept(this);
		return this.pushable;
	}
}

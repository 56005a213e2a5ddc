package com.ibm.fluidquery.eloquaphoenix.sql;

import java.util.Objects;

import com.ibm.fluidquery.eloquaphoenix.api.parser.ParseNode;
import com.ibm.fluidquery.eloquaphoenix.sql.lib.ExprList;
import com.ibm.fluidquery.eloquaphoenix.sql.lib.ReferenceList;
import com.ibm.fluidquery.eloquaphoenix.sql.result.Result;
import com.ibm.fluidquery.eloquaphoenix.sql.types.DataType;

/**
 * An expression node of a parse tree. The opcode tells its kind: 5 reads a value from the
 * frame (valueArgs[slotIndex] at slotKey: a column of the current row or a parameter), 21 to 27
 * are the comparisons =, >=, >, <, <=, <> and LIKE (the codes of the query tree), and the other
 * kinds have the codes below. A condition's value is TRUE, FALSE or NULL (unknown).
 */
public abstract class Expr extends ParseNode {

    public static final int SLOT = 5, LITERAL = 1, EQ = 21, GE = 22, GT = 23, LT = 24, LE = 25, NE = 26,
            LIKE = 27, IN = 30, IS_NULL = 31, IS_NOT_NULL = 32, AND = 40, OR = 41, NOT = 42;

    /** No expression. */
    public static final Expr NONE = new Expr(0) {
        @Override
        public boolean isEmpty() {
            return true;
        }
    };

    public Expr[] arguments = {};
    public DataType dataType;
    public int opcode;
    int slotIndex;
    Object slotKey;

    Expr(int opcode) {
        this.opcode = opcode;
    }

    /**
     * Walks the tree and returns constantArgs with the nodes that are evaluated from their
     * definition added.
     */
    public ExprList evaluate(ConfigLoader configLoader, Row row, int groupSize, Row[] input,
                             ExprList constantArgs, boolean populateAll) {
        for (Expr arg : arguments)
            constantArgs = arg.evaluate(configLoader, row, groupSize, input, constantArgs, populateAll);
        return constantArgs;
    }

    /** Binds the arguments, then this node, to the statement's columns. */
    public void bind(ConfigLoader configLoader, Expr parent) {
        for (Expr arg : arguments)
            arg.bind(configLoader, this);
    }

    /** The value in the current frame; NULL is null. */
    public Object getValue(ConfigLoader configLoader) {
        return opcode == SLOT ? configLoader.frame.valueArgs[slotIndex].resolve(slotKey) : null;
    }

    public Object evaluateAs(ConfigLoader configLoader, DataType type) {
        Object value = getValue(configLoader);
        return type == null ? value : type.convert(configLoader, value);
    }

    public Result getResult(ConfigLoader configLoader) {
        return Result.of(getValue(configLoader));
    }

    /** Adds what the tree refers to. */
    void collectInto(ReferenceList dest) {
        for (Expr arg : arguments)
            arg.collectInto(dest);
    }

    /** The node as SQL text. */
    public String describe() {
        return "";
    }

    /** The value of argument argno as text. */
    public String getTextAt(ConfigLoader configLoader, int argno) {
        return Objects.toString(arguments[argno].getValue(configLoader), null);
    }

    boolean usesDefinition() {
        return false;
    }

    /** Same kind, same slot and same text. */
    public boolean isEqualTo(ParseNode other) {
        return other != null && other.getClass() == getClass() && opcode == ((Expr) other).opcode
                && Objects.equals(slotKey, ((Expr) other).slotKey) && describe().equals(((Expr) other).describe());
    }

    public boolean isActive(ConfigLoader configLoader) {
        return !isEmpty();
    }

    public boolean isEmpty() {
        return false;
    }

    public Object prepareFalse(ConfigLoader configLoader, Object key) {
        return key;
    }

    public Object evaluateTrue(ConfigLoader configLoader, Object key) {
        return getValue(configLoader);
    }

    /** The first argument: the column side of a comparison, the operand of NOT or IS NULL. */
    public Expr getOperand() {
        return arguments.length > 0 ? arguments[0] : NONE;
    }

    public boolean hasOperand() {
        return !getOperand().isEmpty();
    }

    public void setOperand(ParseNode operand) {
        arguments[0] = (Expr) operand;
    }

    /** A condition's value as TRUE, FALSE or NULL. */
    static Boolean truth(Object value) {
        return (Boolean) DataType.BOOLEAN.convert(null, value);
    }
}

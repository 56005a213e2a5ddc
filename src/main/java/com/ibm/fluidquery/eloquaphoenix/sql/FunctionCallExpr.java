/*
 * Represents a function call in a parsed SQL expression and evaluates it through a
 * FunctionEvaluator chosen at bind time. bind must run first: it binds each argument, resolves the
 * evaluator from the argument types and sets the call's own data type. invoke then evaluates and
 * converts the arguments, calls the evaluator and returns a Result or null. getValue, getResult
 * and evaluateTrue each unwrap that outcome differently, while prepareFalse discards it. Calls to
 * value methods use opcode 98 and others use 27, and the opcode also shapes the argument array and
 * describe().
 */
package com.ibm.fluidquery.eloquaphoenix.sql;

import com.ibm.fluidquery.eloquaphoenix.api.parser.ParseNode;
import com.ibm.fluidquery.eloquaphoenix.sql.error.Errors;
import com.ibm.fluidquery.eloquaphoenix.sql.lib.ArrayExprList;
import com.ibm.fluidquery.eloquaphoenix.sql.lib.ExprList;
import com.ibm.fluidquery.eloquaphoenix.sql.lib.ReferenceList;
import com.ibm.fluidquery.eloquaphoenix.sql.map.MapSupport;
import com.ibm.fluidquery.eloquaphoenix.sql.result.Result;
import com.ibm.fluidquery.eloquaphoenix.sql.types.DataType;

public class FunctionCallExpr extends Expr {

    FunctionDef definition;
    FunctionEvaluator evaluator;
    /**
     * Starts as Expr.NONE so that evaluate and bind can call it unconditionally; setOperand may
     * replace it.
     */
    Expr operand = Expr.NONE;

    FunctionCallExpr(FunctionDef definition) {
        super(definition.isValueMethod() ? 98 : 27 );
        this.definition = definition;
    }

    public void setArguments(Expr[] arguments) {
        this.arguments = arguments;
    }

    @Override
    public ExprList evaluate(ConfigLoader configLoader, Row row,
                          int groupSize, Row[] input,
                          ExprList constantArgs, boolean populateAll) {
        // The operand's list is not used here and is handed back to ListPool straight away.
        ExprList ret = operand.evaluate(configLoader, row, groupSize, input, null, false);
        if (ret != null)
            ListPool.recycle(ret);
        // Value-method calls are collected as themselves into constantArgs, which is created when
        // null, instead of being evaluated now.
        if (usesDefinition()) {
            if (constantArgs == null)
                constantArgs = new ArrayExprList();
            constantArgs.add(this);
        }
        else {
            constantArgs = super.evaluate(configLoader, row, groupSize,
                                                  input, constantArgs, populateAll);
        }
        return constantArgs;
    }

    @Override
    public void bind(ConfigLoader configLoader, Expr parent) {
        // Arguments are bound before resolve because the evaluator is chosen from their data
        // types; an argument still untyped after binding contributes null.
        DataType[] argTypes = new DataType[arguments.length];
        for (int i = 0; i < arguments.length; ++i) {
            Expr arg = arguments[i];
            arg.bind(configLoader, this);
            argTypes[i] = arg.dataType;
        }

        evaluator = definition.resolve(argTypes);

        // fill in argument types that are still unknown
        // from the evaluator's parameter types
        for (int i = 0; i < arguments.length; ++i) {
            // Example: for f(?, 1) where ? has no type, the first argument takes the evaluator's
            // first parameter type.
            if (arguments[i].dataType == null) {
                arguments[i].dataType = evaluator.getParameterTypes()[i];
            }
        }

        dataType = evaluator.getReturnType();

        // The operand is bound with no parent, unlike the arguments, which get this call as their
        // parent.
        operand.bind(configLoader, null);
    }

    final private Object invoke(ConfigLoader configLoader, Object[] args) {
        Object[] retargs;

        boolean raw = false;
        boolean unwrap = true;

        evaluator.ensureResolved(); // make sure the evaluator is resolved

        // reserve a leading argument slot if the evaluator needs one
        int offset = ( evaluator.hasLeadingArg ? 1 : 0 );

        // Example outside value methods: no arguments and no leading slot give the shared empty
        // array, while two arguments with a leading slot give a three-element array with the
        // arguments at 1 and 2.
        if (arguments.length + offset <= 0)
            retargs = MapSupport.EMPTY_ARGS;
        else {
            if (opcode == 98) { // value method: pass the given arguments after the first slot
                 // Value methods size the array by the evaluator's argument count and copy the
                 // caller's args from index 1 onward.
                 retargs = new Object[evaluator.getArgumentCount()];
                 for (int i = 0; i < args.length; ++i)
                     retargs[i+1] = args[i];
            }
            else
                retargs = new Object[arguments.length + offset];
        }

        DataType[] argtypes = evaluator.getParameterTypes();
        for (int i = 0; i < arguments.length; ++i) {
            Expr value = arguments[i];
            Object src = value.evaluateAs(configLoader, argtypes[i]);
            if (src == null) {
				//Evaluated to null; return null if the evaluator returns null on
                //null input, an error if the parameter is not nullable
                if (evaluator.returnsNullOnNullInput())
                    return null;
                else if (!evaluator.getParameter(i).isNullable())
                    return Result.of(Errors.newError(4811));
                // else convert the null value
            }

            // if the evaluator wants the argument raw, supply it raw
            if ( evaluator.wantsRawArguments() )
                retargs[i + offset] = src;
            else
                retargs[i + offset] = value.dataType.convert(configLoader, src);
        }

        // An error in the evaluator's result is thrown here, whereas the 4811 error for a null
        // non-nullable argument is returned instead, for the caller to handle.
        Result result =
            evaluator.invoke(configLoader, retargs, args, unwrap);
        if (result.isError())
            throw result.getError();

        if (raw)
            return result.rawValue;
        else
            return result;		
    }

    /** evaluate the call
     *  return the value and throw any error of the result
     */
    @Override
    public Object getValue(ConfigLoader configLoader) {
        Object retval;

        // SLOT calls read a prepared value from the current frame and skip invoke entirely.
        if ( opcode == SLOT ) {
            return configLoader.frame.valueArgs[slotIndex].resolve(slotKey);
        }
        else
            retval = invoke(configLoader, null);

        // unwrap the result or throw its error
        if (retval instanceof Result) {
            // Example: a single-value result returns that value, a collection returns the Result
            // itself, and any other shape raises error 4605 naming the method.
            Result result = (Result) retval;
            if (result.isError())
                throw result.getError();
            else if (result.hasSingleValue())
                retval = result.getSingleValue();
            else if ( result.isCollection() ) {
                // carry on, keep the result
            }
            else
                throw Errors.newException(4605,
                    ((MemberRef.MethodRef) evaluator.getDeclaration()).name);
        }

        return retval;
    }

    /** evaluate the call
     *  return the results
     */
    @Override
    public Result getResult(ConfigLoader configLoader) {
        // Unlike getValue, errors returned by invoke stay inside the Result, and a null from
        // invoke is wrapped as Result.of(null).
        Object retval = invoke(configLoader, null);
        if ( retval instanceof Result )
            return (Result) retval;
        return Result.of(retval);
    }

    @Override
    final void collectInto(ReferenceList dest) {
        dest.add(evaluator.getTarget());
    }

    @Override
    public String describe() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(definition.getIdentifier().getText());
        buffer.append('(');
        int n = arguments.length;

        // Only the first argument is printed for value methods; for example, f(a,b) prints as
        // "f(a)".
        if (opcode == 98)
            n = 1;
        for (int i = 0; i < n; ++i) {
            if (i != 0)
                buffer.append(',');
            buffer.append(arguments[i].describe());
        }
        buffer.append(')');
        return buffer.toString();
    }

    @Override
    public String getTextAt(ConfigLoader configLoader, int argno) {
        return super.getTextAt(configLoader, argno);
    }

    @Override
    final boolean usesDefinition() {
        return definition.isValueMethod();
    }

    public boolean hasStaticArgs() {
        return evaluator.hasStaticArguments();
    }

    @Override
    public boolean isEqualTo(ParseNode other) {
        if (!(other instanceof FunctionCallExpr)) {
            return false;
        }
        FunctionCallExpr that = (FunctionCallExpr)other;
        // definition and evaluator are compared by identity and the operand structurally, then the
        // base comparison runs.
        if (this.opcode != ((Expr) other).opcode)
            return false;
        if (this.definition != that.definition)
            return false;
        if (this.evaluator != that.evaluator)
            return false;
        if (!this.operand.isEqualTo(that.operand))
            return false;
        return super.isEqualTo(other);
    }

    @Override
    public Object prepareFalse(ConfigLoader configLoader, Object key) {
        // With an inactive operand, the key is returned unchanged and nothing is invoked.
        if (!operand.isActive(configLoader))
            return key;
        Object[] args = (Object[]) key;
        // A missing key becomes a three-slot array whose first slot carries the true/false flag
        // into invoke.
        if (args == null)
            args = new Object[3];
        args[0] = Boolean.FALSE;
        // The call's result is discarded; only the args array is returned.
        invoke(configLoader, args);
        return args;
    }

    @Override
    public Object evaluateTrue(ConfigLoader configLoader, Object key) {
        Object[] args = (Object[]) key;
        if (args == null)
            args = new Object[3];
        args[0] = Boolean.TRUE;
        Result val = (Result) invoke(configLoader, args);
        // A null argument of an evaluator that returns null on null input gives a plain null.
        if (val == null)
            return null;
        // Unlike getValue, no collection case is checked here; the single value is returned
        // directly.
        if (val.isError())
            throw val.getError();
        return val.getSingleValue();
    }

    @Override
    public Expr getOperand() {
        return operand;
    }

    @Override
    public boolean hasOperand() {
        // setOperand can store null, so both a null and an empty operand count as none.
        return operand != null && !operand.isEmpty();
    }

    @Override
    public void setOperand(ParseNode operand) {
        this.operand = (Expr) operand;
    }
}

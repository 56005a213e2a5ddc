/*
 * Builds, once at class load, a table from upper-cased function name to a definition that holds
 * the Functions methods of that name. call looks a name up to make a call node, and resolve picks,
 * or lazily creates, the evaluator for an argument count.
 */
package com.ibm.fluidquery.eloquaphoenix.sql;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import com.ibm.fluidquery.eloquaphoenix.api.parser.Token;
import com.ibm.fluidquery.eloquaphoenix.sql.error.Errors;
import com.ibm.fluidquery.eloquaphoenix.sql.types.DataType;

/**
 * A SQL function: the methods of Functions with its name, one evaluator per argument count.
 */
public class FunctionDef {

    private static final Map<String, FunctionDef> FUNCTIONS = new HashMap<>();
    static {
        // Overloads share one entry, so the two-argument and three-argument substring methods end
        // up in the same definition.
        for (Method m : Functions.class.getDeclaredMethods())
            FUNCTIONS.computeIfAbsent(m.getName().toUpperCase(Locale.ROOT), FunctionDef::new).add(m);
    }

    final Token identifier;
    private final Map<Integer, FunctionEvaluator> evaluators = new HashMap<>();
    private Method varArgs;

    private FunctionDef(String name) {
        identifier = new Token(Token.NAME, name, 0);
    }

    private void add(Method m) {
        // A variable-argument method is kept aside as the fallback for argument counts that have
        // no fixed method of their own.
        if (m.isVarArgs())
            varArgs = m;
        else
            evaluators.put(m.getParameterCount(), new FunctionEvaluator(m, m.getParameterCount()));
    }

    /** The call of the named function with these arguments, as a parse node. */
    public static FunctionCallExpr call(String name, Expr[] arguments) {
        FunctionDef def = FUNCTIONS.get(name.toUpperCase(Locale.ROOT));
        if (def == null)
            throw Errors.newException(4002, name);
        FunctionCallExpr call = new FunctionCallExpr(def);
        call.setArguments(arguments);
        return call;
    }

    public boolean isValueMethod() {
        return false;
    }

    public Token getIdentifier() {
        return identifier;
    }

    /** The evaluator for arguments of these types: the method taking that many arguments. */
    public synchronized FunctionEvaluator resolve(DataType[] argTypes) {
        // Only the length of argTypes is used. For coalesce with three arguments there is no fixed
        // evaluator, so one is built from the vararg method and cached under 3. The method is
        // synchronized because that put changes the shared map.
        FunctionEvaluator evaluator = evaluators.get(argTypes.length);
        if (evaluator == null && varArgs != null)
            evaluators.put(argTypes.length, evaluator = new FunctionEvaluator(varArgs, argTypes.length));
        if (evaluator == null)
            throw Errors.newException(4002, identifier.getText() + " with " + argTypes.length + " arguments");
        return evaluator;
    }
}

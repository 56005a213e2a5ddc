/*
 * Wraps one reflected method for a fixed argument count. The constructor derives one DataType and
 * one MemberRef per argument. invoke converts the arguments to those types and calls the method
 * statically, and it turns a failure of the call into an error result.
 */
package com.ibm.fluidquery.eloquaphoenix.sql;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import com.ibm.fluidquery.eloquaphoenix.sql.error.Errors;
import com.ibm.fluidquery.eloquaphoenix.sql.result.Result;
import com.ibm.fluidquery.eloquaphoenix.sql.types.DataType;

/**
 * One method of Functions, resolved for a number of arguments. A variable-argument method
 * (Object...) takes all of them as its one array.
 */
public class FunctionEvaluator {

    final Method method;
    final DataType[] parameterTypes;
    final MemberRef[] parameters;
    final MemberRef.MethodRef declaration;
    boolean hasLeadingArg;

    FunctionEvaluator(Method method, int argumentCount) {
        this.method = method;
        Class<?>[] types = method.getParameterTypes();
        parameterTypes = new DataType[argumentCount];
        parameters = new MemberRef[argumentCount];
        for (int i = 0; i < argumentCount; ++i) {
            // Positions at or past the vararg parameter take its element type, so
            // coalesce(Object...) called with three arguments gets Object for all three.
            Class<?> type = method.isVarArgs() && i >= types.length - 1
                    ? types[types.length - 1].getComponentType() : types[i];
            parameterTypes[i] = DataType.of(type);
            parameters[i] = new MemberRef(method.getName() + "#" + i, type);
        }
        declaration = new MemberRef.MethodRef(method.getName(), method.getReturnType());
    }

    public DataType[] getParameterTypes() {
        return parameterTypes;
    }

    public DataType getReturnType() {
        return DataType.of(method.getReturnType());
    }

    /** The method is bound when the evaluator is made: nothing is left to resolve. */
    public void ensureResolved() {
    }

    public int getArgumentCount() {
        return parameterTypes.length;
    }

    public boolean returnsNullOnNullInput() {
        // Only a vararg method such as coalesce receives NULL arguments, which it needs in order
        // to find the first non-NULL one.
        return !method.isVarArgs();
    }

    public MemberRef getParameter(int index) {
        return parameters[index];
    }

    public boolean wantsRawArguments() {
        return false;
    }

    /** Calls the method with retargs, converted to the parameter types when unwrap is set. */
    public Result invoke(ConfigLoader configLoader, Object[] retargs, Object[] args, boolean unwrap) {
        // Conversion writes back into retargs, so the caller's array holds the converted values
        // afterwards.
        if (unwrap)
            for (int i = 0; i < retargs.length; ++i)
                retargs[i] = parameterTypes[i].convert(configLoader, retargs[i]);
        try {
            // The vararg array is wrapped in another array so that reflection passes it as the one
            // array parameter instead of spreading it over several parameters.
            return Result.of(method.invoke(null, method.isVarArgs() ? new Object[] { retargs } : retargs));
        } catch (InvocationTargetException e) {
            // A throw inside the function comes back as a Result holding error 4812, not as an
            // exception. For example, substring with length -1 gives "substring: negative length
            // -1".
            return Result.of(Errors.newException(4812, method.getName() + ": " + e.getCause().getMessage()));
        } catch (IllegalAccessException e) {
            return Result.of(Errors.newException(4812, method.getName() + ": " + e.getMessage()));
        }
    }

    public Object getDeclaration() {
        return declaration;
    }

    public Object getTarget() {
        return method;
    }

    public boolean hasStaticArguments() {
        return Modifier.isStatic(method.getModifiers());
    }
}

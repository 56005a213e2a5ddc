package com.ibm.fluidquery.eloquaphoenix.sql;

/** A member of a class that implements functions: a parameter, or a method (MethodRef). */
public class MemberRef {

    public String name;
    final Class<?> type;

    MemberRef(String name, Class<?> type) {
        this.name = name;
        this.type = type;
    }

    /** A parameter of a primitive type can't take NULL. */
    boolean isNullable() {
        return !type.isPrimitive();
    }

    public static class MethodRef extends MemberRef {

        MethodRef(String name, Class<?> returnType) {
            super(name, returnType);
        }
    }
}

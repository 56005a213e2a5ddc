package com.ibm.fluidquery.jdbc.eloquabase;

/** A small integer: an integer value. */
public class EloquaSmallIntColumn extends EloquaIntegerColumn {
}

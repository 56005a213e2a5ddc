package com.ibm.fluidquery.jdbc.eloquabase;

/** A bit: a boolean value. */
public class EloquaBitColumn extends EloquaBooleanColumn {
}

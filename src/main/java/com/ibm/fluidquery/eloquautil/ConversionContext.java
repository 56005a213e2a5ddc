package com.ibm.fluidquery.eloquautil;

/**
 * What a conversion may ask of the statement it runs for; the conversions of the column values
 * need nothing from it.
 */
public interface ConversionContext {
}

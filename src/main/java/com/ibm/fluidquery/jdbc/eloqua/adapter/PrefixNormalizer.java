package com.ibm.fluidquery.jdbc.eloqua.adapter;

import com.ibm.fluidquery.eloquaphoenix.api.DriverBase;
import com.ibm.fluidquery.eloquaphoenix.api.props.PropertyDescriptor;
import com.ibm.fluidquery.eloquaphoenix.api.props.ConnectionOptions;
import com.ibm.fluidquery.eloquaphoenix.api.props.PropertyValidator;

/**
 * Makes sure that the custom object prefix is alphanumeric and at most
 * 32 characters long. The value is always converted to all 
 * uppercase characters.
 */
public class PrefixNormalizer extends PropertyValidator {
   
   @Override
   public void normalizeValue(DriverBase driver, PropertyDescriptor property, ConnectionOptions properties) {
      String text = properties.get(property.getKey());
      
      if (text != null) {
         final StringBuilder buffer = new StringBuilder();
         // Dropped characters do not count toward the 32 kept.
         for (int i = 0; i < text.length() && buffer.length() < 32; i++) {
            final char c = Character.toUpperCase(text.charAt(i));
            // Only A-Z and 0-9 are kept. A digit is dropped only at the first input position, so
            // "9ab-c1" gives "ABC1".
            if (c >= 'A' && c <= 'Z' || i > 0 && c >= '0' && c <= '9') {
               buffer.append(c);
            }
         }
         text = buffer.toString();
      }
      // A null value stays null and is written back unchanged.
      properties.put(property.getKey(), text);
   }
   
}

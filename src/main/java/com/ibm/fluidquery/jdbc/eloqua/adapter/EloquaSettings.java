package com.ibm.fluidquery.jdbc.eloqua.adapter;

import com.ibm.fluidquery.eloquaphoenix.api.props.PropertyGroup;

/**
 * A collection of all the Eloqua specific settable properties.
 */
public class EloquaSettings extends PropertyGroup {


   /**
    * Only INSTANCE is ever built.
    */
   private EloquaSettings() {
      super("com.ibm.fluidquery.jdbc.eloqua.EloquaLocal");
      
      getProperties().addBooleanProperty(FETCH_OPTION_LISTS, true, true, false, FETCH_OPTION_LISTS_DEFAULT, null);
      getProperties().addBooleanProperty(CHECKBOX_AS_TEXT, true, true, false, CHECKBOX_AS_TEXT_DEFAULT, null);
      getProperties().addStringProperty(CUSTOM_OBJECT_PREFIX, true, true, false, CUSTOM_OBJECT_PREFIX_DEFAULT, new PrefixNormalizer());
      getProperties().addBooleanProperty("useintegrationnames", true, true, false, false, null);
      getProperties().addChoiceProperty(SPECIAL_CHAR_BEHAVIOR, true, true, false, SPECIAL_CHAR_DEFAULT, SPECIAL_CHAR_OPTIONS, null);
   }
   
   // Define all public properties names and default values. Do the name
   // first because the default might reference the name.

   /** Expose PickList Values */
   public static final String FETCH_OPTION_LISTS  = "fetchoptionlists";
   public static final boolean FETCH_OPTION_LISTS_DEFAULT = false;

   /** Expose checkbox column as text */
   public static final String CHECKBOX_AS_TEXT  = "checkboxastext";
   public static final boolean CHECKBOX_AS_TEXT_DEFAULT = false;
   
   /** Prefix for custom objects */
   public static final String CUSTOM_OBJECT_PREFIX  = "customobjectprefix";
   public static final String CUSTOM_OBJECT_PREFIX_DEFAULT = "";

   /** How to handle special text characters */
   public static final String SPECIAL_CHAR_BEHAVIOR = "specialcharbehavior";
   public static final String SPECIAL_CHAR_STRIP = "strip";
   public static final String SPECIAL_CHAR_INCLUDE = "include";
   public static final String SPECIAL_CHAR_REPLACE = "replace";
   
   /**
    * The *_INDEX constants below must match the order of this array.
    */
   public static final String[] SPECIAL_CHAR_OPTIONS = {"strip", "include", "replace"};
   public static final int SPECIAL_CHAR_STRIP_INDEX = 0;
   public static final int SPECIAL_CHAR_INCLUDE_INDEX = 1;
   public static final int SPECIAL_CHAR_REPLACE_INDEX = 2;
   public static final String SPECIAL_CHAR_DEFAULT = SPECIAL_CHAR_INCLUDE;

   /**
    * INSTANCE must stay last: SPECIAL_CHAR_OPTIONS is not a compile-time constant, so declaring
    * INSTANCE above it would pass null to define.
    */
   public static final EloquaSettings INSTANCE = new EloquaSettings();
   
}

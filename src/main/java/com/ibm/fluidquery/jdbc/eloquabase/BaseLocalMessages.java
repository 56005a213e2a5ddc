/*
 * Holds the integer message IDs 6000 to 6200 used across the driver base, where each constant's
 * value equals the number in its name. The IDs are passed to BaseMessages.getMessage, which looks
 * them up first in a driver-specific instance and then in a shared instance of this class, both
 * filled from resource bundles through the inherited loadBundle. BaseMessages creates
 * driver-specific instances reflectively and casts them to this type, so each driver's messages
 * class has to extend it.
 */
package com.ibm.fluidquery.jdbc.eloquabase;

import com.ibm.fluidquery.eloquautil.UtilLocalMessages;

/**
 * getMessage and loadBundle, which BaseMessages calls on instances of this type, come from
 * UtilLocalMessages.
 */
public class BaseLocalMessages extends UtilLocalMessages {

  private static String footprint = "$Revision: #3 $";

// 6000-6010
public static final int MESSAGE_6000 = 6000;
/**
 * IDs are plain ints, so any int can be passed to getMessage; one found in neither the driver nor
 * the default set yields the "(Internal Error) Message N not found." text.
 */
public static final int MESSAGE_6001 = 6001;
public static final int MESSAGE_6002 = 6002;
public static final int MESSAGE_6003 = 6003;
public static final int MESSAGE_6004 = 6004;
public static final int MESSAGE_6005 = 6005;
public static final int MESSAGE_6006 = 6006;
public static final int MESSAGE_6007 = 6007;
public static final int MESSAGE_6008 = 6008;
public static final int MESSAGE_6009 = 6009;
public static final int MESSAGE_6010 = 6010;

// 6011-6020
public static final int MESSAGE_6011 = 6011;
public static final int MESSAGE_6012 = 6012;
public static final int MESSAGE_6013 = 6013;
public static final int MESSAGE_6014 = 6014;
public static final int MESSAGE_6015 = 6015;
/**
 * MESSAGE_6016 is the driver version text; BaseDriver formats it with the version string as its
 * single parameter.
 */
public static final int MESSAGE_6016 = 6016;
public static final int MESSAGE_6017 = 6017;
public static final int MESSAGE_6018 = 6018;
public static final int MESSAGE_6019 = 6019;
public static final int MESSAGE_6020 = 6020;

// 6021-6030
public static final int MESSAGE_6021 = 6021;
public static final int MESSAGE_6022 = 6022;
public static final int MESSAGE_6023 = 6023;
public static final int MESSAGE_6024 = 6024;
public static final int MESSAGE_6025 = 6025;
public static final int MESSAGE_6026 = 6026;
public static final int MESSAGE_6027 = 6027;
public static final int MESSAGE_6028 = 6028;
public static final int MESSAGE_6029 = 6029;
/**
 * MESSAGE_6030 is what BaseDriver.connect throws when the URL is accepted only without a property
 * set.
 */
public static final int MESSAGE_6030 = 6030;

// 6031-6040
public static final int MESSAGE_6031 = 6031;
public static final int MESSAGE_6032 = 6032;
public static final int MESSAGE_6033 = 6033;
public static final int MESSAGE_6035 = 6035;
public static final int MESSAGE_6036 = 6036;
public static final int MESSAGE_6037 = 6037;
public static final int MESSAGE_6038 = 6038;
public static final int MESSAGE_6039 = 6039;
public static final int MESSAGE_6040 = 6040;

// 6041-6050
public static final int MESSAGE_6041 = 6041;
public static final int MESSAGE_6042 = 6042;
public static final int MESSAGE_6043 = 6043;
public static final int MESSAGE_6044 = 6044;
public static final int MESSAGE_6045 = 6045;
public static final int MESSAGE_6046 = 6046;
public static final int MESSAGE_6047 = 6047;
public static final int MESSAGE_6048 = 6048;
public static final int MESSAGE_6049 = 6049;
public static final int MESSAGE_6050 = 6050;

// 6051-6060
public static final int MESSAGE_6051 = 6051;
public static final int MESSAGE_6052 = 6052;
public static final int MESSAGE_6053 = 6053;
public static final int MESSAGE_6054 = 6054;
public static final int MESSAGE_6055 = 6055;
public static final int MESSAGE_6056 = 6056;
public static final int MESSAGE_6057 = 6057;
public static final int MESSAGE_6058 = 6058;
public static final int MESSAGE_6059 = 6059;
public static final int MESSAGE_6060 = 6060;
// 6061-6070
public static final int MESSAGE_6061 = 6061;
public static final int MESSAGE_6062 = 6062;
public static final int MESSAGE_6063 = 6063;
public static final int MESSAGE_6064 = 6064;
public static final int MESSAGE_6065 = 6065;
public static final int MESSAGE_6066 = 6066;
public static final int MESSAGE_6067 = 6067;
public static final int MESSAGE_6068 = 6068;
public static final int MESSAGE_6069 = 6069;
public static final int MESSAGE_6070 = 6070;
// 6071-6080
public static final int MESSAGE_6071 = 6071;
public static final int MESSAGE_6072 = 6072;
public static final int MESSAGE_6073 = 6073;
public static final int MESSAGE_6074 = 6074;
public static final int MESSAGE_6075 = 6075;
public static final int MESSAGE_6076 = 6076;
public static final int MESSAGE_6077 = 6077;
public static final int MESSAGE_6078 = 6078;
public static final int MESSAGE_6079 = 6079;
public static final int MESSAGE_6080 = 6080;
// 6081-6090
public static final int MESSAGE_6081 = 6081;
public static final int MESSAGE_6082 = 6082;
public static final int MESSAGE_6083 = 6083;
public static final int MESSAGE_6084 = 6084;
public static final int MESSAGE_6085 = 6085;
public static final int MESSAGE_6086 = 6086;
public static final int MESSAGE_6087 = 6087;
public static final int MESSAGE_6088 = 6088;
public static final int MESSAGE_6089 = 6089;
public static final int MESSAGE_6090 = 6090;
// 6091-6100
public static final int MESSAGE_6091 = 6091;
public static final int MESSAGE_6092 = 6092;
public static final int MESSAGE_6093 = 6093;
public static final int MESSAGE_6094 = 6094;
public static final int MESSAGE_6095 = 6095;
public static final int MESSAGE_6096 = 6096;
public static final int MESSAGE_6097 = 6097;
public static final int MESSAGE_6098 = 6098;
public static final int MESSAGE_6099 = 6099;
public static final int MESSAGE_6100 = 6100;
// 6101-6110
public static final int MESSAGE_6101 = 6101;
public static final int MESSAGE_6102 = 6102;
public static final int MESSAGE_6103 = 6103;
public static final int MESSAGE_6104 = 6104;
public static final int MESSAGE_6105 = 6105;
public static final int MESSAGE_6106 = 6106;
public static final int MESSAGE_6107 = 6107;
public static final int MESSAGE_6108 = 6108;
public static final int MESSAGE_6109 = 6109;
public static final int MESSAGE_6110 = 6110;
// 6111-6120
public static final int MESSAGE_6111 = 6111;
public static final int MESSAGE_6112 = 6112;
public static final int MESSAGE_6113 = 6113;
public static final int MESSAGE_6114 = 6114;
public static final int MESSAGE_6115 = 6115;
public static final int MESSAGE_6116 = 6116;
public static final int MESSAGE_6117 = 6117;
public static final int MESSAGE_6118 = 6118;
public static final int MESSAGE_6119 = 6119;
public static final int MESSAGE_6120 = 6120;
// 6121-6130
public static final int MESSAGE_6121 = 6121;
public static final int MESSAGE_6122 = 6122;
public static final int MESSAGE_6123 = 6123;
public static final int MESSAGE_6124 = 6124;
public static final int MESSAGE_6125 = 6125;
public static final int MESSAGE_6126 = 6126;
public static final int MESSAGE_6127 = 6127;
public static final int MESSAGE_6128 = 6128;
public static final int MESSAGE_6129 = 6129;
public static final int MESSAGE_6130 = 6130;
// 6131-6140
public static final int MESSAGE_6131 = 6131;
public static final int MESSAGE_6132 = 6132;
public static final int MESSAGE_6133 = 6133;
public static final int MESSAGE_6134 = 6134;
public static final int MESSAGE_6135 = 6135;
public static final int MESSAGE_6136 = 6136;
public static final int MESSAGE_6137 = 6137;
public static final int MESSAGE_6138 = 6138;
public static final int MESSAGE_6139 = 6139;
public static final int MESSAGE_6140 = 6140;
// 6141-6150
public static final int MESSAGE_6141 = 6141;
public static final int MESSAGE_6142 = 6142;
public static final int MESSAGE_6143 = 6143;
public static final int MESSAGE_6144 = 6144;
public static final int MESSAGE_6145 = 6145;
public static final int MESSAGE_6146 = 6146;
public static final int MESSAGE_6147 = 6147;
public static final int MESSAGE_6148 = 6148;
public static final int MESSAGE_6149 = 6149;
public static final int MESSAGE_6150 = 6150;
// 6151-6160
public static final int MESSAGE_6151 = 6151;
public static final int MESSAGE_6152 = 6152;
public static final int MESSAGE_6153 = 6153;
public static final int MESSAGE_6154 = 6154;
public static final int MESSAGE_6155 = 6155;
public static final int MESSAGE_6156 = 6156;
public static final int MESSAGE_6157 = 6157;
public static final int MESSAGE_6158 = 6158;
public static final int MESSAGE_6159 = 6159;
public static final int MESSAGE_6160 = 6160;
// 6161-6170
public static final int MESSAGE_6161 = 6161;
public static final int MESSAGE_6162 = 6162;
public static final int MESSAGE_6163 = 6163;
public static final int MESSAGE_6164 = 6164;
public static final int MESSAGE_6165 = 6165;
public static final int MESSAGE_6166 = 6166;
public static final int MESSAGE_6167 = 6167;
public static final int MESSAGE_6168 = 6168;
public static final int MESSAGE_6169 = 6169;
public static final int MESSAGE_6170 = 6170;
// 6171-6180
public static final int MESSAGE_6171 = 6171;
public static final int MESSAGE_6172 = 6172;
public static final int MESSAGE_6173 = 6173;
public static final int MESSAGE_6174 = 6174;
public static final int MESSAGE_6175 = 6175;
public static final int MESSAGE_6176 = 6176;
public static final int MESSAGE_6177 = 6177;
public static final int MESSAGE_6178 = 6178;
public static final int MESSAGE_6179 = 6179;
public static final int MESSAGE_6180 = 6180;
// 6181-6190
public static final int MESSAGE_6181 = 6181;
public static final int MESSAGE_6182 = 6182;
public static final int MESSAGE_6183 = 6183;
public static final int MESSAGE_6184 = 6184;
public static final int MESSAGE_6185 = 6185;
public static final int MESSAGE_6186 = 6186;
public static final int MESSAGE_6187 = 6187;
public static final int MESSAGE_6188 = 6188;
public static final int MESSAGE_6189 = 6189;
public static final int MESSAGE_6190 = 6190;
// 6191-6200
public static final int MESSAGE_6191 = 6191;
public static final int MESSAGE_6192 = 6192;
public static final int MESSAGE_6193 = 6193;
public static final int MESSAGE_6194 = 6194;
public static final int MESSAGE_6195 = 6195;
public static final int MESSAGE_6196 = 6196;
public static final int MESSAGE_6197 = 6197;
public static final int MESSAGE_6198 = 6198;
public static final int MESSAGE_6199 = 6199;
/**
 * These are compile-time constants, so classes that use them get the values inlined; renumbering
 * one here takes effect in those classes only after they are recompiled.
 */
public static final int MESSAGE_6200 = 6200;

}

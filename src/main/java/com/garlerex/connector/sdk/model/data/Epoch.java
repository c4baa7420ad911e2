/*
 * Epoch publishes a fixed set of DataType constants, each pairing an integer code with a
 * DataCategory, including four negative codes. The singleton Companion builds them once in its
 * static block when the class initializes. The interface fields copy the getter results, so
 * Epoch.code1000 and Epoch.Companion.getCode1000() refer to the same instance. Several codes also
 * appear in Daily with a different category: 1000 and 1011 are DOUBLE here but LONG in Daily.
 */
package com.garlerex.connector.sdk.model.data;

public interface Epoch {

  // The field hides the nested class name here, so the instance is reached through the qualified field.
  Companion Companion = Epoch.Companion.INSTANCE;

  // The same objects as the getters below, reachable from Kotlin as e.g. Epoch.code1000.
  DataType code1000 = Companion.getCode1000();
  /**
   * These fields are evaluated when Epoch initializes. Each read goes through Companion, whose
   * static block has finished by the time a getter returns.
   */
  DataType code1001 = Companion.getCode1001();
  DataType code1002 = Companion.getCode1002();
  DataType code1011 = Companion.getCode1011();
  DataType code1112 = Companion.getCode1112();
  DataType code3000 = Companion.getCode3000();
  DataType code3300 = Companion.getCode3300();
  DataType code3301 = Companion.getCode3301();
  DataType code3302 = Companion.getCode3302();
  DataType code3303 = Companion.getCode3303();
  DataType code3002 = Companion.getCode3002();
  DataType code5040 = Companion.getCode5040();
  DataType code5043 = Companion.getCode5043();
  /**
   * The negative codes are stored alongside the positive ones with no separate range check, so
   * code values here are not limited to positive numbers.
   */
  DataType codeMinus1 = Companion.getCodeMinus1();
  DataType codeMinus2 = Companion.getCodeMinus2();
  DataType codeMinus3 = Companion.getCodeMinus3();
  DataType codeMinus4 = Companion.getCodeMinus4();

  /**
   * Companion keeps no per-instance data. Its getters only read static fields, so every caller
   * shares the same constants.
   */
  final class Companion {

    /**
     * The private constructor leaves INSTANCE as the only Companion object.
     */
    private Companion() {
    }

    /**
     * INSTANCE is built before the static block assigns the fields. The constructor touches none
     * of them, so this order is safe to keep.
     */
    static final Companion INSTANCE = new Companion();

    /**
     * Each kept constant lives in a private static final field, written exactly once by the static
     * block.
     */
    private static final DataType code1000;

    private static final DataType code1001;

    private static final DataType code1002;

    private static final DataType code1011;

    private static final DataType code1112;

    private static final DataType code3000;

    private static final DataType code3300;

    private static final DataType code3301;

    private static final DataType code3302;

    private static final DataType code3303;

    private static final DataType code3002;

    private static final DataType code5040;

    private static final DataType code5043;

    private static final DataType codeMinus1;

    private static final DataType codeMinus2;

    private static final DataType codeMinus3;

    private static final DataType codeMinus4;

    static {
      // Within one code range, categories are set one by one. 1000, 1001 and 1011 are DOUBLE while
      // 1002 is LONG, and 1112 is BOOLEAN. The category cannot be inferred from the code's digits.
      code1000 = new DataType(1000, DataCategory.DOUBLE);
      new DataType(1110, DataCategory.BOOLEAN);
      new DataType(1111, DataCategory.BOOLEAN);
      code1112 = new DataType(1112, DataCategory.BOOLEAN);
      new DataType(2000, DataCategory.BOOLEAN);
      new DataType(1113, DataCategory.BOOLEAN);
      new DataType(1114, DataCategory.BOOLEAN);
      new DataType(1115, DataCategory.BOOLEAN);
      new DataType(1116, DataCategory.BOOLEAN);
      new DataType(1117, DataCategory.BOOLEAN);
      new DataType(1118, DataCategory.BOOLEAN);
      new DataType(1119, DataCategory.BOOLEAN);
      new DataType(1200, DataCategory.LONG);
      new DataType(1401, DataCategory.DOUBLE);
      new DataType(1402, DataCategory.DOUBLE);
      // 3000 is LONG here, matching Daily, so the two constants share a category even though they
      // are separate objects.
      code3000 = new DataType(3000, DataCategory.LONG);
      new DataType(5030, DataCategory.LONG);
      code1001 = new DataType(1001, DataCategory.DOUBLE);
      new DataType(1010, DataCategory.DOUBLE);
      code1011 = new DataType(1011, DataCategory.DOUBLE);
      new DataType(1003, DataCategory.DOUBLE);
      new DataType(2006, DataCategory.BOOLEAN);
      new DataType(2005, DataCategory.BOOLEAN);
      new DataType(2003, DataCategory.BOOLEAN);
      new DataType(2002, DataCategory.BOOLEAN);
      code1002 = new DataType(1002, DataCategory.LONG);
      // 3002 is kept as DOUBLE, while 3300 and 3301 below are LONG and 3302 and 3303 are DOUBLE,
      // alternating in pairs.
      code3002 = new DataType(3002, DataCategory.DOUBLE);
      code5040 = new DataType(5040, DataCategory.DOUBLE);
      code3301 = new DataType(3301, DataCategory.LONG);
      code3300 = new DataType(3300, DataCategory.LONG);
      code3303 = new DataType(3303, DataCategory.DOUBLE);
      code3302 = new DataType(3302, DataCategory.DOUBLE);
      new DataType(5020, DataCategory.DOUBLE);
      new DataType(5023, DataCategory.LONG);
      new DataType(5021, DataCategory.LONG);
      new DataType(5024, DataCategory.LONG);
      new DataType(8005, DataCategory.DOUBLE);
      new DataType(7010, DataCategory.LONG);
      new DataType(7012, DataCategory.LONG);
      new DataType(7013, DataCategory.STRING);
      new DataType(7015, DataCategory.DOUBLE);
      new DataType(7016, DataCategory.DOUBLE);
      new DataType(7017, DataCategory.DOUBLE);
      new DataType(7018, DataCategory.DOUBLE);
      new DataType(3100, DataCategory.DOUBLE);
      new DataType(3029, DataCategory.STRING);
      new DataType(6101, DataCategory.LONG);
      new DataType(6102, DataCategory.LONG);
      new DataType(6103, DataCategory.LONG);
      new DataType(3028, DataCategory.LONG);
      code5043 = new DataType(5043, DataCategory.DOUBLE);
      // -1 and -2 use DataCategory.OTHER, while -3 and -4 use LONG. Callers cannot treat all
      // negative codes alike.
      codeMinus1 = new DataType(-1, DataCategory.OTHER);
      codeMinus2 = new DataType(-2, DataCategory.OTHER);
      codeMinus3 = new DataType(-3, DataCategory.LONG);
      codeMinus4 = new DataType(-4, DataCategory.LONG);
    }

    /**
     * Each getter returns the stored instance itself, so repeated calls yield identical
     * references.
     */
    public DataType getCode1000() {
      return code1000;
    }

    public DataType getCode1001() {
      return code1001;
    }

    public DataType getCode1002() {
      return code1002;
    }

    public DataType getCode1011() {
      return code1011;
    }

    public DataType getCode1112() {
      return code1112;
    }

    public DataType getCode3000() {
      return code3000;
    }

    public DataType getCode3300() {
      return code3300;
    }

    public DataType getCode3301() {
      return code3301;
    }

    public DataType getCode3302() {
      return code3302;
    }

    public DataType getCode3303() {
      return code3303;
    }

    public DataType getCode3002() {
      return code3002;
    }

    public DataType getCode5040() {
      return code5040;
    }

    public DataType getCode5043() {
      return code5043;
    }

    /**
     * Like the other getters, this returns the instance assigned in the static block; the negative
     * code needs no special handling here.
     */
    public DataType getCodeMinus1() {
      return codeMinus1;
    }

    public DataType getCodeMinus2() {
      return codeMinus2;
    }

    public DataType getCodeMinus3() {
      return codeMinus3;
    }

    public DataType getCodeMinus4() {
      return codeMinus4;
    }
  }
}

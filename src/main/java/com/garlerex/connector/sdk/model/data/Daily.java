/*
 * Daily publishes a fixed set of DataType constants, each pairing an integer code with a
 * DataCategory. The singleton Companion builds them once in its static block when the class is
 * first initialized. The interface fields copy the getter results at interface initialization, so
 * Daily.code2001 and Daily.Companion.getCode2001() give the same instance. A code's category here
 * can differ from the one Epoch gives the same code.
 */
package com.garlerex.connector.sdk.model.data;

public interface Daily {

  // The field hides the nested class name here, so the instance is reached through the qualified field.
  Companion Companion = Daily.Companion.INSTANCE;

  // The same objects as the getters below, reachable from Kotlin as e.g. Daily.code2001.
  DataType code2001 = Companion.getCode2001();
  /**
   * Each of these fields is set once, when Daily is initialized. Reading it forces Companion to
   * initialize first, so the getter never returns an unset value.
   */
  DataType code2100 = Companion.getCode2100();
  DataType code2101 = Companion.getCode2101();
  DataType code3000 = Companion.getCode3000();
  DataType code1000 = Companion.getCode1000();
  DataType code1011 = Companion.getCode1011();
  DataType code5020 = Companion.getCode5020();
  DataType code5030 = Companion.getCode5030();
  DataType code5024 = Companion.getCode5024();
  DataType code5025 = Companion.getCode5025();
  DataType code5043 = Companion.getCode5043();

  /**
   * Companion holds no instance state; every getter reads a static field.
   */
  final class Companion {

    /**
     * The private constructor makes INSTANCE the only Companion object.
     */
    private Companion() {
    }

    /**
     * INSTANCE is created before the static block below runs. This is harmless because the
     * constructor reads none of the fields.
     */
    static final Companion INSTANCE = new Companion();

    /**
     * Each kept DataType is stored in a private static final field. It is assigned exactly once in
     * the static block and cannot be replaced afterwards.
     */
    private static final DataType code2001;

    private static final DataType code2100;

    private static final DataType code2101;

    private static final DataType code3000;

    private static final DataType code1000;

    private static final DataType code1011;

    private static final DataType code5020;

    private static final DataType code5030;

    private static final DataType code5024;

    private static final DataType code5025;

    private static final DataType code5043;

    static {
      // Categories are chosen per code. For example, code 1000 is LONG here but DOUBLE in Epoch,
      // and 1011 is LONG here but DOUBLE there. 3000 and 5043 have the same category in both, LONG
      // and DOUBLE respectively.
      code2001 = new DataType(2001, DataCategory.LONG);
      new DataType(2000, DataCategory.LONG);
      code2100 = new DataType(2100, DataCategory.DATE);
      code2101 = new DataType(2101, DataCategory.DATE);
      code3000 = new DataType(3000, DataCategory.LONG);
      new DataType(-3000, DataCategory.LONG);
      new DataType(3028, DataCategory.LONG);
      code1000 = new DataType(1000, DataCategory.LONG);
      new DataType(1090, DataCategory.LONG);
      new DataType(-1000, DataCategory.LONG);
      new DataType(1010, DataCategory.LONG);
      new DataType(-1010, DataCategory.LONG);
      code1011 = new DataType(1011, DataCategory.LONG);
      new DataType(1001, DataCategory.DOUBLE);
      new DataType(1002, DataCategory.DOUBLE);
      new DataType(1003, DataCategory.LONG);
      new DataType(5027, DataCategory.LONG);
      // 5020 is kept with category DOUBLE, while its neighbours 5030, 5024 and 5025 are LONG.
      code5020 = new DataType(5020, DataCategory.DOUBLE);
      code5030 = new DataType(5030, DataCategory.LONG);
      new DataType(5021, DataCategory.LONG);
      code5024 = new DataType(5024, DataCategory.LONG);
      code5025 = new DataType(5025, DataCategory.LONG);
      new DataType(8000, DataCategory.LONG);
      new DataType(8001, DataCategory.DOUBLE);
      new DataType(8002, DataCategory.DOUBLE);
      new DataType(8003, DataCategory.DOUBLE);
      new DataType(8004, DataCategory.DOUBLE);
      new DataType(8005, DataCategory.DOUBLE);
      new DataType(8009, DataCategory.DOUBLE);
      new DataType(8010, DataCategory.DOUBLE);
      new DataType(8011, DataCategory.DOUBLE);
      new DataType(8012, DataCategory.DOUBLE);
      new DataType(8013, DataCategory.DOUBLE);
      new DataType(8016, DataCategory.DOUBLE);
      new DataType(8023, DataCategory.DOUBLE);
      new DataType(8032, DataCategory.DOUBLE);
      new DataType(8043, DataCategory.DOUBLE);
      new DataType(8045, DataCategory.DOUBLE);
      new DataType(1015, DataCategory.LONG);
      new DataType(1113, DataCategory.LONG);
      new DataType(1114, DataCategory.LONG);
      new DataType(1115, DataCategory.LONG);
      new DataType(1116, DataCategory.LONG);
      new DataType(1117, DataCategory.LONG);
      new DataType(1118, DataCategory.LONG);
      new DataType(1401, DataCategory.DOUBLE);
      new DataType(1402, DataCategory.DOUBLE);
      // 5043 is the only DOUBLE code among the kept constants besides 5020.
      code5043 = new DataType(5043, DataCategory.DOUBLE);
      new DataType(7012, DataCategory.LONG);
      new DataType(-1, DataCategory.OTHER);
      new DataType(-2, DataCategory.OTHER);
    }

    /**
     * Each getter returns the same stored object on every call rather than building a new
     * DataType.
     */
    public DataType getCode2001() {
      return code2001;
    }

    public DataType getCode2100() {
      return code2100;
    }

    public DataType getCode2101() {
      return code2101;
    }

    public DataType getCode3000() {
      return code3000;
    }

    public DataType getCode1000() {
      return code1000;
    }

    public DataType getCode1011() {
      return code1011;
    }

    public DataType getCode5020() {
      return code5020;
    }

    public DataType getCode5030() {
      return code5030;
    }

    public DataType getCode5024() {
      return code5024;
    }

    public DataType getCode5025() {
      return code5025;
    }

    public DataType getCode5043() {
      return code5043;
    }
  }
}

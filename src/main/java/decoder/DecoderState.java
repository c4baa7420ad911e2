package decoder;

/**
 * Shared state of the string decoders that name it: a lock and the named scalars, no cipher logic.
 */
public final class DecoderState {

  public static final Object lock = new Object();
  public static int index;
  public static int first;
  public static int second;
  public static int firstRow;
  public static int firstColumn;
  public static int secondRow;
  public static int secondColumn;
  public static char c1;
  public static char c2;
  public static int row1;
  public static int col1;
  public static int row2;
  public static int col2;

  private DecoderState() {
  }
}

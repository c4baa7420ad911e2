package h1;

/**
 * Shared state of the string decoders that name it: a lock and the named scalars, no cipher logic.
 */
public final class DecoderState {

  public static final Object lock = new Object();
  public static int pos;
  public static char ch1;
  public static char ch2;
  public static int r1;
  public static int c1;
  public static int r2;
  public static int c2;

  private DecoderState() {
  }
}

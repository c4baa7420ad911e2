package decoding;

/**
 * Shared state of the string decoders that name it: a lock and the named scalars, no cipher logic.
 */
public final class CipherState2 {

  public static final Object lock = new Object();
  public static int index;
  public static int multiplier;

  private CipherState2() {
  }
}

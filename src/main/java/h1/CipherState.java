package h1;

/**
 * Shared state of the string decoders that name it: a lock and the named scalars, no cipher logic.
 */
public final class CipherState {

  public static final Object lock = new Object();
  public static int index;
  public static int length;

  private CipherState() {
  }
}

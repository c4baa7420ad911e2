package codec;

/**
 * Shared state of the string decoders that name it: a lock and the named scalars, no cipher logic.
 */
public final class StringKeys {

  public static final Object lock = new Object();
  public static int index;
  public static int step;

  // The cipher itself is hidden data of the first commit and is not written here.
  private static UnsupportedOperationException hidden() {
    return new UnsupportedOperationException("the cipher is not part of this code");
  }

  public static char[] prepare(long key, char[] chars, int length) {
    throw hidden();
  }

  private StringKeys() {
  }
}

package codec;

/**
 * Shared state of the string decoders that name it: a lock and the named scalars, no cipher logic.
 */
public final class BlockCipher {

  public static final Object lock = new Object();
  public static int index;
  public static int left;
  public static int right;

  // The cipher itself is hidden data of the first commit and is not written here.
  private static UnsupportedOperationException hidden() {
    return new UnsupportedOperationException("the cipher is not part of this code");
  }

  public static void mixKeys(int[] keys) {
    throw hidden();
  }

  public static int roundFunction(int half) {
    throw hidden();
  }

  private BlockCipher() {
  }
}

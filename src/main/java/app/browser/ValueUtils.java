package app.browser;

/** Null-safe equality and hashing for the value classes' fields. */
public final class ValueUtils
{
  private ValueUtils() {}

  public static boolean areEqual(Object a, Object b)
  {
    return a == null ? b == null : a.equals(b);
  }

  public static int hash(Object value)
  {
    return value == null ? 0 : value.hashCode();
  }
}

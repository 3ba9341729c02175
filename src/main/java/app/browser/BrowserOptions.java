/*
 * Immutable value object carrying one browser display flag; equality, hashing and text form all
 * follow that flag.
 */
package app.browser;

public final class BrowserOptions
{
  public final boolean showTitle;

  public BrowserOptions(boolean showTitle)
  {
    this.showTitle = showTitle;
  }

  @Override public final boolean equals(Object o)
  {
    // Comparing exact classes rejects null and any other type before the cast below.
    if (o != null && o.getClass().equals(BrowserOptions.class))
    {
      if (this == o) return true;
      BrowserOptions other = (BrowserOptions) o;
      return ValueUtils.areEqual(this.showTitle, other.showTitle);
    }
    return false;
  }

  @Override public final int hashCode()
  {
    return BrowserOptions.class.hashCode() * 31 + ValueUtils.hash(this.showTitle);
  }

  @Override public final String toString()
  {
    return "BrowserOptions(showTitle=" + this.showTitle + ")";
  }
}

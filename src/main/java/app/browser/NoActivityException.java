/*
 * Unchecked exception whose error code and message are fixed strings, the message being returned
 * by getMessage.
 */
package app.browser;

public final class NoActivityException extends RuntimeException
{
  public final String errorCode = "NO_ACTIVITY";
  @Override public final String getMessage()
  {
    return this.message;
  }

  public final String message = "Launching a URL requires a foreground activity.";
}

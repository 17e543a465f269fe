/*
 * Single-method callback that is handed a SignInResult when it is invoked.
 */
package unnamed;

public interface Listener {
  public void onEvent(SignInResult result);
}

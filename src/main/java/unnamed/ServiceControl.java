/*
 * pause clears the account screen's input; resume shows that screen.
 */
package unnamed;

public class ServiceControl {
  public static void pause() {
    AccountScreen.getInstance().clearInput();
  }
  
  public static void resume() {
    AccountScreen.getInstance().show();
  }
}

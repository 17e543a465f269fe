package unnamed;

public class SocketWriter extends Thread {
  public SocketClient client = null;
  
  public SocketWriter(SocketClient client) {
    this.client = client;
  }
  
  /**
   * Writes repeatedly and checks the running flag under the client's lock after each pass, so a stop
   * takes effect after the current write.
   */
  public void run() {
    while (true) {
      this.client.writeOut();
      synchronized (this.client.lock) {
        // Once close clears running, writeOut returns at once and this check ends the thread.
        if (!this.client.running)
          break; 
        continue;
      } 
    } 
  }
}

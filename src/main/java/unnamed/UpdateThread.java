package unnamed;

public class UpdateThread extends Thread {
  public SocketClient task = null;
  
  public UpdateThread(SocketClient serverTask) {
    this.task = serverTask;
  }
  
  /**
   * Writes repeatedly and checks the running flag under the task's lock after each pass, so a stop
   * takes effect after the current write.
   */
  public void run() {
    while (true) {
      this.task.writeOut();
      synchronized (this.task.lock) {
        if (!this.task.running)
          break; 
        continue;
      } 
    } 
  }
}

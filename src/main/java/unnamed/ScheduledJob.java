package unnamed;

import java.util.Timer;
import java.util.TimerTask;

/**
 * TimerTask that runs its action, or hands itself to EventDispatcher when the action is null.
 */
public class ScheduledJob extends TimerTask {
  private int taskKey;
  private Runnable action;
  private Object payload;
  private boolean cancelled = false;
  private long delay;
  private long period;
  private long createdAt;
  private Timer timer;

  public static Object lock = new Object();

  public ScheduledJob(int taskKey, Runnable action, Object payload, long delay,
      long period) {
    this.taskKey = taskKey;
    this.action = action;
    this.payload = payload;
    this.setDelay(delay);
    this.period = period;
    this.createdAt = System.currentTimeMillis();
  }

  public void run() {
    if (!cancelled) {
      if (action == null) {
        EventDispatcher.runJobNow(this);
      } else {
        action.run();
      }
    }
    // One-shot jobs (period 0 or less) cancel themselves after running, which also removes them
    // from the dispatcher queue.
    if (!cancelled && period <= 0) {
      cancel();
    }
  }

  /**
   * Repeat calls return true without dequeuing again. The shared lock keeps cancelling and
   * scheduling from interleaving. The job's own timer is cancelled too, which ends its thread.
   */
  public boolean cancel() {
    synchronized (lock) {
      if (cancelled) {
        return true;
      }

      cancelled = true;
      EventDispatcher.dequeue(this);
      if (timer != null) {
        timer.cancel();
      }

      return super.cancel();
    }
  }

  public int getTaskKey() {
    return taskKey;
  }

  public void setTaskKey(int taskKey) {
    this.taskKey = taskKey;
  }

  public Object getPayload() {
    return payload;
  }

  public void setPayload(Object payload) {
    this.payload = payload;
  }

  public Object[] getPayloadArray() {
    return (Object[])payload;
  }

  public String getPayloadString(int index) {
    return (String)getPayloadArray()[index];
  }

  public void setDelay(long delay) {
    // Delays below 1 become 1 ms, so 0 or -5 both fire after 1 ms.
    this.delay = Math.max(delay, 1);
  }

  public static void scheduleJob(ScheduledJob job, boolean zero) {
    synchronized (lock) {
      // The job is dropped silently when the dispatcher is disabled and its key is not allowed.
      if (!EventDispatcher.isEnabled() &&
          !EventDispatcher.isJobAllowed(job.getTaskKey())) {
        return;
      }

      // Every scheduled job gets its own Timer thread, which ends when the job is cancelled or,
      // for a one-shot job, has run.
      Timer timer = job.timer = new Timer();
      if (job.period <= 0) {
        timer.schedule(job, job.delay);
      } else {
        timer.schedule(job, job.delay, job.period);
      }
      EventDispatcher.enqueue(job);
    }
  }

  public static void noOp() {
    return;
  }
}

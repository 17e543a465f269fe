package unnamed;

/**
 * Runs the sign-in through SignInClient on the job thread (job 30) and hands the result to the
 * listener. The user is SyncManager.lastRequestData, the password SyncManager.deviceId, and the
 * host is the current server of the number list.
 */
public class RequestThrottle {
	public static void fetchOnce(Listener listener) {
		EventDispatcher.scheduleJob(30, 10L, listener);
	}

	public static void fetchTask(Object payload) {
		String host = (String) SyncManager.phoneNumbers.elementAt(SyncManager.currentNumberIndex - SyncManager.numberBaseIndex);
		((Listener) payload).onEvent(SignInClient.signIn(SyncManager.lastRequestData, SyncManager.deviceId, host));
	}
}

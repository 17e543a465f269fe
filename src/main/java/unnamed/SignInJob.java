package unnamed;

/**
 * Runs the sign-in through SignInClient on the job thread (job 30) and hands the result to the
 * listener. The user is SyncManager.userName, the password SyncManager.userPassword, and the
 * host is the current entry of SyncManager.serverHosts.
 */
public class SignInJob {
	public static void fetchOnce(Listener listener) {
		EventDispatcher.scheduleJob(30, 10L, listener);
	}

	public static void fetchTask(Object payload) {
		// The host index is currentServerIndex less serverBaseIndex; an index outside serverHosts
		// makes elementAt throw.
		String host = (String) SyncManager.serverHosts.elementAt(SyncManager.currentServerIndex - SyncManager.serverBaseIndex);
		((Listener) payload).onEvent(SignInClient.signIn(SyncManager.userName, SyncManager.userPassword, host));
	}
}

/*
 * Startup thread that registers either the local or the remote hub module, depending on a feature
 * flag. It then adds the session module and sets the session's user flag from a second flag. It
 * also registers a LoadStateListener for that flag's progress events before telling the owner it
 * is ready.
 */
package app.startup;

import config.FeatureFlags;
import app.core.ExpressionParser;
import hub.HubSettings;
import hub.LocalHubModule;
import hub.RemoteHubModule;
import hub.Session;
import modules.ModuleRegistry;
import progress.ProgressEvents;
import util.AppLog;
import util.Stopwatch;

class StartupLoader extends Thread {
	private boolean done = false;
	final AppStartup owner;

	StartupLoader(AppStartup owner) {
		this.owner = owner;
	}

	public void run() {
		Stopwatch watch = new Stopwatch();
		watch.start();
		if (FeatureFlags.getInstance().isEnabled("432;'g[pf-025;h;'")) {
			ModuleRegistry.add(LocalHubModule.getInstance());
			HubSettings.setEnabled(true);
			// Only the local-hub branch switches ExpressionParser to remote use; the other branch
			// leaves that field unchanged.
			ExpressionParser.useRemote = true;
		} else {
			ModuleRegistry.add(new RemoteHubModule());
			HubSettings.setEnabled(false);
		}

		ModuleRegistry.add(Session.getInstance());

		Session.getInstance().setUserFlag(FeatureFlags.getInstance().isEnabled("98ua7h9uh432987 432"));
		ProgressEvents.getInstance().register("98ua7h9uh432987 432", new LoadStateListener(this));
		// notifyReady runs only after all modules and the listener have been registered.
		owner.notifyReady();
		done = true;
		AppLog.info("ParallelLoader2 Complete! Time: " + watch.elapsed());
	}

	public boolean isDone() {
		return done;
	}
}

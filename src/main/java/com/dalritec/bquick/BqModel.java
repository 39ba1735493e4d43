/*
 * Base class for app models that start and cancel requests through the application and pass each
 * request event on to registered activities. The private callback stub receives start, progress,
 * completion and cancel events. It calls the model's own overridable hook first, then the same
 * method on every activity in acts, in list order. Activities join and leave that list through
 * appendActivity and removeActivity.
 */
package com.dalritec.bquick;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class BqModel extends BroadcastReceiver {

	protected BqApplication app;
	/**
	 * The four-argument startRequest uses this as the callback, so only requests started that way
	 * reach the hooks and activities.
	 */
	private IBqRequestCallback.Stub actsRequestCallback = new IBqRequestCallback.Stub() {

		@Override
		public void onRequestStart(String action) throws RemoteException {
			BqModel.this.onRequestStart(action);

			if (acts != null && acts.size() > 0) {
				for (BqActivity act : acts) {
					act.onRequestStart(action);
				}
			}
		}

		@Override
		public void onRequestProgressUpdate(String action, long progress, long max)
				throws RemoteException {
			BqModel.this.onRequestProgressUpdate(action, progress, max);

			if (acts != null && acts.size() > 0) {
				for (BqActivity act : acts) {
					act.onRequestProgressUpdate(action, progress, max);
				}
			}
		}

		@Override
		public void onRequestCompleted(String action, int statusCode, 
				String result) throws RemoteException {
			BqModel.this.onRequestCompleted(action, statusCode, result);

			if (acts != null && acts.size() > 0) {
				for (BqActivity act : acts) {
					act.onRequestCompleted(action, statusCode, result);
				}
			}
		}

		@Override
		public void onRequestCanceled(String action) throws RemoteException {
			BqModel.this.onRequestCanceled(action);

			if (acts != null && acts.size() > 0) {
				for (BqActivity act : acts) {
					act.onRequestCanceled(action);
				}
			}
		}

		// Always returns true, whatever url, path or name is given.
		@Override
		public boolean loadBqImageBitmapAtHere(String url, String path,
				String name) throws RemoteException {
			return true;
		}
	};
	/**
	 * Created empty in the main constructor, so the null checks in the stub do not fire for models
	 * built through these constructors.
	 */
	protected List<BqActivity> acts;

	void appendActivity(BqActivity act) {
		acts.add(act);
	}

	void removeActivity(BqActivity act) {
		acts.remove(act);
	}

	public BqModel(BqApplication app) {
		this.app = app;
		this.acts = new ArrayList<BqActivity>();
	}

	/**
	 * No-argument form that reflective creation by class name can call; it binds to the
	 * application's shared instance.
	 */
	public BqModel() {
		this(BqApplication.getMe());
	}

	public BqApplication getApp() {
		return app;
	}

	public void onRequestStart(String action) {}
	public void onRequestProgressUpdate(String action, long progress, long max) {}
	public void onRequestCompleted(String action, int statusCode, String result) {}
	public void onRequestCanceled(String action) {}
	public void startRequest(String action, int method, String url, Map<String, String> params) {
		startRequest(action, method, url, params, actsRequestCallback);
	}
	/**
	 * Does nothing when app is null; otherwise hands the request to the application with a final
	 * true flag.
	 */
	public void startRequest(String action, int method, String url, Map<String, String> params, IBqRequestCallback callback) {
		if (this.app != null) {
			this.app.startRequest(action, method, url, params, callback, true);
		}
	}
	public void cancelRequest(String action) {
		if (this.app != null) {
			this.app.cancelRequest(action);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// 暂时无动作
	}

}

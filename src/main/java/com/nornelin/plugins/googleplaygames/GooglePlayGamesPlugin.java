/*
 * Bridges Google Play Games commands to a GoogleApiClient that combines the Plus, Games and Drive
 * APIs. Connection callbacks are turned into gpg-connected, gpg-suspended and gpg-failed events
 * through pushEvent. gpg-signin records whether sign-in failures may be resolved with UI, and
 * onConnectionFailed uses that flag to launch a resolution activity under activityCode. When that
 * activity returns RESULT_OK, onActivityResult_2 reconnects. Leaderboard, achievement and event
 * commands are ignored unless the client is connected when they are dispatched, and their Games
 * calls run in runOnUiThread, where an exception becomes a gpg-exception event.
 */
package com.nornelin.plugins.googleplaygames;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.nornelin.plugins.NginePlugin;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.plus.Plus;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayGamesPlugin extends NginePlugin implements GoogleApiClient.ConnectionCallbacks,
				GoogleApiClient.OnConnectionFailedListener {

	/**
	 * Request code shared by startResolutionForResult and onActivityResult_2, so the resolution
	 * result can be recognised.
	 */
	static int activityCode = 1236969;
	private GoogleApiClient mGoogleApiClient;
	/**
	 * Set by gpg-signin from its "ui" argument. It is cleared once a resolution is launched or
	 * returns OK, so each sign-in request triggers at most one resolution UI.
	 */
	private boolean resolveConflicts = false;

	public GooglePlayGamesPlugin(Context context) {
		super(context);
		// The client is built but not connected here; only gpg-signin and a successful resolution
		// result call connect().
		mGoogleApiClient = new GoogleApiClient.Builder(context)
						.addApi(Plus.API)
						.addScope(Plus.SCOPE_PLUS_LOGIN)
						.addApi(Games.API)
						.addScope(Games.SCOPE_GAMES)
						.addApi(Drive.API)
						.addScope(Drive.SCOPE_APPFOLDER)
						.addScope(Drive.SCOPE_FILE)
						.addConnectionCallbacks(this)
						.addOnConnectionFailedListener(this).build();
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		pushEvent("gpg-connected", new JSONObject());
	}

	@Override
	public void onConnectionSuspended(int cause) {
		pushEvent("gpg-suspended", new JSONObject());
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// This event is pushed on every failure, whether or not a resolution follows.
		pushEvent("gpg-failed", new JSONObject());

		if (resolveConflicts) {
			if (connectionResult.hasResolution()) {
				resolveConflicts = false;
				try {
					// The cast requires the context to be an Activity, and the outcome comes back
					// through onActivityResult_2.
					connectionResult.startResolutionForResult((Activity) context, activityCode);
				} catch (IntentSender.SendIntentException e) {
					Log.e("ngine-gpg", e.toString());
				}
			}
		}
	}

	@Override
	public eHandleActivityResultStatus onActivityResult_2(int requestCode, int resultCode, Intent data) {
		// Other request codes and non-OK results are ignored, and E_OK is returned in every case.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == activityCode) {

				resolveConflicts = false;

				// If the client is already connected, connect() is skipped; otherwise it retries
				// the sign-in that failed.
				if (mGoogleApiClient.isConnected()) {
					return eHandleActivityResultStatus.E_OK;
				}

				mGoogleApiClient.connect();
			}
		}
		return eHandleActivityResultStatus.E_OK;
	}

	@Override
	public String plugin_send(String name, JSONObject args) {
		try {
			if (name.equals("gpg-leaderboards-show")) {
				// The connection is checked on the calling thread. If it drops before the runnable
				// executes, the Games call may fail inside the runnable, where the catch reports
				// gpg-exception.
				if (mGoogleApiClient.isConnected()) {
					// Arguments are read before posting, so a missing key throws JSONException
					// here rather than inside the runnable.
					final String leaderboard = args.getString("leaderboard");
					runOnUiThread(new SafeRunnable() {

						@Override
						public void Run() {
							// The UI activity is started with request code 0, which
							// onActivityResult_2 does not act on.
							try {

								((Activity) context).startActivityForResult(
												Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, leaderboard), 0);

							} catch (Exception e) {
								pushEvent("gpg-exception", new JSONObject());
							}
						}
					});
				}
			} else if (name.equals("gpg-leaderboards-submit")) {
				if (mGoogleApiClient.isConnected()) {

					final int score = args.getInt("score");
					final String leaderboard = args.getString("leaderboard");
					runOnUiThread(new SafeRunnable() {

						@Override
						public void Run() {
							try {

								Games.Leaderboards.submitScore(mGoogleApiClient, leaderboard, score);

							} catch (Exception e) {
								pushEvent("gpg-exception", new JSONObject());
							}
						}
					});
				}
			} else if (name.equals("gpg-achievements-unlock")) {
				if (mGoogleApiClient.isConnected()) {

					final String achievement = args.getString("achievement");
					runOnUiThread(new SafeRunnable() {

						@Override
						public void Run() {
							try {
								Games.Achievements.unlock(mGoogleApiClient, achievement);
							} catch (Exception e) {
								pushEvent("gpg-exception", new JSONObject());
							}
						}
					});
				}
			} else if (name.equals("gpg-achievements-increment")) {
				if (mGoogleApiClient.isConnected()) {

					// A missing "increment" defaults to 1, so {"achievement":"a"} adds one step.
					final int increment = args.optInt("increment", 1);
					final String achievement = args.getString("achievement");
					runOnUiThread(new SafeRunnable() {

						@Override
						public void Run() {
							try {
								Games.Achievements.increment(mGoogleApiClient, achievement, increment);
							} catch (Exception e) {
								pushEvent("gpg-exception", new JSONObject());
							}
						}
					});
				}
			} else if (name.equals("gpg-achievements-show")) {
				if (mGoogleApiClient.isConnected()) {
					runOnUiThread(new SafeRunnable() {

						@Override
						public void Run() {
							try {
								((Activity) context).startActivityForResult(
												Games.Achievements.getAchievementsIntent(mGoogleApiClient), 0);

							} catch (Exception e) {
								pushEvent("gpg-exception", new JSONObject());
							}
						}
					});
				}
			} else if (name.equals("gpg-event-increment")) {
				if (mGoogleApiClient.isConnected()) {

					final int increment = args.optInt("increment", 1);
					final String event = args.getString("event");

					runOnUiThread(new SafeRunnable() {

						@Override
						public void Run() {
							try {

								Games.Events.increment(mGoogleApiClient, event, increment);

							} catch (Exception e) {
								pushEvent("gpg-exception", new JSONObject());
							}
						}
					});
				}
			} else if (name.equals("gpg-signout")) {
				runOnUiThread(new SafeRunnable() {

					@Override
					public void Run() {

						// Sign-out runs only while connected. Both account calls need the
						// connected client, so disconnect comes last.
						if (!mGoogleApiClient.isConnected()) {

							return;
						}

						Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
						Games.signOut(mGoogleApiClient);
						mGoogleApiClient.disconnect();

					}
				});
			} else if (name.equals("gpg-disconnect")) {
				runOnUiThread(new SafeRunnable() {

					@Override
					public void Run() {

						if (!mGoogleApiClient.isConnected()) {

							return;
						}

						mGoogleApiClient.disconnect();

					}
				});
			} else if (name.equals("gpg-signin")) {

				// "ui" defaults to true, so without it a failed sign-in may show the resolution
				// UI.
				final boolean resolve = args.optBoolean("ui", true);

				runOnUiThread(new SafeRunnable() {

					@Override
					public void Run() {

						// The flag is stored even when the client is already connected, so it also
						// governs the next connection failure.
						resolveConflicts = resolve;

						try {
							if (mGoogleApiClient.isConnected()) {
								return;
							}

							mGoogleApiClient.connect();
						} catch (Exception e) {
							pushEvent("gpg-exception", new JSONObject());
						}
					}
				});
			}
		} catch (JSONException e) {
			// Malformed arguments reach the caller as an unchecked exception instead of a
			// gpg-exception event.
			throw new RuntimeException(e);
		}

		return null;
	}

	@Override
	public String getPluginPrefix() {
		return "gpg";
	}
}

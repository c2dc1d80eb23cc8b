/*
 * Bridges the game's script layer to Firebase. It covers Realtime Database reads, writes, pushes,
 * live listeners and disconnect hooks, plus Analytics events and user properties, Remote Config,
 * and a locally stored guest id. onCreate must run first, because it creates the shared db, gson,
 * listener map, analytics and remoteConfig that the other methods use. Database work is posted to
 * the UI thread, and each result is posted back through AppActivity.runOnGLThread to
 * Utils.jsCallback or Utils.jsCallbackJson under the caller's callbackId, which is how a reply is
 * matched to its request. Typed writes arrive as a string plus a type name and are converted
 * before writing.
 */
package com.evvelio.realvegas;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class Firebase {
	
	/**
	 * The Log constructor always disables output, so every log call in this class has no effect.
	 */
	private static Log log = new Log("Firebase");
	
	private static FirebaseDatabase db;

	private static Gson gson;

	/**
	 * Live listeners from startValueListener, keyed by database path, so that stopValueListener
	 * can find and detach them. The map is only read and written inside runnables posted to the UI
	 * thread.
	 */
	private static Map<String, ValueEventListener> startedValueListeners;

	/**
	 * Normally set in onCreate. trackEvent and trackMachineEntered also create it lazily, but the
	 * other tracking and user-property methods use it directly and so need onCreate to have run.
	 */
	private static FirebaseAnalytics analytics = null;

	private static FirebaseRemoteConfig remoteConfig = null;
	
	/**
	 * Written by FirebaseMessagingService2.onNewToken and null until a token arrives;
	 * getDeviceToken reports null as an empty string.
	 */
	static String deviceToken = null;


	/**
	 * Initializes Firebase services.
	 */
	static void onCreate() {
		log.method();

		// The default app is initialized before any getInstance call below, because those calls
		// depend on it.
		FirebaseApp.initializeApp(AppActivity.instance.getApplicationContext());

		analytics = FirebaseAnalytics.getInstance(AppActivity.instance);

		db = FirebaseDatabase.getInstance();

		startedValueListeners = new HashMap<String, ValueEventListener>();

		gson = new Gson();

		remoteConfig = FirebaseRemoteConfig.getInstance();

		// Defaults from the bundled XML resource make remote values available before the first
		// fetch succeeds. They are also what loadRemoteConfig reports when a fetch fails and
		// nothing was activated before.
		remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

		// The installation id is only logged and is not stored into deviceToken.
		FirebaseInstallations.getInstance().getId().addOnSuccessListener(new OnSuccessListener<String>()
		{
			@Override
			public void onSuccess(String s) {
				log.d("deviceToken: " + s);
			}
		});
	}

	
	/**
	 * Creates a JSON string for a DataSnapshot object.
	 *
	 * @param	snapshot	the DataSnapshot object
	 *
	 * @return	JSON string representing the DataSnapshot object
	 */
	private static String dataSnapshotToJsonString(DataSnapshot snapshot) {
		log.method();

		Object value;
		// A missing node is reported as an empty string rather than null, so callers always
		// receive a serialized value.
		if (snapshot.exists()) {
			value = snapshot.getValue();
		} else {
			value = "";  // empty string if not exists
		}

		log.d("value: " + value);

		// getValue returns a tree of Map, List, Long, Double, Boolean and String, so nested nodes
		// become nested JSON objects and arrays.
		String jsonString = gson.toJson(value);

		log.d("jsonString: " + jsonString);

		return jsonString;
	}

	
	/**
	 * Loads value from db.
	 *
	 * @param	key			db reference key
	 *
	 * @param	callbackId	callback id
	 */
	static void loadValue(final String key, final int callbackId) {
		log.method();

		log.d("key: " + key);
		log.d("callbackId: " + callbackId);

		// The reference is created and the listener attached on the UI thread; the reply is later
		// moved to the GL thread for the callback.
		AppActivity.instance.runOnUiThread(new Runnable() {
			public void run() {
				DatabaseReference ref = db.getReference(key);

				// A single-value listener fires once with the current value and then detaches
				// itself, unlike the one in startValueListener.
				ref.addListenerForSingleValueEvent(new ValueEventListener() {
					@Override
					public void onDataChange(DataSnapshot dataSnapshot) {
						log.method();

						log.d("dataSnapshot: " + dataSnapshot);

						String jsonString = dataSnapshotToJsonString(dataSnapshot);

						AppActivity.instance.runOnGLThread(new Runnable() {
							public void run() {
								Utils.jsCallbackJson(callbackId, jsonString);								
							}
						});
					}

					@Override
					public void onCancelled(DatabaseError databaseError) {
						log.e("ref onCancelled: " + databaseError);

						// On cancellation the same callbackId is still answered, but with no
						// payload, so the caller is not left waiting.
						AppActivity.instance.runOnGLThread(new Runnable() {
							public void run() {
								Utils.jsCallback(callbackId);
							}
						});
					}
				});
			}
		});
	}


	/**
	 * Sets value to db.
	 *
	 * @param	key		db reference key
	 *
	 * @param	value	value
	 *
	 * @param	type	type of value (for correct cast)
	 *
	 */
	static void setValue(String key, String value, String type) {
		setValue(key, value, type, 0);
	}


	/**
	 * Sets value to db.
	 *
	 * @param	key			db reference key
	 *
	 * @param	value		value
	 *
	 * @param	type		type of value (for correct cast)
	 *
	 * @param	callbackId	callback id
	 */
	static void setValue(String key, String value, String type, int callbackId) {
		log.method();

		log.d("key: " + key);
		log.d("value: " + value);
		log.d("type: " + type);
		log.d("callbackId: " + callbackId);

		Object valueToSet;

		// The type string selects the conversion. A value that fails to parse as int or double
		// throws NumberFormatException here, on the calling thread, before anything is posted.
		// Boolean.valueOf gives true only for "true" in any letter case, so "1" becomes false.
		if (type.equals("int")) {
			valueToSet = Integer.valueOf(value);
		} else if (type.equals("double")) {
			valueToSet = Double.valueOf(value);
		} else if (type.equals("boolean")) {
			valueToSet = Boolean.valueOf(value);
		} else if (type.equals("string")) {
			valueToSet = value;
		} else if (type.equals("array")) {
			// Array and object values arrive as JSON text and Gson parses them into lists and
			// maps; JSON numbers inside them become Double.
			valueToSet = gson.fromJson(value, new TypeToken<ArrayList<Object>>(){}.getType());
		} else if (type.equals("object")) {
			valueToSet = gson.fromJson(value, new TypeToken<HashMap<String, Object>>(){}.getType());
		} else if (type.equals("undefined")) {
			// Writing null makes the database delete the node at key.
			valueToSet = null;
		} else {
			// An unknown type returns without writing and without calling back, even when a
			// callbackId was given.
			log.e("type not handled");
			return;
		}

		AppActivity.instance.runOnUiThread(new Runnable() {
			public void run() {
				DatabaseReference ref = db.getReference(key);

				// The completion listener runs on success and failure alike. Errors are only
				// logged, so the callback signals completion, not success.
				ref.setValue(valueToSet, new DatabaseReference.CompletionListener() {
					@Override
					public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
						log.method();

						if (databaseError != null) {
							log.e("setValue error: " + databaseError.getMessage());
						}

						// Zero, as passed by the three-argument overload, means no callback is
						// wanted.
						if (callbackId > 0) {
							AppActivity.instance.runOnGLThread(new Runnable() {
								public void run() {
									Utils.jsCallback(callbackId);								
								}
							});
						}
					}
				});
			}
		});		
	}


	/**
	 * Updates multiple values of db.
	 *
	 * @param	key				key
	 *
	 * @param	updateDataJson	JSON string with update data object
	 */
	static void updateChildren(final String key, String updateDataJson) {
		log.method();

		log.d("updateDataJson: " + updateDataJson);

		// Parsed on the calling thread into a map whose keys may be child names or slash-separated
		// paths below key. All listed children are written in one update and other children are
		// left unchanged. No completion is reported to the caller.
		final Map<String, Object> updateData = gson.fromJson(updateDataJson, new TypeToken<HashMap<String, Object>>(){}.getType());

		AppActivity.instance.runOnUiThread(new Runnable() {
			public void run() {
				DatabaseReference ref = db.getReference(key);

				ref.updateChildren(updateData);
			}
		});
	}


	/**
	 * Pushes value to db.
	 *
	 * @param	key		db reference key
	 *
	 * @param	value	value
	 *
	 * @param	type	type of value (for correct cast)
	 *
	 */
	static void pushValue(String key, String value, String type) {
		pushValue(key, value, type, 0);
	}

	
	/**
	 * Pushes value to db.
	 *
	 * @param	key			db reference key
	 *
	 * @param	value		value
	 *
	 * @param	type		type of value (for correct cast)
	 *
	 * @param	callbackId	callback id
	 */
	static void pushValue(String key, String value, String type, int callbackId) {
		log.method();

		log.d("key: " + key);
		log.d("value: " + value);
		log.d("type: " + type);
		log.d("callbackId: " + callbackId);
		
		Object valueToSet;

		// Same conversion rules as setValue, including the silent return for an unknown type.
		if (type.equals("int")) {
			valueToSet = Integer.valueOf(value);
		} else if (type.equals("double")) {
			valueToSet = Double.valueOf(value);
		} else if (type.equals("boolean")) {
			valueToSet = Boolean.valueOf(value);
		} else if (type.equals("string")) {
			valueToSet = value;
		} else if (type.equals("array")) {
			valueToSet = gson.fromJson(value, new TypeToken<ArrayList<Object>>(){}.getType());
		} else if (type.equals("object")) {
			valueToSet = gson.fromJson(value, new TypeToken<HashMap<String, Object>>(){}.getType());
		} else if (type.equals("undefined")) {
			valueToSet = null;
		} else {
			log.e("type not handled");
			return;
		}

		AppActivity.instance.runOnUiThread(new Runnable() {
			public void run() {
				DatabaseReference ref = db.getReference(key);

				// push creates a new child under key with a generated, time-ordered unique name
				// and writes the value there, so repeated pushes append rather than overwrite.
				ref.push().setValue(valueToSet, new DatabaseReference.CompletionListener() {
					@Override
					public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
						log.method();

						if (databaseError != null) {
							log.e("pushValue error: " + databaseError.getMessage());
						}

						if (callbackId > 0) {
							AppActivity.instance.runOnGLThread(new Runnable() {
								public void run() {
									Utils.jsCallback(callbackId);								
								}
							});
						}
					}
				});
			}
		});
	}


	/**
	 * Sets current server timestamp value to db.
	 *
	 * @param	key		db reference key
	 */
	static void setServerTimestampValue(String key) {
		setServerTimestampValue(key, 0);
	}


	/**
	 * Sets current server timestamp value to db.
	 *
	 * @param	key			db reference key
	 *
	 * @param	callbackId	callback id
	 */
	static void setServerTimestampValue(String key, int callbackId) {
		log.method();

		log.d("key: " + key);
		log.d("callbackId: " + callbackId);

		AppActivity.instance.runOnUiThread(new Runnable() {
			public void run() {
				DatabaseReference ref = db.getReference(key);

				// The server replaces the TIMESTAMP placeholder with its own time in milliseconds,
				// so the stored value does not depend on the device clock.
				ref.setValue(ServerValue.TIMESTAMP, new DatabaseReference.CompletionListener() {
					@Override
					public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {						
						log.method();

						if (databaseError != null) {
							log.e("setServerTimestampValue error: " + databaseError.getMessage());
						}

						if (callbackId > 0) {
							AppActivity.instance.runOnGLThread(new Runnable() {
								public void run() {
									Utils.jsCallback(callbackId);								
								}
							});
						}
					}
				});
			}
		});
	}


	/**
	 * Starts value listener.
	 *
	 * @param	key			db reference key
	 *
	 * @param	callbackId	callback id
	 */
	static void startValueListener(final String key, final int callbackId) {
		log.method();

		log.d("key: " + key);

		AppActivity.instance.runOnUiThread(new Runnable() {
			public void run() {
				DatabaseReference ref = db.getReference(key);

				// addValueEventListener fires once with the current value and again on every
				// change until it is removed. Each time it sends a fresh JSON snapshot to the same
				// callbackId.
				ValueEventListener listener = ref.addValueEventListener(new ValueEventListener() {
					@Override
					public void onDataChange(DataSnapshot dataSnapshot) {
						log.method();

						final String jsonString = dataSnapshotToJsonString(dataSnapshot);

						AppActivity.instance.runOnGLThread(new Runnable() {
							public void run() {
								Utils.jsCallbackJson(callbackId, jsonString);								
							}
						});
					}

					@Override
					public void onCancelled(DatabaseError databaseError) {
						// Cancellation is only logged; no callback is sent and the listener stays
						// in startedValueListeners.
						log.e("onCancelled: " + databaseError.getMessage());
					}
				});

				// Starting twice on the same key overwrites the map entry, so only the latest
				// listener can later be detached by stopValueListener.
				startedValueListeners.put(key, listener);
			}
		});
	}


	/**
	 * Stops value listener.
	 *
	 * @param	key		db reference key
	 */
	static void stopValueListener(final String key) {
		log.method();

		log.d("key: " + key);

		AppActivity.instance.runOnUiThread(new Runnable() {
			public void run() {
				DatabaseReference ref = db.getReference(key);

				// A key that was never started, or was already stopped, finds no listener and
				// nothing happens.
				ValueEventListener listener = startedValueListeners.get(key);
				if (listener != null) {
					ref.removeEventListener(listener);
					startedValueListeners.remove(key);
				}
			}
		});		
	}


	/**
	 * Starts on-disconnect-listener.
	 *
	 * @param	key		db reference key
	 */
	static void startOnDisconnectListener(final String key) {
		AppActivity.instance.runOnUiThread(new Runnable() {
			public void run() {
				DatabaseReference ref = db.getReference(key);

				// Registers a write held by the server: when this client's connection drops, the
				// server stores its own timestamp at key. The write stays pending until it runs or
				// is cancelled.
				ref.onDisconnect().setValue(ServerValue.TIMESTAMP);		
			}
		});
	}


	/**
	 * Stops on-disconnect-listener.
	 *
	 * @param	key		db reference key
	 */
	static void stopOnDisconnectListener(final String key) {
		AppActivity.instance.runOnUiThread(new Runnable() {
			public void run() {
				DatabaseReference ref = db.getReference(key);

				// Cancels every pending on-disconnect write registered at this location.
				ref.onDisconnect().cancel();		
			}
		});
	}


	/**
	 * Gets the guest user id.
	 *
	 * @return	the guest user id
	 */
	static String getGuestUserId() {
		log.method();

		// The id lives in the default shared preferences. The activity's private preferences are
		// read only to migrate an id stored there.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AppActivity.instance);

		// check new prefs
		String guestUserId = preferences.getString("guestUserId", null);
		log.d("guestUserId: " + guestUserId);
		// A stored id is returned unchanged, so the value stays the same across launches.
		if (guestUserId != null) {
			return guestUserId;
		}

		// check old prefs
		SharedPreferences oldPreferences = AppActivity.instance.getPreferences(Context.MODE_PRIVATE);
		String oldGuestUserId = oldPreferences.getString("guestUserId", null);
		log.d("guestUserId(old): " + oldGuestUserId);
		// Copying the old id keeps the same guest identity. The old entry is left where it is.
		if (oldGuestUserId != null) {
			// store in new prefs
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("guestUserId", oldGuestUserId);
			editor.commit();

			return oldGuestUserId;
		}

		// create new one
		Random rand = new Random();
		// nextInt(900) yields 0 to 899, so randomDigits is always three digits from 100 to 999.
		// For example, a timestamp string of 12345 and a draw of 42 give 12345142.
		int randomDigits = rand.nextInt(900) + 100;
		guestUserId = Utils.getTimestamp() + String.valueOf(randomDigits);

		// set value
		log.d("guestUserId: " + guestUserId);

		// store in new prefs
		SharedPreferences.Editor editor = preferences.edit();
		// commit writes synchronously, so the id is persisted before it is returned.
		editor.putString("guestUserId", guestUserId);
		editor.commit();

		return guestUserId;
	}

	static String getDeviceToken() {
		return deviceToken != null ? deviceToken : "";
	}

	/**
	 * Tracks event.
	 *
	 * @param	name		event name
	 */
	static void trackEvent(String name) {
		log.method();

		log.d("name: " + name);

		// Lazy fallback for calls made before onCreate; if there is no activity, the event is
		// dropped.
		if (analytics == null) {
			if (AppActivity.instance == null) {
				return;
			}

			analytics = FirebaseAnalytics.getInstance(AppActivity.instance);
		}

		// A null bundle logs the event with no parameters.
		analytics.logEvent(name, null);
	}


	static void trackMachineEntered(String name, String jsonString) {
		log.method();

		if (analytics == null) {
			if (AppActivity.instance == null) {
				return;
			}

			analytics = FirebaseAnalytics.getInstance(AppActivity.instance);
		}

		Bundle bundle = new Bundle();
		// getString throws when a key is missing, which stops the copy. Parameters already copied
		// stay in the bundle and the event is still logged. For example, JSON with journeyMode but
		// no journey2Mode gives a bundle holding journeyMode only.
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			bundle.putString("journeyMode", jsonObject.getString("journeyMode"));
			bundle.putString("journey2Mode", jsonObject.getString("journey2Mode"));
			bundle.putString("journey3Mode", jsonObject.getString("journey3Mode"));
		} catch (JSONException exception) {
			log.e("trackMachineEntered exception: " + exception.getMessage());
		}

		analytics.logEvent(name, bundle);
	}


	/**
	 * Tracks level up event.
	 *
	 * @param	level		level
	 */
	static void trackLevelUp(int level) {
		log.method();

		log.d("level: " + level);

		// Uses the library's predefined level-up event and level parameter names instead of custom
		// strings.
		String key = FirebaseAnalytics.Event.LEVEL_UP;

		Bundle bundle = new Bundle();
		bundle.putInt(FirebaseAnalytics.Param.LEVEL, level);

		analytics.logEvent(key, bundle);
	}


	/**
	 * Tracks interstitial appeared event.
	 *
	 * @param	provider	provider
	 *
	 * @param	placement	placement
	 */
	static void trackInterstitialAppeared(String provider, String placement) {
		log.method();

		log.d("provider: " + provider);
		log.d("placement: " + placement);

		String key = "interstitial_appeared";

		Bundle bundle = new Bundle();
		bundle.putString("provider", provider);
		bundle.putString("placement", placement);

		analytics.logEvent(key, bundle);
	}


	/**
	 * Tracks interstitial clicked event.
	 *
	 * @param	provider	provider
	 *
	 * @param	placement	placement
	 */
	static void trackInterstitialClicked(String provider, String placement) {
		log.method();

		log.d("provider: " + provider);
		log.d("placement: " + placement);

		String key = "interstitial_clicked";

		Bundle bundle = new Bundle();
		bundle.putString("provider", provider);
		bundle.putString("placement", placement);

		analytics.logEvent(key, bundle);
	}

	
	/**
	 * Tracks purchase event.
	 *
	 * @param	productId	product id
	 *
	 * @param	price		price
	 *
	 * @param	jsonString	JSON string with additional data
	 */
	static void trackPurchase(String productId, int price, String jsonString) {
		log.method();

		log.d("productId: " + productId);
		log.d("price: " + price);
		log.d("jsonString: " + jsonString);
		
		String key = "in_app_purchase2";
		
		Bundle bundle = new Bundle();
		bundle.putString("productId", productId);
		// The price goes under the standard value parameter as an int; its unit is whatever the
		// caller passes.
		bundle.putInt(FirebaseAnalytics.Param.VALUE, price);

		// JSON data
		try {
			// Copying stops at the first missing key and keeps the keys before it. A malformed
			// jsonString leaves only productId and the value parameter.
			JSONObject jsonObject = new JSONObject(jsonString);
			bundle.putString("sceneName", jsonObject.getString("sceneName"));
			bundle.putString("popupName", jsonObject.getString("popupName"));
			bundle.putString("journeyMode", jsonObject.getString("journeyMode"));
			bundle.putString("journey2Mode", jsonObject.getString("journey2Mode"));
			bundle.putString("journey3Mode", jsonObject.getString("journey3Mode"));
		} catch (JSONException exception) {
			log.e("trackPurchase exception: " + exception.getMessage());
		}
		
		log.d("bundle:");
		// Dumps every bundle entry. With logging off, the loop runs but prints nothing.
		for (String item : bundle.keySet()) {
			log.d(item + " = " + bundle.get(item));
		}

		analytics.logEvent(key, bundle);
	}

	static void loadRemoteConfig(int callbackId) {
		log.method();

		// The listener is registered against AppActivity.instance, which ties it to that
		// activity's lifecycle.
		remoteConfig.fetchAndActivate().addOnCompleteListener(AppActivity.instance, new OnCompleteListener<Boolean>() {
			@Override
			public void onComplete(Task<Boolean> task) {
				// Success or failure only affects logging; the callback is sent either way.
				if (task.isSuccessful()) {
					try {
						// getResult returns a Boolean, and unboxing a null result throws the
						// NullPointerException caught here.
						boolean updated = task.getResult();
						log.d("config params updated: " + updated);
					} catch (NullPointerException exception) {
						log.e("null pointer exception");
					}
				} else {
					log.e("fetch failed");
				}

				// Built from all activated values, falling back to the XML defaults, so a failed
				// fetch still reports the last activated or default config. Every value is sent as
				// a string, so numeric and boolean parameters arrive as their text.
				final JSONObject json = new JSONObject();
				for (Map.Entry<String, FirebaseRemoteConfigValue> entry : remoteConfig.getAll().entrySet()) {
					String key = entry.getKey();
					String value = entry.getValue().asString();
					try {
						json.put(key, value);
					} catch (JSONException e) {
						log.e("json exception: "+e.getMessage());
					}
				}

				AppActivity.instance.runOnGLThread(new Runnable() {
					public void run() {
						Utils.jsCallbackJson(callbackId, json.toString());
					}
				});
			}
		});
	}

	/**
	 * Sets user property data.
	 *
	 * @param	name		property name
	 *
	 * @param	value		property value
	 */
	static void setUserProperty(String name, String value) {
		log.method();

		log.d("name: " + name);
		log.d("value: " + value);

		analytics.setUserProperty(name, value);
	}


	/**
	 * Sets user id.
	 *
	 * @param	userId		user id
	 */
	static void setUserId(String userId) {
		log.method();

		log.d("userId: " + userId);

		// The id is attached to analytics events logged after this call.
		analytics.setUserId(userId);
	}
	
} // end class

/*
 * Wraps the Facebook SDK behind static methods that the script layer calls with numeric callback
 * ids. onCreate must run first: it initializes the SDK and creates the callback manager, token
 * tracker, event logger and game request dialog that the other methods use. Login and
 * request-dialog results come back through the callback manager, so the activity must forward its
 * results via onActivityResult. Pending login and dialog callback ids are kept in static fields
 * and cleared once answered. Graph requests load the profile, friends and app requests or delete
 * requests, and every script reply is posted to the GL thread.
 */
package com.evvelio.realvegas;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.applinks.AppLinkData;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;
import com.google.gson.Gson;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.List;

import org.json.JSONObject;

public class Facebook {
    private static Log log = new Log("Facebook");
    /**
     * Last known token; onCreate, the login callback and the tracker update it.
     */
    private static AccessToken accessToken;
    private static CallbackManager callbackManager;
    private static AccessTokenTracker accessTokenTracker;
    private static AppEventsLogger logger;
    private static GameRequestDialog requestDialog;
    /**
     * True from a cached token at startup or a successful login; cleared by logout or when the
     * tracker sees the token removed.
     */
    private static boolean loggedIn = false;
    /**
     * Gates the friends permission at login and the friends and app-request queries.
     */
    private static boolean userFriendsEnabled = false;
    /**
     * Callback id of the login in progress; zero means nobody is waiting.
     */
    private static int loginCallbackId = 0;
    /**
     * Shared by sendGifts and showInviteDialog, so the later call overwrites an id that has not
     * been answered.
     */
    private static int requestDialogCallbackId = 0;

    static void onCreate() {
        log.method();

        FacebookSdk.sdkInitialize(AppActivity.instance.getApplicationContext());
        AppEventsLogger.activateApp(AppActivity.instance.getApplication());

        // A token cached from an earlier session counts as logged in without a new login.
        accessToken = AccessToken.getCurrentAccessToken();

        if (accessToken != null) {
            loggedIn = true;
        }

        callbackManager = CallbackManager.Factory.create();

        // Answers the stored login id with true on success and false on cancel or error, then
        // clears it so each login is answered once.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        log.method();
                        log.d("loginResult: " + loginResult);

                        loggedIn = true;
                        // Stores the token from the result at once rather than waiting for the
                        // tracker.
                        accessToken = loginResult.getAccessToken();

                        AppActivity.instance.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                if (loginCallbackId > 0) {
                                    Utils.jsCallback(loginCallbackId, true);
                                    loginCallbackId = 0;
                                }
                            }
                        });
                    }

                    @Override
                    public void onCancel() {
                        log.method();

                        AppActivity.instance.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                if (loginCallbackId > 0) {
                                    Utils.jsCallback(loginCallbackId, false);
                                    loginCallbackId = 0;
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        log.method();
                        log.e("exception: " + exception);

                        AppActivity.instance.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                if (loginCallbackId > 0) {
                                    Utils.jsCallback(loginCallbackId, false);
                                    loginCallbackId = 0;
                                }
                            }
                        });
                    }
                });

        // The tracker starts on construction and runs until onDestroy; it only clears loggedIn,
        // and setting it stays with the login callback.
        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(
                    AccessToken oldAccessToken,
                    AccessToken newAccessToken) {
                log.method();
                accessToken = newAccessToken;
                // A null token means logout or expiry.
                if (accessToken == null) {
                    loggedIn = false;
                }
            }
        };

        logger = AppEventsLogger.newLogger(AppActivity.instance);

        requestDialog = new GameRequestDialog(AppActivity.instance);
        // Success sends the recipient list as JSON; cancel and error send the id with no data, so
        // the caller can tell a completed request from an aborted one.
        requestDialog.registerCallback(callbackManager, new FacebookCallback<GameRequestDialog.Result>() {
            @Override
            public void onSuccess(GameRequestDialog.Result result) {
                log.method();

                Gson gson = new Gson();
                // Serialized here because only the final string is passed to the GL thread.
                final String recipientsJson = gson.toJson(result.getRequestRecipients());

                // The id is checked here and cleared inside the posted runnable, so the runnable
                // reads the field as it is when it runs.
                if (requestDialogCallbackId > 0) {
                    AppActivity.instance.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            Utils.jsCallbackJson(requestDialogCallbackId, recipientsJson);
                            requestDialogCallbackId = 0;
                        }
                    });
                }
            }

            @Override
            public void onCancel() {
                log.method();

                if (requestDialogCallbackId > 0) {
                    AppActivity.instance.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            Utils.jsCallback(requestDialogCallbackId);
                            requestDialogCallbackId = 0;
                        }
                    });
                }
            }

            @Override
            public void onError(FacebookException error) {
                log.method();
                log.d("error: " + error);

                if (requestDialogCallbackId > 0) {
                    AppActivity.instance.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            Utils.jsCallback(requestDialogCallbackId);
                            requestDialogCallbackId = 0;
                        }
                    });
                }
            }
        });
    }

    static void onActivityResult(int requestCode, int resultCode, Intent data) {
        log.method();
        // Must get every activity result so the login and dialog callbacks above fire; calling it
        // before onCreate fails because the manager is still null.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    static void onDestroy() {
        log.method();
        // Stops the token tracker started in onCreate.
        accessTokenTracker.stopTracking();
    }

    static void loadUserInfo(final int callbackId) {
        log.method();

        // Uses the SDK's current token rather than the cached field.
        GraphRequest request = GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(
                            JSONObject object,
                            GraphResponse response) {
                        log.method();
                        if (response != null) {
                            log.d("response: " + response.toString());
                        }

                        // Starts empty, so if the callback has no object or no "id" field the
                        // exception is caught and the caller gets "{}".
                        final JSONObject json = new JSONObject();

                        try {
                            // "id" is required, while name, first_name and email default to empty
                            // strings when the response omits them.
                            String id = object.getString("id");
                            String name = "";
                            String first_name = "";
                            String email = "";

                            if (object.has("name")) {
                                name = object.getString("name");
                            }

                            if (object.has("first_name")) {
                                first_name = object.getString("first_name");
                            }

                            if (object.has("email")) {
                                email = object.getString("email");
                            }

                            json.put("id", id);
                            json.put("name", name);
                            json.put("first_name", first_name);
                            json.put("email", email);
                            log.d("json: " + json);
                        } catch (Exception e) {
                            log.e("GraphRequest parsing error");
                        }

                        AppActivity.instance.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                Utils.jsCallbackJson(callbackId, json.toString());
                            }
                        });
                    }
                });
        Bundle parameters = new Bundle();
        // Requests only these four fields.
        parameters.putString("fields", "id, name, first_name, email");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Without the friends permission it answers with no data and makes no request; otherwise it
     * forwards the raw response JSON, or "null" when the response has none.
     */
    static void loadPlayingFriends(final int callbackId) {
        log.method();

        if (userFriendsEnabled) {
            GraphRequest request = new GraphRequest(
                    AccessToken.getCurrentAccessToken(),
                    "/me/friends",
                    null,
                    HttpMethod.GET,
                    new GraphRequest.Callback() {
                        public void onCompleted(GraphResponse response) {
                            log.method();
                            log.d("response: " + response);
                            final String responseJson = String.valueOf(response.getJSONObject());

                            AppActivity.instance.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    Utils.jsCallbackJson(callbackId, responseJson);
                                }
                            });
                        }
                    });
            request.executeAsync();
        } else {
            AppActivity.instance.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Utils.jsCallback(callbackId);
                }
            });
        }
    }

    /**
     * Same pattern as loadPlayingFriends for the app requests sent to the user.
     */
    static void loadGifts(final int callbackId) {
        log.method();

        if (userFriendsEnabled) {
            GraphRequest request = new GraphRequest(
                    AccessToken.getCurrentAccessToken(),
                    "/me/apprequests",
                    null,
                    HttpMethod.GET,
                    new GraphRequest.Callback() {
                        public void onCompleted(GraphResponse response) {
                            log.method();
                            log.d("response: " + response);
                            final String responseJson = String.valueOf(response.getJSONObject());

                            AppActivity.instance.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    Utils.jsCallbackJson(callbackId, responseJson);
                                }
                            });
                        }
                    });
            request.executeAsync();
        } else {
            AppActivity.instance.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Utils.jsCallback(callbackId);
                }
            });
        }
    }

    /**
     * The ids are comma-separated, e.g. "111,222" becomes two recipients of one gift request; the
     * result arrives through the dialog callback registered in onCreate.
     */
    static void sendGifts(final String userIds, final int requestDialogCallbackId) {
        log.method();
        log.d("userIds: " + userIds);

        ArrayList<String> recipients = new ArrayList<String>(Arrays.asList(userIds.split(",")));

        final GameRequestContent content = new GameRequestContent.Builder()
                .setMessage("Claim your gift credits!")
                .setRecipients(recipients)
                .build();

        // Set before show so the dialog callback can answer it.
        Facebook.requestDialogCallbackId = requestDialogCallbackId;
        requestDialog.show(content);
    }

    /**
     * Sends one DELETE per comma-separated request id; each reply is only logged and nothing is
     * reported back.
     */
    static void deleteGifts(final String requestIds) {
        log.method();
        log.d("requestIds: " + requestIds);

        ArrayList<String> requestIdsArray = new ArrayList<String>(Arrays.asList(requestIds.split(",")));

        for (String requestId : requestIdsArray) {
            GraphRequest request = new GraphRequest(
                    AccessToken.getCurrentAccessToken(),
                    "/" + requestId,
                    null,
                    HttpMethod.DELETE,
                    new GraphRequest.Callback() {
                        public void onCompleted(GraphResponse response) {
                            log.method();
                            log.d("response: " + response);
                        }
                    });
            request.executeAsync();
        }
    }

    static void trackEvent(String eventId) {
        log.method();
        logger.logEvent(eventId);
    }

    static void trackPurchase(int amount) {
        log.method();
        log.d("price: " + amount);
        // The amount is a whole number recorded in USD, e.g. 5 logs a purchase of 5 USD.
        logger.logPurchase(BigDecimal.valueOf(amount), Currency.getInstance("USD"));
    }

    /**
     * Stores the id before starting the login so the callback registered in onCreate can answer
     * it.
     */
    static void login(final int loginCallbackId) {
        log.method();

        Facebook.loginCallbackId = loginCallbackId;

        List<String> permissionArray = Arrays.asList("public_profile", "email");

        // Adds the friends permission only when friend features are on.
        if (userFriendsEnabled) {
            permissionArray = Arrays.asList("public_profile", "email", "user_friends");
        }
        LoginManager.getInstance().logInWithReadPermissions(AppActivity.instance, permissionArray);
    }

    static void logout() {
        log.method();
        LoginManager.getInstance().logOut();
        // Cleared here directly, and the token tracker also clears it once the SDK removes the
        // token.
        loggedIn = false;
    }

    static boolean getLoggedIn() {
        return loggedIn;
    }

    /**
     * Shares the request dialog and its callback id with sendGifts.
     */
    static void showInviteDialog(final int requestDialogCallbackId) {
        log.method();

        GameRequestContent content = new GameRequestContent.Builder()
                .setTitle("Invite your Friends to play Real Casino Vegas Slots!")
                .setMessage("I love this game and I think you will too!")
                .setFilters(GameRequestContent.Filters.APP_NON_USERS)
                .build();

        Facebook.requestDialogCallbackId = requestDialogCallbackId;
        requestDialog.show(content);
    }

    /**
     * Asks the SDK once for a deferred app link; if one with a target URI exists, the URI is
     * passed to the activity's deep link handling, and a missing link or URI does nothing.
     */
    static void fetchDeferredDeepLink() {
        log.method();

        AppLinkData.fetchDeferredAppLinkData(
                AppActivity.instance,
                new AppLinkData.CompletionHandler() {
                    @Override
                    public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                        log.d("onDeferredAppLinkDataFetched");
                        log.d("appLinkData: " + appLinkData);

                        if (appLinkData != null) {
                            Uri deepLinkUri = appLinkData.getTargetUri();
                            log.d("app link target url: " + deepLinkUri);
                            if (deepLinkUri != null) {
                                AppActivity.instance.handleDeepLinkUri(deepLinkUri);
                            }
                        }
                    }
                }
        );

    }

}

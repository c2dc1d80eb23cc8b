/*
 * Stand-in for the Facebook game-request dialog (Graph server, not rebuilt): show starts an
 * activity for result; the host's OK sends the request to the recipients that the player picked
 * (the result's string-array extra "to"), else to the content's; anything else is a cancel.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GameRequestDialog {
    static final int REQUEST_CODE = 0xface + 5;
    private final Activity activity;
    private GameRequestContent content = null;

    public GameRequestDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Result> callback) {
        callbackManager.registerCallback(REQUEST_CODE, (resultCode, data) -> {
            if (resultCode == Activity.RESULT_OK) {
                String[] picked = data == null ? null : data.getStringArrayExtra("to");
                callback.onSuccess(new Result(picked != null ? Arrays.asList(picked) : content.getRecipients()));
            } else {
                callback.onCancel();
            }
            return true;
        });
    }

    public void show(GameRequestContent content) {
        this.content = content;
        Intent intent = new Intent("com.facebook.GAME_REQUEST");
        intent.putExtra("title", content.getTitle());
        intent.putExtra("message", content.getMessage());
        intent.putExtra("filters", String.valueOf(content.getFilters()));
        intent.putStringArrayListExtra("to", new ArrayList<>(content.getRecipients()));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public static final class Result {
        private final List<String> requestRecipients;

        Result(List<String> requestRecipients) {
            this.requestRecipients = requestRecipients;
        }

        public List<String> getRequestRecipients() {
            return requestRecipients;
        }
    }
}

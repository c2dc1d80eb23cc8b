/*
 * Stand-in for Facebook game-request content (Graph server, not rebuilt).
 */
package com.facebook.share.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Builder fills the fields and build copies them into the content; the recipients start as an
 * empty list, and the content keeps the very list object the builder holds.
 */
public final class GameRequestContent {
    private final String title;
    private final String message;
    private final List<String> recipients;
    private final Filters filters;

    private GameRequestContent(Builder builder) {
        title = builder.title;
        message = builder.message;
        recipients = builder.recipients;
        filters = builder.filters;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public List<String> getRecipients() {
        return recipients;
    }

    public Filters getFilters() {
        return filters;
    }

    public enum Filters {
        APP_NON_USERS
    }

    public static class Builder {
        private String title;
        private String message;
        private List<String> recipients = new ArrayList<>();
        private Filters filters;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setRecipients(List<String> recipients) {
            this.recipients = recipients;
            return this;
        }

        public Builder setFilters(Filters filters) {
            this.filters = filters;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }
}

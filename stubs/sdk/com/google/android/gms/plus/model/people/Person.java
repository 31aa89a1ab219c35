/*
 * Stand-in for Google+'s Person (Google's servers): a person's profile, read from the fields the
 * service's owner gave (id, displayName, nickname, birthday, gender, language, url, plusOneCount, image).
 */
package com.google.android.gms.plus.model.people;

import android.os.Bundle;

public final class Person {

    private final Bundle profile;

    public Person(Bundle profile) {
        this.profile = profile;
    }

    public String getId() {
        return profile.getString("id");
    }

    public String getDisplayName() {
        return profile.getString("displayName");
    }

    public String getNickname() {
        return profile.getString("nickname");
    }

    public String getBirthday() {
        return profile.getString("birthday");
    }

    public int getGender() {
        return profile.getInt("gender");
    }

    public String getLanguage() {
        return profile.getString("language");
    }

    public String getUrl() {
        return profile.getString("url");
    }

    public int getPlusOneCount() {
        return profile.getInt("plusOneCount");
    }

    /** The profile picture, or null when the person has none. */
    public Image getImage() {
        return profile.containsKey("image") ? new Image(profile.getString("image")) : null;
    }

    public static final class Image {
        private final String url;

        Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }
}

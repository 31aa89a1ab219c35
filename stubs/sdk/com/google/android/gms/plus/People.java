/*
 * Stand-in for Google+'s People (Google's servers): the people visible to the player, as the
 * service's owner set them, all in one page; the current person is the signed-in account's.
 */
package com.google.android.gms.plus;

import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.Person;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class People {

    public static final class LoadPeopleResult implements Result {
        private final Status status;
        private final List<Person> people;

        LoadPeopleResult(Status status, List<Person> people) {
            this.status = status;
            this.people = people;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        /** Every person fits in the one page: there is no next one. */
        public String getNextPageToken() {
            return null;
        }

        public List<Person> getPersonBuffer() {
            return people;
        }
    }

    private final List<Person> visible = new ArrayList<Person>();

    /** The service's owner: the people visible to the player, replacing the earlier ones. */
    public synchronized void set(Person... people) {
        visible.clear();
        visible.addAll(Arrays.asList(people));
    }

    public synchronized PendingResult<LoadPeopleResult> loadVisible(GoogleApiClient client, String pageToken) {
        Status status = client.reach(Plus.API);
        return new PendingResult<LoadPeopleResult>(new LoadPeopleResult(status, status.isSuccess() ? new ArrayList<Person>(visible) : new ArrayList<Person>()));
    }

    public Person getCurrentPerson(GoogleApiClient client) {
        String account = client.signedInAccount(Plus.API);
        Bundle profile = new Bundle();
        // Id and display name are both the account name in this stub; a real person's id is a
        // profile id.
        profile.putString("id", account);
        profile.putString("displayName", account);
        return new Person(profile);
    }
}

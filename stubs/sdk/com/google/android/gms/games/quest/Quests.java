/*
 * Stand-in for Google Play games services' Quests (Google's game servers): the quests the
 * service's owner set; the player accepts them, the events' increments complete them (the
 * registered listener is told on the main thread) and the player claims their milestone.
 */
package com.google.android.gms.games.quest;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Quests {

    public static final class LoadQuestsResult implements Result {
        private final Status status;
        private final QuestBuffer quests;

        LoadQuestsResult(Status status, QuestBuffer quests) {
            this.status = status;
            this.quests = quests;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public QuestBuffer getQuests() {
            return quests;
        }
    }

    private final List<Quest> all = new ArrayList<Quest>();
    private QuestUpdateListener listener;

    /** The service's owner: the game's quests, replacing the earlier ones. */
    public synchronized void set(Quest... quests) {
        all.clear();
        all.addAll(Arrays.asList(quests));
    }

    public synchronized void registerQuestUpdateListener(GoogleApiClient client, QuestUpdateListener questUpdateListener) {
        client.signedInAccount(Games.API);
        listener = questUpdateListener;
    }

    public Intent getQuestsIntent(GoogleApiClient client, int[] questSelectors) {
        client.signedInAccount(Games.API);
        return new Intent("com.google.android.gms.games.SHOW_QUESTS").putExtra("questSelectors", questSelectors);
    }

    /** The quests whose state is one of questSelectors, in the order the owner set them. */
    public synchronized PendingResult<LoadQuestsResult> load(GoogleApiClient client, int[] questSelectors, int sortOrder, boolean forceReload) {
        // sortOrder and forceReload are ignored here: quests come in the order set, where the real
        // service sorts them by sortOrder.
        Status status = client.reach(Games.API);
        QuestBuffer quests = null;
        if (status.isSuccess()) {
            quests = new QuestBuffer();
            for (Quest quest : all) {
                for (int selector : questSelectors) {
                    if (quest.getState() == selector) {
                        quests.add(quest);
                    }
                }
            }
        }
        return new PendingResult<LoadQuestsResult>(new LoadQuestsResult(status, quests));
    }

    public synchronized void accept(GoogleApiClient client, String questId) {
        // Returns nothing in this stub; the real accept gives back a PendingResult carrying the
        // accepted quest.
        client.signedInAccount(Games.API);
        for (Quest quest : all) {
            if (quest.getQuestId().equals(questId)) {
                quest.accept();
            }
        }
    }

    public synchronized void claim(GoogleApiClient client, String questId, String milestoneId) {
        client.signedInAccount(Games.API);
        for (Quest quest : all) {
            if (quest.getQuestId().equals(questId)) {
                quest.claim(milestoneId);
            }
        }
    }

    /** An event's increment: each accepted quest counting it moves on, and one it completes is told to the listener. */
    public synchronized void progress(String eventId, int amount) {
        for (final Quest quest : all) {
            final QuestUpdateListener told = listener;
            if (quest.advance(eventId, amount) && told != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        told.onQuestCompleted(quest);
                    }
                });
            }
        }
    }
}

/*
 * Stand-in for Google Play games services' QuestBuffer (Google's game servers): loaded quests.
 */
package com.google.android.gms.games.quest;

import java.util.ArrayList;

public final class QuestBuffer extends ArrayList<Quest> {

    QuestBuffer() {
    }
}

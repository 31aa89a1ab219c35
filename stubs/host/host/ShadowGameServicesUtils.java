/*
 * Native engine stand-in for GameServicesUtils: each native method records its call into EngineLog.
 */
package host;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.event.EventBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.quest.Quest;
import com.google.android.gms.games.quest.QuestBuffer;
import com.google.android.gms.plus.model.people.Person;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import ubisoft.mobile.mobileSDK.social.GameServices.GameServicesUtils;

@Implements(GameServicesUtils.class)
public class ShadowGameServicesUtils {

    @Implementation
    public static void ConnectionCallback(int status, String tocken) {
        EngineLog.record("ConnectionCallback", status, tocken);
    }

    @Implementation
    public static void DeconnectionCallback() {
        EngineLog.record("DeconnectionCallback");
    }

    @Implementation
    public static void FriendsCallback(int status, ArrayList<Person> friends) {
        EngineLog.record("FriendsCallback", status, friends);
    }

    @Implementation
    public static void GameAchievementsCallback(int status, ArrayList<Achievement> achievements) {
        EngineLog.record("GameAchievementsCallback", status, achievements);
    }

    @Implementation
    public static void MsdkQuestCompletedCallBack(Quest quest) {
        EngineLog.record("MsdkQuestCompletedCallBack", quest);
    }

    @Implementation
    public static void MsdkQuestCallBack(int status, QuestBuffer quests) {
        EngineLog.record("MsdkQuestCallBack", status, quests);
    }

    @Implementation
    public static void MsdkEventListCallBack(int status, EventBuffer events) {
        EngineLog.record("MsdkEventListCallBack", status, events);
    }

    @Implementation
    public static void UserAchievementsCallback(int status, ArrayList<Achievement> achievements) {
        EngineLog.record("UserAchievementsCallback", status, achievements);
    }

    @Implementation
    public static void SubmitScoreCallback(int requestID, int status) {
        EngineLog.record("SubmitScoreCallback", requestID, status);
    }

    @Implementation
    public static void ScoreListCallback(int status, ArrayList<LeaderboardScore> scores) {
        EngineLog.record("ScoreListCallback", status, scores);
    }

    @Implementation
    public static void SurroundingScoresListCallback(int status, ArrayList<LeaderboardScore> scores) {
        EngineLog.record("SurroundingScoresListCallback", status, scores);
    }

    @Implementation
    public static void UpdateAchievementCallback(int status) {
        EngineLog.record("UpdateAchievementCallback", status);
    }

    @Implementation
    public static void WallPostCallback(int status) {
        EngineLog.record("WallPostCallback", status);
    }

    @Implementation
    public static void LeaderboardInterfaceCallback(int status) {
        EngineLog.record("LeaderboardInterfaceCallback", status);
    }

    @Implementation
    public static void AchievementInterfaceCallback(int status) {
        EngineLog.record("AchievementInterfaceCallback", status);
    }
}

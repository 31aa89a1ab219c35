/*
 * Drives GameServicesUtils against Robolectric's shadow account manager and activity and in-memory
 * Games and Plus data, and checks each outcome as the call it leaves in EngineLog. setUp gives
 * every test the same start: an empty log and achievement buffer, a fresh OnyxActivity registered
 * through Utils.SetGameActivity, two achievements, one event, one quest, no leaderboard scores and
 * no Plus people. Most tests begin with signIn. Results posted to the main looper reach the log
 * only after idle(). Results from other threads are waited for through engine().
 */
package ubisoft.mobile.mobileSDK.social.GameServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.calranor.OnyxEngine.OnyxActivity;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.event.Event;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.quest.Quest;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import host.EngineLog;
import ubisoft.mobile.mobileSDK.Utils;

@RunWith(RobolectricTestRunner.class)
public class GameServicesUtilsTest {

    /**
     * signIn stores the account's token under this scope, and the connection callback then carries
     * that same token.
     */
    private static final String SCOPE = "oauth2:https://www.googleapis.com/auth/plus.login";
    private final Account account = new Account("ann@example.com", "com.google");
    private OnyxActivity activity;
    private AccountManager accounts;

    @Before
    public void setUp() {
        // Both are static and outlive a test, so they are emptied first; otherwise lines() would
        // also show an earlier test's calls.
        EngineLog.clear();
        GameServicesUtils.AchievementBuffer.clear();
        activity = Robolectric.buildActivity(OnyxActivity.class).setup().get();
        Utils.SetGameActivity(activity, Utils.MSDK_LOG_DBG);
        accounts = AccountManager.get(activity);
        // "std" is a standard achievement, and "inc" is incremental with 10 steps in all. The
        // achievements test relies on that count: 50 % of 10 gives the 5 steps it asserts.
        Games.Achievements.set(new Achievement("std", "First", "", Achievement.TYPE_STANDARD, 0, null),
                new Achievement("inc", "Ten", "", Achievement.TYPE_INCREMENTAL, 10, null));
        Games.Leaderboards.clear();
        Games.Events.set(new Event("kills", "Kills"));
        Games.Quests.set(new Quest("hunt", "Hunt", "kills", "m1", 3));
        // With no arguments, Plus returns no people, so the friends list is empty unless a test
        // sets some.
        Plus.PeopleApi.set();
    }

    /**
     * Runs whatever is queued on the main looper; the tests call it after each call whose result
     * is posted there.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The engine's last call of that name, waited for when it comes from a background thread. */
    private static Object[] engine(String name) throws InterruptedException {
        return EngineLog.await(name).args;
    }

    /**
     * Adds the device account and a granted token, connects, and checks that the engine got code 0
     * with the token. The log is then cleared so the caller's assertions start from nothing.
     */
    private void signIn() throws InterruptedException {
        shadowOf(accounts).addAccount(account);
        accounts.setAuthToken(account, SCOPE, "token-1");
        GameServicesUtils.Connect();
        idle();
        assertEquals("[0, token-1]", Arrays.toString(engine("ConnectionCallback")));
        EngineLog.clear();
    }

    /**
     * Each call takes one activity off the started list, or returns null when none was started for
     * a result.
     */
    private ShadowActivity.IntentForResult started() {
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void connectSignsTheDeviceAccountInAndRoutesResults() throws InterruptedException {
        signIn();
        assertTrue(GameServicesUtils.IsConnected());
        assertEquals("ann@example.com", GameServicesUtils.GetCurrentPlayer().getPlayerId());
        assertEquals("ann@example.com", GameServicesUtils.GetCurrentPerson().getId());
        assertEquals("token-1", GameServicesUtils.GetOauth2Token());

        // The request codes used by the achievement UI (8005), leaderboard UI (8001) and wall post
        // (8006) map to their own callbacks. RESULT_OK reports 0 and RESULT_CANCELED reports 1.
        GameServicesUtils.onActivityResult(8005, Activity.RESULT_OK, null);
        GameServicesUtils.onActivityResult(8001, Activity.RESULT_OK, null);
        GameServicesUtils.onActivityResult(8006, Activity.RESULT_CANCELED, null);
        assertEquals("[AchievementInterfaceCallback(0), LeaderboardInterfaceCallback(0), WallPostCallback(1)]", EngineLog.lines().toString());

        GameServicesUtils.LogOut();
        assertFalse(GameServicesUtils.IsConnected());
        // The account and token stay in the account manager after LogOut, so AutoConnect connects
        // again without any screen and gets the same token.
        GameServicesUtils.AutoConnect();
        idle();
        assertEquals("[0, token-1]", Arrays.toString(engine("ConnectionCallback")));
    }

    @Test
    public void withoutAccountAutoConnectFailsAndConnectAsksToAddOne() throws InterruptedException {
        // With no account on the device, AutoConnect reports failure 1 with a null token and
        // starts no activity.
        GameServicesUtils.AutoConnect();
        idle();
        assertEquals("[ConnectionCallback(1, null)]", EngineLog.lines().toString());
        assertNull(started());

        // Connect, unlike AutoConnect, asks the user to add an account. It does so through the
        // settings screen under Utils.REQUEST_RESOLVE, and cancelling that screen reports failure
        // 1.
        GameServicesUtils.Connect();
        idle();
        ShadowActivity.IntentForResult resolution = started();
        assertEquals(Utils.REQUEST_RESOLVE, resolution.requestCode);
        assertEquals(Settings.ACTION_ADD_ACCOUNT, resolution.intent.getAction());
        EngineLog.clear();
        GameServicesUtils.onActivityResult(Utils.REQUEST_RESOLVE, Activity.RESULT_CANCELED, null);
        assertEquals("[ConnectionCallback(1, null)]", EngineLog.lines().toString());

        // the user adds the account on the resolution screen, but no token was granted yet:
        // the consent screen opens and the engine gets no token
        GameServicesUtils.Connect();
        idle();
        started();
        shadowOf(accounts).addAccount(account);
        EngineLog.clear();
        GameServicesUtils.onActivityResult(Utils.REQUEST_RESOLVE, Activity.RESULT_OK, null);
        idle();
        assertEquals("[0, null]", Arrays.toString(engine("ConnectionCallback")));
        // The consent request uses request code 5000 and names the newly added account under
        // AccountManager.KEY_ACCOUNT_NAME.
        ShadowActivity.IntentForResult consent = started();
        assertEquals(5000, consent.requestCode);
        assertEquals("ann@example.com", consent.intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
    }

    @Test
    public void achievementsLoadUpdateAndShow() throws InterruptedException {
        signIn();
        // A standard achievement is unlocked whatever percentage is given. For "inc", 50 sets 5 of
        // its 10 steps; the second 50 leaves it at 5, not 10. An unknown id reports 1.
        GameServicesUtils.CallUpdateAchievement("std", 10);
        idle();
        GameServicesUtils.CallUpdateAchievement("inc", 50);
        idle();
        // Percentages are the progress in all, not a step to add.
        GameServicesUtils.CallUpdateAchievement("inc", 50);
        idle();
        GameServicesUtils.CallUpdateAchievement("none", 50);
        idle();
        assertEquals("[UpdateAchievementCallback(0), UpdateAchievementCallback(0), UpdateAchievementCallback(0), UpdateAchievementCallback(1)]",
                EngineLog.lines().toString());

        GameServicesUtils.CallUserAchievements();
        idle();
        // The list is the second argument. Both achievements are present: the standard one
        // unlocked and the incremental one at 5 steps.
        List<Achievement> unlocked = (List<Achievement>) EngineLog.last("UserAchievementsCallback").args[1];
        assertEquals(2, unlocked.size());
        assertEquals(Achievement.STATE_UNLOCKED, unlocked.get(0).getState());
        assertEquals(5, unlocked.get(1).getCurrentSteps());

        // No idle() comes before the log is read, so this callback is recorded before
        // CallGameAchievements returns.
        GameServicesUtils.CallGameAchievements();
        assertEquals(2, ((List<?>) EngineLog.last("GameAchievementsCallback").args[1]).size());
        GameServicesUtils.ShowAchievementInterface();
        assertEquals(8005, started().requestCode);
    }

    @Test
    public void leaderboardsSubmitRankAndShow() throws InterruptedException {
        signIn();
        // Two other players hold 500 and 100, so ann's 300 ranks second of the three scores
        // asserted below.
        Games.Leaderboards.post("board", new Player("p1", "Bob"), 500);
        Games.Leaderboards.post("board", new Player("p2", "Cid"), 100);
        // The third argument comes back as the callback's first argument. A numeric score reports
        // 0, and the non-numeric "lots" reports 2.
        GameServicesUtils.CallSubmitScore("board", "300", 7);
        GameServicesUtils.CallSubmitScore("board", "lots", 8);
        GameServicesUtils.CallScoreList("board", 2, 1);
        GameServicesUtils.CallSurroundingScoresList("board", 0);
        idle();
        // The first two recorded calls are the submit results, in the order the scores were
        // submitted.
        assertEquals("[7, 0]", Arrays.toString(EngineLog.calls().get(0).args));
        assertEquals("[8, 2]", Arrays.toString(EngineLog.calls().get(1).args));
        List<LeaderboardScore> top = (List<LeaderboardScore>) engine("ScoreListCallback")[1];
        assertEquals(3, top.size());
        assertEquals(2, top.get(1).getRank());
        assertEquals("ann@example.com", top.get(1).getScoreHolder().getPlayerId());
        assertEquals(0, engine("SurroundingScoresListCallback")[0]);

        // The leaderboard screen is started for a result with code 8001 and carries the board id
        // as the "leaderboardId" extra.
        GameServicesUtils.ShowLeaderboardInterface("board");
        ShadowActivity.IntentForResult board = started();
        assertEquals(8001, board.requestCode);
        assertEquals("board", board.intent.getStringExtra("leaderboardId"));
    }

    @Test
    public void friendsWallEventsAndQuests() throws InterruptedException {
        signIn();
        // The "id" entry of the bundle becomes the Person's id, so this friend's id is p1.
        Bundle bob = new Bundle();
        bob.putString("id", "p1");
        Plus.PeopleApi.set(new Person(bob));
        GameServicesUtils.CallFriendsList();
        idle();
        assertEquals(0, engine("FriendsCallback")[0]);
        assertEquals("p1", ((List<Person>) engine("FriendsCallback")[1]).get(0).getId());

        // PostWall starts its share screen for a result with code 8006 and the text as EXTRA_TEXT.
        // OpenWall starts a plain activity whose data is the URL.
        GameServicesUtils.PostWall("hello", "http://example.com/game", null);
        ShadowActivity.IntentForResult post = started();
        assertEquals(8006, post.requestCode);
        assertEquals("hello", post.intent.getStringExtra(Intent.EXTRA_TEXT));
        GameServicesUtils.onActivityResult(8006, Activity.RESULT_OK, null);
        assertEquals(0, engine("WallPostCallback")[0]);
        GameServicesUtils.OpenWall("http://example.com/wall");
        assertEquals("http://example.com/wall", shadowOf(activity).getNextStartedActivity().getDataString());

        // Accepting "hunt" and then adding 3 to "kills" meets the quest's goal of 3, so the engine
        // is told the quest is complete. Claiming milestone m1 then shows it as claimed in the
        // query of completed quests.
        GameServicesUtils.acceptQuest("hunt");
        GameServicesUtils.incrementEvent("kills", 3);
        idle();
        assertEquals("hunt", ((Quest) engine("MsdkQuestCompletedCallBack")[0]).getQuestId());
        GameServicesUtils.claimQuest("hunt", "m1");
        GameServicesUtils.queryQuest(new int[] {Quest.STATE_COMPLETED}, 0, false);
        GameServicesUtils.queryEventList(false);
        idle();
        assertTrue(((List<Quest>) engine("MsdkQuestCallBack")[1]).get(0).isClaimed());
        assertEquals(3, ((List<Event>) engine("MsdkEventListCallBack")[1]).get(0).getValue());
        // The quest screen is started for a result with code 8008.
        GameServicesUtils.showQuestInterface(new int[] {Quest.STATE_OPEN});
        assertEquals(8008, started().requestCode);
    }

    @Test
    public void offlineLoadsReportTheirFailureCodes() throws InterruptedException {
        signIn();
        // With no active network, each load reports its own failure code: 1 for achievements,
        // scores and friends (friends with an empty list rather than null), and -3 for quests.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        GameServicesUtils.CallGameAchievements();
        GameServicesUtils.CallScoreList("board", 0, 0);
        GameServicesUtils.CallFriendsList();
        GameServicesUtils.queryQuest(new int[] {Quest.STATE_OPEN}, 0, false);
        idle();
        assertEquals("[GameAchievementsCallback(1, null), ScoreListCallback(1, null), FriendsCallback(1, []), MsdkQuestCallBack(-3, null)]",
                EngineLog.lines().toString());
    }

    @Test
    public void aRemovedAccountDisconnectsTheGame() throws InterruptedException {
        signIn();
        // Once the signed-in account is removed, each call reports a failure, 1 for the score and
        // 2 for achievements, and each failure is followed by a DeconnectionCallback.
        accounts.removeAccountExplicitly(account);
        GameServicesUtils.CallSubmitScore("board", "1", 3);
        GameServicesUtils.CallGameAchievements();
        assertEquals("[SubmitScoreCallback(3, 1), DeconnectionCallback(), GameAchievementsCallback(2, null), DeconnectionCallback()]",
                EngineLog.lines().toString());
    }

    @Test
    public void postWallWithoutTheGooglePlusAppReportsFailure() throws InterruptedException {
        signIn();
        // checkActivities(true) makes starting an activity that nothing can handle fail, so
        // PostWall reports 1 instead of opening a share screen.
        shadowOf(activity.getApplication()).checkActivities(true);
        GameServicesUtils.PostWall("hello", null, null);
        assertEquals("[WallPostCallback(1)]", EngineLog.lines().toString());
    }
}

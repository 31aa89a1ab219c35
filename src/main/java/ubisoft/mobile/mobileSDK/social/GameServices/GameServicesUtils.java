/*
 * Connects game code to Google Play Games and Google+ through one shared MobilesdkGameHelper, and
 * reports every outcome to native code through the static native callbacks with integer status
 * codes. Connect or AutoConnect must run first, because each calls Initialize to build m_Helper,
 * and almost every other method dereferences it. Sign-in results arrive through
 * MsdkGameHelperListener. On success it clears the achievement cache, registers the quest listener
 * and fetches an OAuth token on a background task before ConnectionCallback is sent. Achievement
 * calls share the AchievementBuffer cache. Screens started with startActivityForResult report back
 * only if the activity forwards its results to onActivityResult.
 */
package ubisoft.mobile.mobileSDK.social.GameServices;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.event.EventBuffer;
import com.google.android.gms.games.event.Events;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.quest.Quest;
import com.google.android.gms.games.quest.QuestBuffer;
import com.google.android.gms.games.quest.QuestUpdateListener;
import com.google.android.gms.games.quest.Quests;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.PlusShare;
import com.google.android.gms.plus.model.people.Person;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import ubisoft.mobile.mobileSDK.Utils;

public class GameServicesUtils {
	final static public int CLIENT_PLUS = 0x2;
	final static public int CLIENT_APPSTATE = 0x4;
	final static public int CLIENT_ALL = 0x7;
	/**
	 * Read only when Initialize builds a helper, so EnableLogs must be called before Connect or
	 * AutoConnect to affect that helper.
	 */
	private static boolean m_logsEnabled = false;
	/**
	 * Client mask handed to every new helper; 0x3 has the CLIENT_PLUS bit (0x2) set and the
	 * CLIENT_APPSTATE bit (0x4) clear.
	 */
	private static int m_RequestedClients = 0x3;
	private static String[] m_AdditionalScopes = null;
	/**
	 * Null until the first Initialize and replaced by a new helper on each later one. Most methods
	 * use it without a null check, so inside their try blocks a NullPointerException lands in the
	 * generic Exception branch.
	 */
	private static MobilesdkGameHelper m_Helper = null;
	private static final String TAG = "[MSDK GameServicesUtils]";

	/**
	 * Only the ordinals reach native code: SUCCESS is 0 and FAIL is 1.
	 */
	enum ConnectionResult {
		MSDK_GAME_SERVICES_SUCCESS, MSDK_GAME_SERVICES_FAIL,
	}

	/**
	 * Builds a new helper on every call and drops the old one; setup wires sign-in outcomes to
	 * MsdkGameHelperListener. The log flag and client mask are read here, so they must be set
	 * beforehand.
	 */
	public static void Initialize() {
		Utils.Log(Utils.MSDK_LOG_VERBOSE, "Enter java GameServicesUtils.Initialize()");
		Activity act = Utils.GetGameActivity();
		m_Helper = new MobilesdkGameHelper(act, m_RequestedClients);
		m_Helper.enableDebugLog(m_logsEnabled);
		m_Helper.setup(new MsdkGameHelperListener());
		Utils.Log(Utils.MSDK_LOG_VERBOSE, "Leave java GameServicesUtils.Initialize");
	}

	/**
	 * Only stores the flag; it is applied the next time Initialize creates a helper.
	 */
	public static void EnableLogs(boolean enable) {
		m_logsEnabled = enable;
	}

	/**
	 * Forwards the lifecycle stop to the helper; throws if Initialize has never run.
	 */
	public static void onStop() {
		m_Helper.onStop();
	}

	/**
	 * Failure is reported to native code at once as ConnectionCallback(1, null). Success is
	 * reported only after the token task finishes, so native code sees a success together with the
	 * token.
	 */
	private static class MsdkGameHelperListener implements
			MobilesdkGameHelper.MobilesdkGameHelperListener {
		@Override
		public void onSignInFailed() {
			Utils.Log(Utils.MSDK_LOG_WARNING, "MsdkGameHelperListener.onSignInFailed: " + ConnectionResult.MSDK_GAME_SERVICES_FAIL.ordinal());
			ConnectionCallback(ConnectionResult.MSDK_GAME_SERVICES_FAIL.ordinal(), null);
		}

		@Override
		public void onSignInSucceeded() {
			Utils.Log(Utils.MSDK_LOG_INFORMATION, "MsdkGameHelperListener.onSignInSucceeded: " + ConnectionResult.MSDK_GAME_SERVICES_SUCCESS.ordinal());
			// The cached achievements may be another player's.
			AchievementBuffer.clear();
			// register Quest callback
			MsdkQuestUpdateListener questListener = new MsdkQuestUpdateListener();
			// Each successful sign-in registers a new listener that forwards completed quests to
			// MsdkQuestCompletedCallBack.
			Games.Quests.registerQuestUpdateListener(m_Helper.getApiClient(), questListener);
			// Get the OAuth token
			new GetOauthInBackground().execute();
		}
	}

	/**
	 * Returns null when the helper or its API client is missing, and logs which of the two was
	 * absent. Otherwise it returns whatever the Games API gives, which may also be null.
	 */
	public static Player GetCurrentPlayer() {
		Utils.Log(Utils.MSDK_LOG_DBG, "Enter java GameServicesUtils.GetCurrentPlayer()");
		Player res = null;

		if (m_Helper == null) {
			Utils.Log(Utils.MSDK_LOG_ERR, "Java GameServicesUtils.GetCurrentPlayer: m_Helper == null");
		} else if (m_Helper.getApiClient() == null) {
			Utils.Log(Utils.MSDK_LOG_ERR, "Java GameServicesUtils.GetCurrentPlayer: m_Helper.getApiClient() == null");
		} else {
			res = Games.Players.getCurrentPlayer(m_Helper.getApiClient());
		}

		if (res != null) {
			Utils.Log(Utils.MSDK_LOG_DBG, "Leave java GameServicesUtils.GetCurrentPlayer: " + res.getPlayerId());
		} else {
			Utils.Log(Utils.MSDK_LOG_DBG, "Leave java GameServicesUtils.GetCurrentPlayer: null");
		}

		return res;
	}

	/**
	 * Same guard order as GetCurrentPlayer, but it reads the Google+ profile of the signed-in
	 * account.
	 */
	public static Person GetCurrentPerson() {
		Utils.Log(Utils.MSDK_LOG_DBG, "Enter java GameServicesUtils.GetCurrentPerson()");
		Person res = null;

		if (m_Helper == null) {
			Utils.Log(Utils.MSDK_LOG_ERR, "Java GameServicesUtils.GetCurrentPerson: m_Helper == null");
		} else if (m_Helper.getApiClient() == null) {
			Utils.Log(Utils.MSDK_LOG_ERR, "Java GameServicesUtils.GetCurrentPerson: m_Helper.getApiClient() == null");
		} else {
			res = Plus.PeopleApi.getCurrentPerson(m_Helper.getApiClient());
		}

		if (res != null) {
			Utils.Log(Utils.MSDK_LOG_DBG, "Leave java GameServicesUtils.GetCurrentPerson: " + res.getId());
		} else {
			Utils.Log(Utils.MSDK_LOG_DBG, "Leave java GameServicesUtils.GetCurrentPerson: null");
		}

		return res;
	}

	/**
	 * Loads only the first page of visible people, because the page token is null; the next-page
	 * token is only logged. The result is always passed on with status 0 on SUCCESS and 1
	 * otherwise, and on failure the list is empty rather than null.
	 */
	public static void CallFriendsList() {
		Plus.PeopleApi.loadVisible(m_Helper.getApiClient(), null).setResultCallback(
			new ResultCallback<People.LoadPeopleResult>() {
				public void onResult(People.LoadPeopleResult p_result) {
					Utils.Log(Utils.MSDK_LOG_VERBOSE, "Enter onPeopleLoaded(" + p_result.getStatus() + ", " + p_result.getNextPageToken() + ")");
					ArrayList<Person> friends = new ArrayList<Person>();

					Utils.Log(Utils.MSDK_LOG_VERBOSE, "------------- ");
					// The person buffer is read only on SUCCESS, so any other status leaves the
					// list empty.
					if (p_result.getStatus().getStatusCode() == com.google.android.gms.common.api.CommonStatusCodes.SUCCESS) {
						for (Person frd : p_result.getPersonBuffer()) {
							Utils.Log(Utils.MSDK_LOG_VERBOSE, "java: userid: " + frd.getId());
							Utils.Log(Utils.MSDK_LOG_VERBOSE, "java: birthday: " + frd.getBirthday());
							Utils.Log(Utils.MSDK_LOG_VERBOSE, "java: displayName: " + frd.getDisplayName());
							Utils.Log(Utils.MSDK_LOG_VERBOSE, "java: gender: " + frd.getGender());
							Utils.Log(Utils.MSDK_LOG_VERBOSE, "java: language: " + frd.getLanguage());
							Utils.Log(Utils.MSDK_LOG_VERBOSE, "java: nickname: " + frd.getNickname());
							Utils.Log(Utils.MSDK_LOG_VERBOSE, "java: +1Count: " + frd.getPlusOneCount());
							Utils.Log(Utils.MSDK_LOG_VERBOSE, "java: url: " + frd.getUrl());
							Utils.Log(Utils.MSDK_LOG_VERBOSE, "java: url image: " + (frd.getImage() == null ? "null" : frd.getImage().getUrl()));
							Utils.Log(Utils.MSDK_LOG_VERBOSE, "------------- ");
							friends.add(frd);
						}
					}
					FriendsCallback(p_result.getStatus().getStatusCode() == com.google.android.gms.common.api.CommonStatusCodes.SUCCESS ? 0 : 1, friends);
				}
			});
	}

	// cache of loaded achievements, keyed by achievement id
	static Hashtable<String, Achievement> AchievementBuffer = new Hashtable<String, Achievement>();

	/**
	 * A non-empty cache answers at once and in the same call, in Hashtable order, which is
	 * unspecified. An empty cache triggers a load without forced reload, and the callback arrives
	 * later. Status 0 means success, 1 a failed load or any other exception, and 2 a
	 * SecurityException, which is also followed by DeconnectionCallback. A failed load leaves the
	 * cache empty, so the next call tries again.
	 */
	public static void CallGameAchievements() {
		try {
			if (AchievementBuffer.isEmpty()) {
				Games.Achievements.load(m_Helper.getApiClient(), false).setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>() {
					public void onResult(Achievements.LoadAchievementsResult p_result) {
						if (p_result.getStatus().getStatusCode() == com.google.android.gms.common.api.CommonStatusCodes.SUCCESS) {
							// Another achievement call may have filled the cache while this load
							// was pending. Clearing first makes the cache match exactly this
							// result.
							AchievementBuffer.clear();
							ArrayList<Achievement> gameAchievements = new ArrayList<Achievement>();
							for (Achievement ach : p_result.getAchievements()) {
								AchievementBuffer.put(ach.getAchievementId(), ach); // update buffer
								Utils.Log(Utils.MSDK_LOG_DBG, "Game achievement id: " + ach.getAchievementId());
								Utils.Log(Utils.MSDK_LOG_DBG, "     ach name : " + ach.getName());
								Utils.Log(Utils.MSDK_LOG_DBG, "     ach type : " + ach.getType());
								Utils.Log(Utils.MSDK_LOG_DBG, "     ach desc : " + ach.getDescription());
								Utils.Log(Utils.MSDK_LOG_DBG, "     ach revealed uri : " + ach.getRevealedImageUri());

								gameAchievements.add(ach);							
							}
							GameAchievementsCallback(0, gameAchievements);
						} else {
							Utils.Log(Utils.MSDK_LOG_WARNING, "GameAchievements onAchievementsLoaded status code: " + p_result.getStatus().getStatusCode());
							GameAchievementsCallback(1, null);
						}
					}
				});
			} else {
				ArrayList<Achievement> gameAchievements = new ArrayList<Achievement>();
				for (Achievement ach : AchievementBuffer.values()) {
					gameAchievements.add(ach);
				}
				GameAchievementsCallback(0, gameAchievements);
			}

		} catch (SecurityException se) {
			Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "CallUserAchievements SecurityException : " + se.getMessage());
			GameAchievementsCallback(2, null);
			DeconnectionCallback();
		} catch (Exception e) {
			Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "CallUserAchievements Exception [" + e.getClass().getName() + "] : " + e.getMessage());
			GameAchievementsCallback(1, null);
		}
	}

	/**
	 * Uses the same cache and status scheme as CallGameAchievements, but returns only the
	 * achievements on which the player has progress.
	 */
	public static void CallUserAchievements() {
		try {
			if (AchievementBuffer.isEmpty()) {
				Games.Achievements.load(m_Helper.getApiClient(), false).setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>() {
					public void onResult(Achievements.LoadAchievementsResult p_result) {
						if (p_result.getStatus().getStatusCode() == com.google.android.gms.common.api.CommonStatusCodes.SUCCESS) {
							AchievementBuffer.clear();
							ArrayList<Achievement> gameAchievements = new ArrayList<Achievement>();
							for (Achievement ach : p_result.getAchievements()) {
								AchievementBuffer.put(ach.getAchievementId(), ach); // update buffer
								Utils.Log(Utils.MSDK_LOG_DBG, "Game achievement id: " + ach.getAchievementId());
								Utils.Log(Utils.MSDK_LOG_DBG, "     ach name : " + ach.getName());
								Utils.Log(Utils.MSDK_LOG_DBG, "     ach type : " + ach.getType());
								Utils.Log(Utils.MSDK_LOG_DBG, "     ach desc : " + ach.getDescription());
								Utils.Log(Utils.MSDK_LOG_DBG, "     ach revealed uri : " + ach.getRevealedImageUri());

								// Since && binds tighter than ||, this reads as (standard and
								// unlocked) or (incremental and steps > 0). For example, a locked
								// standard achievement is left out, and so is an incremental one
								// at 0 of 10 steps; an incremental one at 3 of 10 steps is kept.
								if (ach.getType() == Achievement.TYPE_STANDARD && ach.getState() == Achievement.STATE_UNLOCKED
										|| ach.getType() == Achievement.TYPE_INCREMENTAL && ach.getCurrentSteps() > 0) {
									gameAchievements.add(ach);
								}
							}
							UserAchievementsCallback(0, gameAchievements);
						} else {
							Utils.Log(Utils.MSDK_LOG_WARNING, "CallUserAchievements onAchievementsLoaded status code: " + p_result.getStatus().getStatusCode());
							UserAchievementsCallback(1, null);
						}
					}
				});
			} else {
				ArrayList<Achievement> gameAchievements = new ArrayList<Achievement>();
				for (Achievement ach : AchievementBuffer.values()) {
					if (ach.getType() == Achievement.TYPE_STANDARD && ach.getState() == Achievement.STATE_UNLOCKED
							|| ach.getType() == Achievement.TYPE_INCREMENTAL && ach.getCurrentSteps() > 0) {
						gameAchievements.add(ach);
					}
				}
				UserAchievementsCallback(0, gameAchievements);
			}

		} catch (SecurityException se) {
			Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "CallUserAchievements SecurityException : " + se.getMessage());
			UserAchievementsCallback(2, null);
			DeconnectionCallback();
		} catch (Exception e) {
			Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "CallUserAchievements Exception [" + e.getClass().getName() + "] : " + e.getMessage());
			UserAchievementsCallback(1, null);
		}
	}

	/**
	 * Standard achievements are unlocked outright and the percentage is ignored. Any other type is
	 * treated as incremental. UpdateAchievementCallback(0) is sent as soon as the request is
	 * issued, without waiting for the service's answer. The cache is dropped, as its states
	 * predate the update.
	 */
	private static void InternalUpdateAchievement(Achievement ach, int p_completion) {
		Utils.Log(Utils.MSDK_LOG_VERBOSE, "java enter InternalUpdateAchievement(" + ach.getAchievementId() + ", " + p_completion + ")");
		// Any later achievement call reloads from the service and so sees the new state.
		AchievementBuffer.clear();
		if (ach.getType() == Achievement.TYPE_STANDARD) {
			Games.Achievements.unlock(m_Helper.getApiClient(), ach.getAchievementId());
			UpdateAchievementCallback(0);
		} else {
			// convert the completion percentage into the number of steps completed in all
			int stepsCompleted = (int) (ach.getTotalSteps() * (p_completion / 100.0f));
			// Dividing by 100.0f keeps the fraction, where integer division would give 0 below 100
			// percent. The cast then truncates, so 45 percent of 10 total steps gives 4.5 and then
			// 4. setSteps takes an absolute count, so sending the same percentage again does not
			// add steps.
			Games.Achievements.setSteps(m_Helper.getApiClient(), ach.getAchievementId(), stepsCompleted);
			UpdateAchievementCallback(0);
		}
	}

	/**
	 * Status 0 comes from InternalUpdateAchievement, 1 means the id is not among the loaded
	 * achievements, and 2 means a failed load or an exception. On a cache miss the list is loaded
	 * first, and the update happens inside the result callback.
	 */
	public static void CallUpdateAchievement(String p_achievementId, int p_completion) {
		try {
			if (AchievementBuffer.size() == 0) {
				// ask the game services for the achievement list
				Games.Achievements.load(m_Helper.getApiClient(), false).setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>() {
					public void onResult(Achievements.LoadAchievementsResult p_result) {
						if (p_result.getStatus().getStatusCode() == com.google.android.gms.common.api.CommonStatusCodes.SUCCESS) {
							AchievementBuffer.clear();
							Achievement toUpdate = null;
							// The loop keeps going after a match so that the whole cache is
							// filled, not just the entry up to the target.
							for (Achievement ach : p_result.getAchievements()) {
								AchievementBuffer.put(ach.getAchievementId(), ach); // update buffer
								if (ach.getAchievementId().equals(p_achievementId)) {
									toUpdate = ach;
								}
							}
							if (toUpdate != null) {
								InternalUpdateAchievement(toUpdate, p_completion);
							} else {
								UpdateAchievementCallback(1);
							}
						} else {
							Utils.Log(Utils.MSDK_LOG_WARNING, "CallUpdateAchievement onAchievementsLoaded status code: " + p_result.getStatus().getStatusCode());
							UpdateAchievementCallback(2);
						}
					}
				});
			} else {
				Achievement toUpdate = null;
				// Hashtable rejects null keys, so a null id with a filled cache throws here and is
				// reported as status 2 by the generic catch.
				if (AchievementBuffer.containsKey(p_achievementId))
					toUpdate = AchievementBuffer.get(p_achievementId);

				if (toUpdate != null) {
					InternalUpdateAchievement(toUpdate, p_completion);
				} else {
					UpdateAchievementCallback(1);
				}
			}

		} catch (SecurityException se) {
			Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "CallUpdateAchievement SecurityException : " + se.getMessage());
			UpdateAchievementCallback(2);
			DeconnectionCallback();
		} catch (Exception e) {
			Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "CallUpdateAchievement Exception [" + e.getClass().getName() + "] : " + e.getMessage());
			UpdateAchievementCallback(2);
		}
	}

	/**
	 * On success, AchievementInterfaceCallback(0) comes later from onActivityResult, once the
	 * screen closes. The error paths send the same status 0 at once.
	 */
	public static void ShowAchievementInterface() {
		try {
			Intent achievementIntent = Games.Achievements.getAchievementsIntent(m_Helper.getApiClient());
			Utils.GetGameActivity().startActivityForResult(achievementIntent, Utils.REQUEST_ACHIEVEMENT);
		} catch (SecurityException se) {
			Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "Java ShowAchievementInterface SecurityException : " + se.getMessage());
			AchievementInterfaceCallback(0);
			DeconnectionCallback();
		} catch (Exception e) {
			Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "Java ShowAchievementInterface Exception : " + e.getMessage());
			AchievementInterfaceCallback(0);
		}
	}

	public static void ShowLeaderboardInterface(String leaderboardId) {
		try {
			// A null id opens the list of all leaderboards, and a non-null id opens that one
			// board.
			Intent leaderboardIntent = leaderboardId == null ? Games.Leaderboards.getAllLeaderboardsIntent(m_Helper.getApiClient()) : Games.Leaderboards.getLeaderboardIntent(m_Helper.getApiClient(), leaderboardId);
			// On the error paths LeaderboardInterfaceCallback is not sent. It comes only from
			// onActivityResult after this activity returns.
			Utils.GetGameActivity().startActivityForResult(leaderboardIntent, Utils.REQUEST_LEADERBOARD);
		} catch (SecurityException se) {
			Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "ShowLeaderboardInterface SecurityException : " + se.getMessage());
			DeconnectionCallback();
		} catch (Exception e) {
			Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "ShowLeaderboardInterface Exception [" + e.getClass().getName() + "] : " + e.getMessage());
		}
	}

	/**
	 * p_requestId is echoed back so the caller can match replies; note that SubmitScoreCallback
	 * takes it before the status. The value must be a decimal long, so "abc" or "1.5" gives status
	 * 2. Status 0 is sent as soon as the submit is issued, without waiting for the service, and 1
	 * covers other exceptions.
	 */
	public static void CallSubmitScore(final String p_leaderboardId, final String p_value, final int p_requestId) {
		try {
			long score = Long.parseLong(p_value);
			Games.Leaderboards.submitScore(m_Helper.getApiClient(), p_leaderboardId, score);
			SubmitScoreCallback(p_requestId, 0);
		} catch (NumberFormatException nfe) {
			Utils.Log(Utils.MSDK_LOG_ERR, "java CallSubmitScore NumberFormatException error: " + nfe.getMessage());
			SubmitScoreCallback(p_requestId, 2);
		} catch (SecurityException se) {
			Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "CallSubmitScore SecurityException : " + se.getMessage());
			SubmitScoreCallback(p_requestId, 1);
			DeconnectionCallback();
		} catch (Exception e) {
			Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "CallSubmitScore Exception [" + e.getClass().getName() + "] : " + e.getMessage());
			SubmitScoreCallback(p_requestId, 1);
		}
	}

	public static void CallScoreList(String p_leaderboardId, int p_timeSpan, int p_range) {
		Utils.Log(Utils.MSDK_LOG_VERBOSE, "Java enter CallScoreList(" + p_leaderboardId + ", " + p_timeSpan + ", " + p_range + ")");
		// Out-of-range inputs are clamped: a time span of 0 or 1 passes through and anything else
		// becomes 2, while a range of 0 stays 0 and anything else becomes 1. At most 25 top scores
		// are requested, and only that first page is returned. There is no try block here, so
		// exceptions propagate to the caller.
		Games.Leaderboards.loadTopScores(m_Helper.getApiClient(), p_leaderboardId, p_timeSpan == 0 ? 0 : p_timeSpan == 1 ? 1 : 2, p_range == 0 ? 0 : 1, 25).setResultCallback(
			new ResultCallback<Leaderboards.LoadScoresResult>() {
				public void onResult(Leaderboards.LoadScoresResult p_result) {
					Utils.Log(Utils.MSDK_LOG_INFORMATION, "Enter onLeaderboardScoresLoaded");

					// Status mapping: 0 for SUCCESS with the scores, 1 for NETWORK_ERROR, 2 for
					// SIGN_IN_REQUIRED, 3 for LICENSE_CHECK_FAILED, and 4 for any other code, each
					// failure with a null list.
					if (p_result.getStatus().getStatusCode() == com.google.android.gms.common.api.CommonStatusCodes.SUCCESS) {
						ArrayList<LeaderboardScore> scores = new ArrayList<LeaderboardScore>();
						for (LeaderboardScore scr : p_result.getScores()) {
							Utils.Log(Utils.MSDK_LOG_VERBOSE, "Score retrieved : " + scr.getRank() + " from: " + scr.getScoreHolder().getDisplayName());
							scores.add(scr);
						}
						Utils.Log(Utils.MSDK_LOG_WARNING, "onLeaderboardScoresLoaded SUCCESS");
						ScoreListCallback(0, scores);
					} else if (p_result.getStatus().getStatusCode() == com.google.android.gms.common.api.CommonStatusCodes.NETWORK_ERROR) {
						Utils.Log(Utils.MSDK_LOG_WARNING, "onLeaderboardScoresLoaded NETWORK_ERROR");
						ScoreListCallback(1, null);
					} else if (p_result.getStatus().getStatusCode() == com.google.android.gms.common.api.CommonStatusCodes.SIGN_IN_REQUIRED) {
						Utils.Log(Utils.MSDK_LOG_WARNING, "onLeaderboardScoresLoaded SIGN_IN_REQUIRED");
						ScoreListCallback(2, null);
					} else if (p_result.getStatus().getStatusCode() == com.google.android.gms.common.api.CommonStatusCodes.LICENSE_CHECK_FAILED) {
						Utils.Log(Utils.MSDK_LOG_WARNING, "onLeaderboardScoresLoaded LICENSE_CHECK_FAILED");
						ScoreListCallback(3, null);
					} else {
						Utils.Log(Utils.MSDK_LOG_WARNING, "onLeaderboardScoresLoaded unknown error");
						ScoreListCallback(4, null);
					}
					Utils.Log(Utils.MSDK_LOG_INFORMATION, "Leave onLeaderboardScoresLoaded");
				}
			});
	}

	public static void CallSurroundingScoresList(String p_leaderboardId, int p_timeSpan) {
		// Uses the same time-span clamping, 25-entry limit and status mapping as CallScoreList,
		// but the collection argument is fixed at 0 and the scores are centred on the current
		// player.
		Games.Leaderboards.loadPlayerCenteredScores(m_Helper.getApiClient(), p_leaderboardId, p_timeSpan == 0 ? 0 : p_timeSpan == 1 ? 1 : 2, 0, 25).setResultCallback(
			new ResultCallback<Leaderboards.LoadScoresResult>() {
				public void onResult(Leaderboards.LoadScoresResult p_result) {
					if (p_result.getStatus().getStatusCode() == com.google.android.gms.common.api.CommonStatusCodes.SUCCESS) {
						ArrayList<LeaderboardScore> scores = new ArrayList<LeaderboardScore>();
						for (LeaderboardScore scr : p_result.getScores()) {
							Utils.Log(Utils.MSDK_LOG_VERBOSE, "Score retrieved : " + scr.getRank() + " from: " + scr.getScoreHolder().getDisplayName());
							scores.add(scr);
						}
						SurroundingScoresListCallback(0, scores);
					} else if (p_result.getStatus().getStatusCode() == com.google.android.gms.common.api.CommonStatusCodes.NETWORK_ERROR) {
						SurroundingScoresListCallback(1, null);
					} else if (p_result.getStatus().getStatusCode() == com.google.android.gms.common.api.CommonStatusCodes.SIGN_IN_REQUIRED) {
						SurroundingScoresListCallback(2, null);
					} else if (p_result.getStatus().getStatusCode() == com.google.android.gms.common.api.CommonStatusCodes.LICENSE_CHECK_FAILED) {
						SurroundingScoresListCallback(3, null);
					} else {
						SurroundingScoresListCallback(4, null);
					}
				}
			});
	}

	/**
	 * Must be called from the activity's own onActivityResult. Wall-post results map RESULT_OK to
	 * 0 and RESULT_CANCELED to 1, and any other response code sends no callback. The achievement
	 * and leaderboard screens report 0 whatever the response. Every other request code, including
	 * REQUEST_QUEST, goes to the helper, which needs Initialize to have run.
	 */
	public static void onActivityResult(int request, int response, Intent data) {
		if (request == Utils.REQUEST_WALL_POST) {
			if (data != null) {
				Bundle extras = data.getExtras();
				if (extras != null) {
					Utils.Log(Utils.MSDK_LOG_INFORMATION, "Intent Data:");
					for (String key : extras.keySet()) {
						Utils.Log(Utils.MSDK_LOG_INFORMATION, "[" + key + "]: " + extras.get(key));
					}
				}
			}

			if (response == Activity.RESULT_OK) {
				WallPostCallback(0);
			}
			if (response == Activity.RESULT_CANCELED) {
				WallPostCallback(1);
			}
		} else if (request == Utils.REQUEST_ACHIEVEMENT) {
			Utils.LogT("MSDK", Utils.MSDK_LOG_DBG, "onActivityResult : call after display achievement interface");
			AchievementInterfaceCallback(0);
		} else if (request == Utils.REQUEST_LEADERBOARD) {
			Utils.LogT("MSDK", Utils.MSDK_LOG_DBG, "onActivityResult : call after display leaderboard interface");
			LeaderboardInterfaceCallback(0);
		} else {
			m_Helper.onActivityResult(request, response, data);
		}
	}

	/**
	 * Builds a new helper and starts an explicit sign-in; the outcome arrives through
	 * MsdkGameHelperListener. Only an exception thrown here is reported directly, as
	 * ConnectionCallback(1, null).
	 */
	public static void Connect() {
		try {
			Initialize();
			m_Helper.beginUserInitiatedSignIn();
		}catch (Exception e) {
			Utils.Log(Utils.MSDK_LOG_ERR, "GameServicesUtils.Connect Exection : " + e.getMessage());
			ConnectionCallback(ConnectionResult.MSDK_GAME_SERVICES_FAIL.ordinal(), null);
		}
	}

	/**
	 * Builds a new helper and starts its connection through onStart; the isSignedIn check only
	 * logs. Only IllegalStateException is turned into a failure callback, and other exceptions
	 * reach the caller.
	 */
	public static void AutoConnect() {
		Utils.LogT("Social", Utils.MSDK_LOG_VERBOSE, "-> AutoConnect");
		Initialize();

		if (m_Helper.isSignedIn()) {
			Utils.LogT("Social", Utils.MSDK_LOG_VERBOSE,"Already logged !!");
		} else {
			Utils.LogT("Social", Utils.MSDK_LOG_VERBOSE,"Not logged !!");
		}

		try {
			m_Helper.onStart(Utils.GetGameActivity());
		} catch (IllegalStateException  ex) {
			Utils.LogT("MSDK", Utils.MSDK_LOG_WARNING, "GameServices.AutoConnect IllegalStateException: "+ ex.getMessage());
			ConnectionCallback(ConnectionResult.MSDK_GAME_SERVICES_FAIL.ordinal(), null);
		}

		Utils.LogT("Social", Utils.MSDK_LOG_VERBOSE,"<- AutoConnect");
	}

	public static boolean IsConnected() {
		Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE,"Java GameServicesUtils.IsConnected()");
		// Throws if neither Connect nor AutoConnect has run, since m_Helper is dereferenced
		// directly.
		boolean res = m_Helper.isSignedIn();

		Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE,"Java GameServicesUtils.IsConnected: " + res);
		return res;
	}

	/**
	 * Errors are only logged and no native callback is sent. The achievement cache is kept here
	 * and is cleared on the next successful sign-in.
	 */
	public static void LogOut() {
		try {
			m_Helper.signOut();
		} catch (SecurityException se) {
			Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "LogOut SecurityException : " + se.getMessage());
		} catch (Exception e) {
			Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "LogOut Exception [" + e.getClass().getName() + "] : " + e.getMessage());
		}
	}

	/**
	 * Hands the URL to whichever app handles ACTION_VIEW. There is no result or callback, and
	 * failures such as no matching app are only logged.
	 */
	public static void OpenWall(String p_url) {
		try {
			Utils.Log(Utils.MSDK_LOG_VERBOSE, "Enter OpenWall(" + p_url + ")");
			Utils.GetGameActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(p_url)));
		} catch (SecurityException se) {
			Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "OpenWall SecurityException : " + se.getMessage());
		} catch (Exception e) {
			Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "OpenWall Exception [" + e.getClass().getName() + "] : " + e.getMessage());
		}
	}

	/**
	 * Each of body, link and image is optional. The outcome comes back through onActivityResult
	 * under REQUEST_WALL_POST. If there is no game activity, nothing is posted and no callback is
	 * sent.
	 */
	public static void PostWall(String p_body, String p_url, String p_localUrl) {
		Utils.Log(Utils.MSDK_LOG_VERBOSE, "Java Enter PostWall(" + p_body + ", " + p_url + ", " + p_localUrl + ")");

		if (Utils.GetGameActivity() != null) {			
			try {
				PlusShare.Builder builder = new PlusShare.Builder(Utils.GetGameActivity());

				// Set the content type.
				builder.setType("text/plain");

				// Set body text
				if (p_body != null) {
					builder.setText(p_body);
				}

				// Set URL for the content to be shared
				if (p_url != null) {
					builder.setContentUrl(Uri.parse(p_url));
				}

				if (p_localUrl != null) {
					if (!p_localUrl.startsWith("content://")) {
						File tmpFile = new File(p_localUrl);

						try {
							String photoUri = MediaStore.Images.Media.insertImage(Utils.GetGameActivity().getContentResolver(), tmpFile.getAbsolutePath(), null, null);
							builder.setStream(Uri.parse(photoUri));
						} catch (FileNotFoundException e) {
							Utils.Log(Utils.MSDK_LOG_WARNING, "Java PostWall can't create an image in the mediastore");
						}
					} else {
						builder.setStream(Uri.parse(p_localUrl));
					}
				}

				// create the intent
				Intent intent = builder.getIntent();

				try {
					// The result goes to onActivityResult, which turns it into WallPostCallback.
					Utils.GetGameActivity().startActivityForResult(intent, Utils.REQUEST_WALL_POST);
				} catch (ActivityNotFoundException e) {
					// No activity can handle the share intent.
					Utils.Log(Utils.MSDK_LOG_ERR, "Java PostWall error: " + e.getMessage());
					WallPostCallback(1);
				}
			} catch (SecurityException se) {
				Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "PostWall SecurityException : " + se.getMessage());
				WallPostCallback(1);
				DeconnectionCallback();
			} catch (Exception e) {
				Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "PostWall Exception [" + e.getClass().getName() + "] : " + e.getMessage());
				WallPostCallback(1);
			}
		}
	}

	public static void incrementEvent(String eventId, int incrementValue) {
		Utils.LogT(TAG, Utils.MSDK_LOG_INFORMATION, "-> Java incrementQuestEvent(" + eventId + ", " + incrementValue + ")");

		// The increment is sent without a result callback, so native code gets no confirmation.
		Games.Events.increment(m_Helper.getApiClient(), eventId, incrementValue);
	}

	public static void queryEventList(boolean forceReload) {
		// With forceReload true the events are fetched from the service instead of local data;
		// results reach native code through MsdkEventCallback.
		Games.Events.load(m_Helper.getApiClient(), forceReload).setResultCallback(new MsdkEventCallback());
	}

	//------------------------------------------------------------------------
	// QUEST

	public static void showQuestInterface(int[] questSelectors) {
		// The result code REQUEST_QUEST is not handled by onActivityResult here, so it is passed
		// to the helper and no native callback follows.
		Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "->showQuestInterface(" +  Arrays.toString(questSelectors) + ")");

		Intent questsIntent = Games.Quests.getQuestsIntent(m_Helper.getApiClient(), questSelectors);
		Utils.GetGameActivity().startActivityForResult(questsIntent, Utils.REQUEST_QUEST);

		Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "<-showQuestInterface()");
	}

	public static void queryQuest(int[] questSelectors, int sortOrder, boolean forceReload) {
		Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "->queryQuest(" + Arrays.toString(questSelectors) + ", " + sortOrder + ", " + forceReload + ")");

		// Results reach native code through MsdkQuestCallback, not as a return value.
		Games.Quests.load(m_Helper.getApiClient(), questSelectors, sortOrder, forceReload).setResultCallback(new MsdkQuestCallback());

		Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "<-queryQuest");
	}

	public static void acceptQuest(String questId) {
		// The pending result is ignored, so native code is not told whether the accept succeeded.
		Games.Quests.accept(m_Helper.getApiClient(), questId);
	}

	public static void claimQuest(String questId, String milestoneId) {
		// The result is ignored here as well, so success or failure of the claim is not reported.
		Games.Quests.claim(m_Helper.getApiClient(), questId, milestoneId);
	}

	/**
	 * Registered on each successful sign-in; it passes the whole completed Quest to native code.
	 */
	private static class MsdkQuestUpdateListener implements QuestUpdateListener {
		@Override
		public void onQuestCompleted(Quest quest) {
			Utils.LogT(TAG, Utils.MSDK_LOG_INFORMATION, "-> Java MsdkQuestUpdateListener.onQuestCompleted(...)");

			GameServicesUtils.MsdkQuestCompletedCallBack(quest);
		}
	}

	private static class MsdkQuestCallback implements com.google.android.gms.common.api.ResultCallback<Quests.LoadQuestsResult> {
		@Override
		public void onResult(Quests.LoadQuestsResult r) {
			Utils.LogT(TAG, Utils.MSDK_LOG_INFORMATION, "-> Java MsdkQuestCallback.onResult(...)");

			Status status = r.getStatus();
			// Status mapping: 0 with the quest buffer on success, -1 canceled, -2 interrupted, and
			// -3 any other failure.
			if (status.isSuccess()) {
				GameServicesUtils.MsdkQuestCallBack(0, r.getQuests());
			} else if (status.isCanceled()) {
				GameServicesUtils.MsdkQuestCallBack(-1, null);
			} else if (status.isInterrupted()) {
				GameServicesUtils.MsdkQuestCallBack(-2, null);
			} else {
				GameServicesUtils.MsdkQuestCallBack(-3, null);
			}
		}
	}
	//------------------------------------------------------------------------
	// EVENT

	private static class MsdkEventCallback implements com.google.android.gms.common.api.ResultCallback<Events.LoadEventsResult> {
		@Override
		public void onResult(Events.LoadEventsResult r) {
			Utils.LogT(TAG, Utils.MSDK_LOG_INFORMATION, "-> Java MsdkEventCallback.onResult(...)");

			// Same mapping as MsdkQuestCallback: 0 with the events on success, -1 canceled, -2
			// interrupted, and -3 any other failure.
			Status status = r.getStatus();
			if (status.isSuccess()) {
				GameServicesUtils.MsdkEventListCallBack(0, r.getEvents());
			} else if (status.isCanceled()) {
				GameServicesUtils.MsdkEventListCallBack(-1, null);
			} else if (status.isInterrupted()) {
				GameServicesUtils.MsdkEventListCallBack(-2, null);
			} else {
				GameServicesUtils.MsdkEventListCallBack(-3, null);
			}
		}
	}
	/**
	 * Implemented in native code. The success ConnectionCallback is sent from the background
	 * thread of GetOauthInBackground.
	 */
	public static native void ConnectionCallback(int status, String tocken);
	public static native void DeconnectionCallback();
	public static native void FriendsCallback(int status, ArrayList<Person> friends);
	public static native void GameAchievementsCallback(int status, ArrayList<Achievement> achievements);
	public static native void MsdkQuestCompletedCallBack(Quest quest);
	public static native void MsdkQuestCallBack(int status, QuestBuffer quests);
	public static native void MsdkEventListCallBack(int status, EventBuffer events);
	public static native void UserAchievementsCallback(int status, ArrayList<Achievement> achievements);
	public static native void SubmitScoreCallback(int requestID, int status);
	public static native void ScoreListCallback(int status, ArrayList<LeaderboardScore> scores);
	public static native void SurroundingScoresListCallback(int status, ArrayList<LeaderboardScore> scores);
	public static native void UpdateAchievementCallback(int status);
	public static native void WallPostCallback(int status);
	public static native void LeaderboardInterfaceCallback(int status);
	public static native void AchievementInterfaceCallback(int status);

	/**
	 * Runs GetOauth2Token off the calling thread, because fetching a token blocks on the network.
	 * GetOauth2Token returns null instead of throwing on auth and IO errors, so a success status
	 * may arrive with a null token; only an exception escaping it gives status 1.
	 */
	private static class GetOauthInBackground extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			try {
				ConnectionCallback(ConnectionResult.MSDK_GAME_SERVICES_SUCCESS.ordinal(), GetOauth2Token());
			} catch (Exception e) {
				Utils.Log(Utils.MSDK_LOG_ERR, "GetOauthInBackground.doInBackground: " + e.getMessage());
				ConnectionCallback(ConnectionResult.MSDK_GAME_SERVICES_FAIL.ordinal(), null);
			}
			return null;
		}

	}

	/**
	 * Looks up the account name of the signed-in client and requests a token for the Google+ login
	 * scope. A recoverable error starts the recovery activity and returns null. IO and other auth
	 * errors are logged and also return null.
	 */
	public static String GetOauth2Token() {
		String email = Plus.AccountApi.getAccountName(m_Helper.getApiClient());

		Utils.Log(Utils.MSDK_LOG_INFORMATION, "GetOauth2Token email " + email);

		try {
			String token = GoogleAuthUtil.getToken(Utils.GetGameActivity(), email, "oauth2:https://www.googleapis.com/auth/plus.login");

			Utils.Log(Utils.MSDK_LOG_INFORMATION, "GetOauth2Token token " + (token != null ? "received" : "null"));
			return token;
		} catch (UserRecoverableAuthException userRecoverableException) {
			Utils.Log(Utils.MSDK_LOG_WARNING, "GetOauth2Token UserRecoverableAuthException " + userRecoverableException.getMessage());
			Utils.GetGameActivity().startActivityForResult(userRecoverableException.getIntent(), 5000);
			
		} catch (IOException transientEx) {
			Utils.Log(Utils.MSDK_LOG_WARNING, "GetOauth2Token IOException " + transientEx.getMessage());
		} catch (GoogleAuthException authEx) {
			Utils.Log(Utils.MSDK_LOG_WARNING, "GetOauth2Token GoogleAuthException " + authEx.getMessage());
		}

		return null;
	}
}

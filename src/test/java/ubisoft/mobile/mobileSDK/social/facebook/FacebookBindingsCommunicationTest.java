package ubisoft.mobile.mobileSDK.social.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ubisoft.mobile.mobileSDK.FacebookHost.dialogUrl;
import static ubisoft.mobile.mobileSDK.FacebookHost.idle;
import static ubisoft.mobile.mobileSDK.FacebookHost.redirect;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.EngineLog;
import ubisoft.mobile.mobileSDK.FacebookHost;
import ubisoft.mobile.mobileSDK.Utils;
import ubisoft.mobile.mobileSDK.social.communication.Invitation;

@RunWith(RobolectricTestRunner.class)
public class FacebookBindingsCommunicationTest {

    /**
     * An error redirect, which every dialog here reports as code 2.
     */
    static final String ERR = "success?error_code=100&error_msg=boom";
    FacebookHost host;

    @Before
    public void setUp() throws Exception {
        host = new FacebookHost();
        host.login("email");
        EngineLog.clear();
    }

    @After
    public void tearDown() {
        // The host's server is stopped after each test.
        host.server.stop(0);
    }

    /** Facebook's page ends the dialog with each answer in turn; the engine gets each result. */
    static void answers(Runnable open, String[][] answers) {
        for (String[] answer : answers) {
            EngineLog.clear();
            open.run();
            idle();
            redirect("fbconnect://" + answer[0]);
            assertEquals(answer[1], EngineLog.lines().toString());
        }
    }

    /** The SDK's dialog would load Facebook's page for that dialog with these parameters. */
    static void shows(String dialog, String... params) {
        // Turning "?" into "&" and adding a trailing "&" lets the path be matched as
        // ".../dialog/name&" and every parameter, first and last alike, as "&key=value&". For
        // example, ".../v2.2/dialog/feed?name=Monkey" becomes ".../v2.2/dialog/feed&name=Monkey&".
        String url = dialogUrl().replace("?", "&") + "&";
        assertTrue(url, url.contains("/v2.2/dialog/" + dialog + "&"));
        for (String param : params) assertTrue(url, url.contains("&" + param + "&"));
    }

    @Test
    public void feedDialogShowsTheSdkDialogAndReportsItsOutcome() {
        Bundle params = new Bundle();
        params.putString("name", "Monkey");
        FacebookBindingsCommunication.OpenFeedDialog(params);
        // The first dialog loads the oauth page; only after idle() does the feed page load with
        // the session's TOKEN1.
        assertTrue(dialogUrl().contains("/dialog/oauth"));
        idle();
        shows("feed", "name=Monkey", "access_token=TOKEN1");
        // A success that carries a post_id reports 0. A bare success reports 1, the same as
        // cancel.
        redirect("fbconnect://success?post_id=1_2");
        assertEquals("[FacebookRequestDialogCallback(0)]", EngineLog.lines().toString());

        answers(() -> FacebookBindingsCommunication.OpenFeedDialog(params), new String[][] {
            {"success", "[FacebookRequestDialogCallback(1)]"},
            {"cancel", "[FacebookRequestDialogCallback(1)]"},
            {ERR, "[FacebookRequestDialogCallback(2)]"}});
    }

    @Test
    public void requestDialogsSendExtraDataAndReportTheirOutcome() {
        // The extra data array is read in key, value pairs, so {"k", "v", "n", "1"} becomes the
        // JSON object sent as the data parameter.
        FacebookBindingsCommunication.OpenFacebookRequestDialog("Join", "Title", new String[] {"k", "v", "n", "1"});
        idle();
        shows("apprequests", "message=Join", "title=Title", "data={\"k\":\"v\", \"n\":\"1\"}");
        // The request id 55 comes back as the second argument. The recipient list stays null here.
        redirect("fbconnect://success?request=55&to%5B0%5D=a");
        assertEquals("[FacebookInviteCallback(0, 55, null)]", EngineLog.lines().toString());

        // Error code 4201 reports 1 like a cancel, and a success without a request id also reports
        // 1.
        answers(() -> FacebookBindingsCommunication.OpenFacebookShareDialog("Join", "Title", null), new String[][] {
            {"success?error_code=4201&error_msg=closed", "[FacebookInviteCallback(1, null, null)]"},
            {ERR, "[FacebookInviteCallback(2, null, null)]"},
            {"success", "[FacebookInviteCallback(1, null, null)]"}});
        shows("apprequests", "message=Join", "title=Title");
        // CallGetRequests opens the same apprequests dialog with "/me/apprequests" as its message.
        answers(() -> FacebookBindingsCommunication.CallGetRequests(Utils.msdk_Service.MSDK_FACEBOOK), new String[][] {
            {"success?request=56", "[FacebookInviteCallback(0, 56, null)]"},
            {"cancel", "[FacebookInviteCallback(1, null, null)]"},
            {ERR, "[FacebookInviteCallback(2, null, null)]"}});
        shows("apprequests", "message=/me/apprequests");
    }

    @Test
    public void sendRequestJoinsTheRecipientsAndReturnsThoseSent() {
        Invitation.msdk_InvitationRequest request = new Invitation.msdk_InvitationRequest();
        request.message = "Help me";
        // The null recipient is skipped, so the dialog is sent to=a,b.
        request.recipients = new Invitation.msdk_InvitationRecipient[] {new Invitation.msdk_InvitationRecipient(), null, new Invitation.msdk_InvitationRecipient()};
        request.recipients[0].userId = "a";
        request.recipients[2].userId = "b";
        FacebookBindingsCommunication.CallSendRequest(request);
        idle();
        shows("apprequests", "message=Help me", "to=a,b");
        redirect("fbconnect://success?request=9&to%5B0%5D=a&to%5B1%5D=b");
        String sent = EngineLog.lines().toString();
        // Either order is accepted because the order of the returned recipients is not fixed.
        assertTrue(sent, sent.equals("[FacebookInviteCallback(0, 9, [a, b])]") || sent.equals("[FacebookInviteCallback(0, 9, [b, a])]"));

        answers(() -> FacebookBindingsCommunication.CallSendRequest(request), new String[][] {
            {"cancel", "[FacebookInviteCallback(1, null, null)]"},
            {ERR, "[FacebookInviteCallback(2, null, null)]"},
            {"success", "[FacebookInviteCallback(1, null, null)]"}});
    }

    @Test
    public void shareDialogsNeedTheFacebookAppAndTheWallOpensItWhenInstalled() {
        // Without the Facebook app installed, both share dialogs return false.
        assertFalse(FacebookBindingsCommunication.OpenShareDialog(new Bundle(), FacebookHost.APP));
        assertFalse(FacebookBindingsCommunication.OpenGraphActionShareDialog("ns", "beat", "level", null, null));

        FacebookBindingsCommunication.OpenWall("https://example.com/wall");
        Intent web = shadowOf(host.game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://example.com/wall", web.getAction() + " " + web.getData());

        PackageInfo app = new PackageInfo();
        app.packageName = "com.facebook.katana";
        shadowOf(host.game.getPackageManager()).installPackage(app);
        FacebookBindingsCommunication.OpenWall("https://example.com/wall");
        assertEquals("fb://facewebmodal/f?href=https://example.com/wall", shadowOf(host.game).getNextStartedActivity().getData().toString());
    }
}

package ubisoft.mobile.mobileSDK.social.communication;

/**
 * An invitation the game sends to friends through a social service: the message and the
 * recipients, each named by the service's user id.
 */
public class Invitation
{
	public static class msdk_InvitationRecipient
	{
		public String userId;
	}

	/**
	 * One message goes to every recipient in the array.
	 */
	public static class msdk_InvitationRequest
	{
		public String message;
		public msdk_InvitationRecipient[] recipients;
	}
}

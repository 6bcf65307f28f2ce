/*
 * String constants used as map keys and intent extras, such as the new-friends contact entry and
 * the account-removed flag.
 */
package unnamed;

public class ChatExtraKeys {
    public static final String itemNewFriends = "item_new_friends";
    public static final String itemGroups = "item_groups";

    public static final String isVoiceCall = "is_voice_call";
    public static final String isVideoCall = "is_video_call";

    public static final String accountRemoved = "account_removed";
}

package net.talveren.asdk.core.socialgraph;

/**
 * A friend who plays the same game, as InGameFriendsListener delivers it.
 */
public class InGameFriend {
}

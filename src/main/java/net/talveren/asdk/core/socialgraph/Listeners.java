/*
 * Holds the callback interfaces that social-graph calls report through. Each has a success method
 * carrying its own result, and all three share the same onFailure taking an HTTP status code, a
 * header iterator and the response text.
 */
package net.talveren.asdk.core.socialgraph;

import org.apache.http.HeaderIterator;

public abstract class Listeners {

    public static interface CountListener {
        void onSuccess(int count);

        void onFailure(int statusCode, HeaderIterator headers, String data);
    }

    public static interface InGameFriendsListener {
        void onSuccess(int count, InGameFriend[] inGameFriends);

        void onFailure(int statusCode, HeaderIterator headers, String data);
    }

    public static interface RelationshipListener {
        /**
         * Codes that onSuccess(int) receives as the relationship, from none up to friend.
         */
        public static final int NONE = 0;
        public static final int REQUESTING = 1;
        public static final int RESERVING = 2;
        public static final int REQUESTED = 3;
        public static final int FRIEND = 4;

        void onSuccess(int relationship);

        void onFailure(int statusCode, HeaderIterator headers, String data);
    }
}

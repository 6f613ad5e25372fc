/*
 * Bridges user-related calls from Unity to the GreeUser API and reports each outcome back through
 * the inherited success and failure senders, keyed by the caller's game object name and guid. Most
 * operations first resolve a GreeUser from an id with GreeUser.loadUserWithId, then issue a second
 * asynchronous request on that user, so the reply arrives in a nested callback. Users are
 * flattened into string-keyed maps by toHashMap before sending. Thumbnails are held in a static
 * map under a random UUID, which is what loadImage reports, and getImage must then be called with
 * that UUID to take the PNG bytes out.
 */
package net.talveren.asdk.unity;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.api.GreeUser;
import net.talveren.asdk.api.IconDownloadListener;
import net.talveren.asdk.core.GLog;

import org.apache.http.HeaderIterator;

public class UserPlugin extends UnityMessageSender {
    private final static String TAG = "UserPlugin";
    /**
     * Single shared instance created at class load; the private constructor leaves getInstance as
     * the only way to reach it.
     */
    private static UserPlugin plugin = new UserPlugin();

    /**
     * Bitmaps waiting to be fetched by getImage, keyed by the UUID string sent to Unity. An entry
     * stays here until getImage claims it. A concurrent map allows the put in the thumbnail
     * callback and the remove in getImage to happen from different threads.
     */
    private static Map<String, Bitmap> loadedImages = new ConcurrentHashMap<String, Bitmap>();

    private UserPlugin() {}

    public static UserPlugin getInstance() {
        return plugin;
    }

    /**
     * Passes isLimitedInfo straight through and succeeds only when exactly one user comes back,
     * sending that user as a map. A null, empty or multi-user result is reported as "user not
     * found".
     */
    public void loadUserWithId(final String gameObjectName, final String guid,
            String userId, boolean isLimitedInfo) {
        GLog.v(TAG, "loadUserWithId");

        GreeUser.loadUserWithId(userId, isLimitedInfo,
                new GreeUser.GreeUserListener() {
                    public void onSuccess(int responseCode, int totalCount,
                            GreeUser[] users) {
                        if (users != null && users.length == 1) {
                            sendSuccessMessage(gameObjectName, guid, toHashMap(users[0]));
                        } else {
                            sendFailureMessage(gameObjectName, guid,
                                    "user not found");
                        }
                    }

                    public void onFailure(int statusCode,
                            HeaderIterator headerIterator, String response) {
                        // Forwards only the raw response text as the failure reason; statusCode
                        // and headers are dropped here and in every other failure callback of this
                        // class.
                        sendFailureMessage(gameObjectName, guid, response);
                    }
                });
    }

    /**
     * Resolves userId first, then asks that user for count friends starting at startIndex. The
     * friends go to Unity as a list of maps in the order the API returned them. Only the first
     * resolved user is used, even if several come back.
     */
    public void loadFriends(final String gameObjectName, final String guid,
            String userId, final int startIndex, final int count) {
        GLog.v(TAG, "loadFriends");

        GreeUser.loadUserWithId(userId, new GreeUser.GreeUserListener() {
            public void onSuccess(int responseCode, int totalCount,
                    GreeUser[] users) {
                if (users != null && users.length != 0) {
                    GreeUser user = users[0];
                    user.loadFriends(startIndex, count,
                            new GreeUser.GreeUserListener() {
                                public void onSuccess(int responseCode,
                                        int totalCount, GreeUser[] users) {
                                    List<HashMap<String, Object>> friendsList = new ArrayList<HashMap<String, Object>>();
                                    // Each friend is converted with toHashMap, so three friends
                                    // produce a three-element list of maps.
                                    for (GreeUser u : users) {
                                        friendsList.add(toHashMap(u));
                                    }
                                    sendSuccessMessage(gameObjectName, guid,
                                            friendsList);
                                }

                                public void onFailure(int statusCode,
                                        HeaderIterator headerIterator,
                                        String response) {
                                    sendFailureMessage(gameObjectName, guid,
                                            response);
                                }
                            });
                } else {
                    sendFailureMessage(gameObjectName, guid,
                            "user not found.");
                }
            }

            public void onFailure(int statusCode,
                    HeaderIterator headerIterator, String response) {
                sendFailureMessage(gameObjectName, guid, response);
            }
        });
    }

    /**
     * Resolves userId, then fetches that user's ignored ids and sends the returned string array
     * unchanged.
     */
    public void loadIgnoredUserIds(final String gameObjectName,
            final String guid, String userId) {
        GLog.v(TAG, "loadIgnoreUserIds");

        GreeUser.loadUserWithId(userId, new GreeUser.GreeUserListener() {
            public void onSuccess(int responseCode, int totalCount,
                    GreeUser[] users) {
                if (users != null && users.length != 0) {
                    GreeUser user = users[0];
                    // Start index and count are fixed here rather than taken from the caller, so
                    // every call asks for the same range.
                    user.loadIgnoredUserIds(1, 0xffff,
                            new GreeUser.GreeIgnoredUserListener() {
                                public void onSuccess(int responseCode,
                                        int totalCount, String[] userIds) {
                                    sendSuccessMessage(gameObjectName, guid,
                                            userIds);
                                }

                                public void onFailure(int statusCode,
                                        HeaderIterator headerIterator,
                                        String response) {
                                    sendFailureMessage(gameObjectName, guid,
                                            response);
                                }
                            });
                } else {
                    sendFailureMessage(gameObjectName, guid,
                            "user not found.");
                }
            }

            public void onFailure(int statusCode,
                    HeaderIterator headerIterator, String response) {
                sendFailureMessage(gameObjectName, guid, response);
            }
        });
    }

    /**
     * Reports a boolean result: true when the ignore check on targetUserId returns at least one
     * id, false when it returns none or null.
     */
    public void isIgnoringUser(final String gameObjectName, final String guid,
            String userId, final String targetUserId) {
        GLog.v(TAG, "isIgnoreingUser");

        GreeUser.loadUserWithId(userId, new GreeUser.GreeUserListener() {
            public void onSuccess(int responseCode, int totalCount,
                    GreeUser[] users) {
                // Unlike the other loaders, this requires exactly one resolved user; any other
                // count fails with a null message.
                if (users.length == 1) {
                    GreeUser user = users[0];
                    user.isIgnoringUserWithId(targetUserId,
                            new GreeUser.GreeIgnoredUserListener() {
                                public void onSuccess(int responseCode,
                                        int totalCount, String[] userIds) {
                                    if (userIds != null
                                            && userIds.length != 0) {
                                        sendSuccessMessage(gameObjectName, guid,
                                                true);
                                    } else {
                                        sendSuccessMessage(gameObjectName, guid,
                                                false);
                                    }
                                }

                                public void onFailure(int statusCode,
                                        HeaderIterator headerIterator,
                                        String response) {
                                    sendFailureMessage(gameObjectName, guid,
                                            response);
                                }
                            });
                } else {
                    sendFailureMessage(gameObjectName, guid, null);
                    return;
                }
            }

            public void onFailure(int statusCode,
                    HeaderIterator headerIterator, String response) {
                sendFailureMessage(gameObjectName, guid, response);
            }
        });
    }

    /**
     * Resolves the user and downloads a thumbnail of thumbnailSize. The bitmap is parked in
     * loadedImages, and Unity receives only its new UUID; the image data is pulled later with
     * getImage.
     */
    public void loadImage(final String gameObjectName, final String guid,
            String userId, final int thumbnailSize) {
        GLog.v(TAG, "loadImage");

        GreeUser.loadUserWithId(userId, new GreeUser.GreeUserListener() {
            public void onSuccess(int responseCode, int totalCount,
                    GreeUser[] users) {
                if (users != null && users.length != 0) {
                    GreeUser user = users[0];
                    user.loadThumbnail(thumbnailSize,
                            new IconDownloadListener() {
                                public void onSuccess(Bitmap thumbnail) {
                                    // A fresh random UUID per download keeps repeated loads for
                                    // the same user from overwriting each other's entries.
                                    String uuid = UUID.randomUUID().toString();
                                    loadedImages.put(uuid, thumbnail);
                                    sendSuccessMessage(gameObjectName, guid, uuid);
                                }

                                public void onFailure(int statusCode,
                                        HeaderIterator headerIterator,
                                        String response) {
                                    sendFailureMessage(gameObjectName, guid,
                                            response);
                                }
                            });
                } else {
                    sendFailureMessage(gameObjectName, guid,
                            "user not found.");
                }
            }

            public void onFailure(int statusCode,
                    HeaderIterator headerIterator, String response) {
                sendFailureMessage(gameObjectName, guid, response);
            }
        });
    }

    /**
     * Removes the bitmap from loadedImages and encodes it as PNG, so each UUID yields bytes once.
     * A second call with the same UUID, or an unknown one, logs an error and returns null.
     */
    public byte[] getImage(String uuid) {
        byte[] array = null;
        if (loadedImages.containsKey(uuid)) {
            Bitmap bmp = loadedImages.remove(uuid);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
            array = stream.toByteArray();
        } else {
            GLog.e(TAG, "UUID is not found.");
        }
        return array;
    }

    /**
     * Acts on the user returned by GreePlatform.getLocalUser, not on an id. With no local user it
     * fails at once with "Not authorized" and makes no request.
     */
    public void registerNickname(final String gameObjectName,
            final String guid, String newName) {
        GLog.v(TAG, "registerNickname");
        GreeUser user = GreePlatform.getLocalUser();
        if (user != null) {
            user.registerNickname(newName,
                    new GreeUser.RegisterNicknameListener() {
                        public void onSuccess(String newNickname) {
                            // Sends the nickname handed to the callback rather than the newName
                            // argument.
                            sendSuccessMessage(gameObjectName, guid,
                                    newNickname);
                        }

                        public void onFailure(int responseCode,
                                HeaderIterator headers, String response) {
                            sendFailureMessage(gameObjectName, guid, response);
                        }
                    });
        } else {
            sendFailureMessage(gameObjectName, guid, "Not authorized");
        }
    }

    /**
     * Synchronous, unlike the loaders above. It returns false when there is no local user, so
     * false does not distinguish an unregistered nickname from a missing user.
     */
    public boolean isNicknameRegistered() {
        boolean ret = false;

        GreeUser user = GreePlatform.getLocalUser();
        if (user != null) {
            ret = user.isNicknameRegistered();
        }

        return ret;
    }

    /**
     * Flattens a user into a map with one fixed key per getter, storing each value unconverted, so
     * nulls pass through as null values. A null user yields an empty map rather than null. It is
     * static so it can be used without the instance.
     */
    public static HashMap<String, Object> toHashMap(GreeUser user) {
        GLog.v(TAG, "toHashMap");

        HashMap<String, Object> map = new HashMap<String, Object>();

        if (user != null) {
            map.put("aboutMe", user.getAboutMe());
            map.put("age", user.getAge());
            map.put("birthday", user.getBirthday());
            map.put("bloodType", user.getBloodType());
            map.put("displayName", user.getDisplayName());
            map.put("gender", user.getGender());
            map.put("hasApp", user.getHasApp());
            map.put("id", user.getId());
            map.put("language", user.getLanguage());
            map.put("nickname", user.getNickname());
            map.put("region", user.getRegion());
            map.put("subregion", user.getSubregion());
            map.put("timezone", user.getTimezone());
            map.put("userGrade", user.getUserGrade());
            map.put("userHash", user.getUserHash());
            map.put("userType", user.getUserType());
        }

        return map;
    }
}

/*
 * Connects an asynchronous achievement API to Unity game objects. The request methods take a game
 * object name and a guid, call the Achievement API, and report the result through
 * sendSuccessMessage or sendFailureMessage with that same name and guid, so the caller can match
 * each reply to its request. Successful loads cache Achievement objects by id in a shared static
 * map, and lock and unlock read from that map, so a load must finish before either can act on an
 * id. loadIcon stores each fetched icon under a random UUID, and getIcon returns it once as PNG
 * bytes. Results are turned into string-keyed maps before they are sent.
 */
package net.talveren.asdk.unity;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.talveren.asdk.api.Achievement;
import net.talveren.asdk.api.IconDownloadListener;
import net.talveren.asdk.core.GLog;

import org.apache.http.HeaderIterator;

public class AchievementPlugin extends UnityMessageSender {
    private static final String TAG = "AchievementPlugin";
    /**
     * Eagerly created single instance. The constructor is private, so getInstance is the only way
     * to reach it.
     */
    private static AchievementPlugin plugin = new AchievementPlugin();
    /**
     * Maps a UUID handed out by loadIcon to its Bitmap. getIcon removes an entry when it reads it,
     * so an icon that is never fetched stays in the map.
     */
    private static Map<String, Bitmap> loadedImage = new ConcurrentHashMap<String, Bitmap>();
    /**
     * Keyed by getId(). Each successful load adds its elements here, and a later load replaces any
     * entry with the same id.
     */
    private static Map<String, Achievement> loadedAchievements = new ConcurrentHashMap<String, Achievement>();
    /**
     * Used as the count meaning "all achievements" when the caller gives no positive count, and by
     * loadIcon to search the whole list.
     */
    private static final int MAX_ACHIEVEMENT_COUNT = 65535;

    private AchievementPlugin() {
    }

    /**
     * Flat copy of an Achievement's fields. Both description fields come from the same
     * getDescription(), and image is always left null. If the Achievement is null, every field
     * keeps its Java default (null, false or 0).
     */
    public class AchievementDescription {
        public String id;
        public String title;
        public Bitmap image;
        public String achievedDescription;
        public String unachievedDescription;
        public boolean hidden;
        public int points;
        public boolean completed;

        public AchievementDescription(Achievement achi) {
            if (achi != null) {
                id = achi.getId();
                title = achi.getName();
                achievedDescription = achi.getDescription();
                unachievedDescription = achi.getDescription();
                hidden = achi.isSecret();
                points = achi.getScore();
                image = null;
                if (achi.isUnlocked()) {
                    completed = true;
                } else {
                    completed = false;
                }
            }
        }
    }

    public static AchievementPlugin getInstance() {
        return plugin;
    }

    /**
     * Passes startIndex and count through unchanged, whereas loadAchievementDescriptions replaces
     * values that are not positive.
     */
    public void loadAchievements(final String gameObjectName, final String guid,
            final int startIndex, final int count) {
        GLog.v(TAG, "loadAchievements");
        Achievement.loadAchievements(startIndex, count,
                new Achievement.AchievementListUpdateListener() {
                    @Override
                    public void onSuccess(int index, int totalListSize, Achievement[] requestedElements) {
                        // The cache is filled before the success message is sent, so lock and
                        // unlock can already find these ids by the time the caller gets the reply.
                        for (Achievement achi : requestedElements) {
                            loadedAchievements.put(achi.getId(), achi);
                        }
                        // The list keeps the order of requestedElements.
                        List<HashMap<String, Object>> maps = new ArrayList<HashMap<String, Object>>();
                        for (Achievement achi : requestedElements) {
                            maps.add(toHashMap(achi));
                        }
                        sendSuccessMessage(gameObjectName, guid, maps);
                    }

                    @Override
                    public void onFailure(int responseCode, HeaderIterator headers, String response) {
                        sendFailureMessage(gameObjectName, guid, response);
                    }

                });
    }

    public void loadAchievementDescriptions(final String gameObjectName, final String guid,
            final int startIndex, final int count) {
        GLog.v(TAG, "loadAchievementDescriptions");
        int tmpStartIndex = startIndex;
        int tmpCount = count;
        // Example: startIndex 0 and count -5 become 1 and 65535, which loads the whole list
        // starting from index 1.
        if (tmpStartIndex <= 0) {
            tmpStartIndex = 1;
        }
        if (tmpCount <= 0) {
            tmpCount = MAX_ACHIEVEMENT_COUNT;
        }
        Achievement.loadAchievements(tmpStartIndex, tmpCount,
                new Achievement.AchievementListUpdateListener() {
                    @Override
                    public void onSuccess(int index, int totalListSize, Achievement[] requestedElements) {
                        for (Achievement achi : requestedElements) {
                            loadedAchievements.put(achi.getId(), achi);
                        }
                        List<HashMap<String, Object>> maps = new ArrayList<HashMap<String, Object>>();
                        for (Achievement achi : requestedElements) {
                            AchievementDescription ad = new AchievementDescription(achi);
                            maps.add(toHashMap(ad));
                        }
                        sendSuccessMessage(gameObjectName, guid, maps);
                    }

                    @Override
                    public void onFailure(int responseCode, HeaderIterator headers, String response) {
                        sendFailureMessage(gameObjectName, guid, response);
                    }
                });
    }

    public void loadIcon(final String gameObjectName, final String guid, final String achievementId,
            boolean completed) {
        GLog.v(TAG, "loadIcon id=" + achievementId + " completed=" + completed);
        // The icon lookup always loads the full list rather than reading the cache, then searches
        // it by id. The completed flag is only logged.
        int startIndex = 1;
        int count = MAX_ACHIEVEMENT_COUNT;
        Achievement.loadAchievements(startIndex, count,
                new Achievement.AchievementListUpdateListener() {

                    @Override
                    public void onSuccess(int index, int totalListSize, Achievement[] requestedElements) {
                        for (Achievement achi : requestedElements) {
                            if (achi.getId().equals(achievementId)) {
                                // Only the first element whose id matches gets its thumbnail
                                // loaded.
                                achi.loadThumbnail(new IconDownloadListener() {

                                    @Override
                                    public void onSuccess(Bitmap image) {
                                        if (image != null) {
                                            // The random UUID serves as the handle that the caller
                                            // later passes to getIcon to get the image bytes.
                                            String uuid = UUID.randomUUID().toString();
                                            loadedImage.put(uuid, image);
                                            sendSuccessMessage(gameObjectName, guid, uuid);
                                        } else {
                                            sendFailureMessage(gameObjectName, guid, "Icon not found");
                                        }
                                    }

                                    @Override
                                    public void onFailure(int responseCode, HeaderIterator headers,
                                            String response) {
                                        sendFailureMessage(gameObjectName, guid, response);
                                    }

                                });
                                // Returning here stops the loop from falling through to the
                                // "Achievement not found" failure after the thumbnail load has
                                // started.
                                return;
                            }
                        }
                        // Reached when the loaded list holds no element with the requested id,
                        // including when the list is empty.
                        sendFailureMessage(gameObjectName, guid, "Achievement not found");
                    }

                    @Override
                    public void onFailure(int responseCode, HeaderIterator headers, String response) {
                        sendFailureMessage(gameObjectName, guid, response);
                    }

                });
    }

    /**
     * Fetches an icon only once: the entry is removed, so a second call with the same uuid logs an
     * error and returns null. The Bitmap is encoded as PNG, which is lossless, so the quality
     * value 100 does not change the output.
     */
    public byte[] getIcon(String uuid) {
        byte[] ret = null;
        if (loadedImage.containsKey(uuid)) {
            Bitmap bmp = loadedImage.remove(uuid);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
            ret = stream.toByteArray();
        } else {
            GLog.e(TAG, "Not found bitmap specified by uuid");
        }
        return ret;
    }

    public void lock(final String gameObjectName, final String guid, final String achievementId) {
        GLog.v(TAG, "lock");
        // Only achievements cached by an earlier load can be locked; an unknown id fails with
        // "Achievement not found".
        final Achievement cache = loadedAchievements.get(achievementId);
        if (cache != null) {
            cache.lock(new Achievement.AchievementChangeListener() {

                @Override
                public void onSuccess() {
                    // A successful lock carries no payload, only the guid that marks which request
                    // finished.
                    sendSuccessMessage(gameObjectName, guid, null);
                }

                @Override
                public void onFailure(int responseCode, HeaderIterator headers, String response) {
                    sendFailureMessage(gameObjectName, guid, response);
                }

            });
        } else {
            GLog.e(TAG, "Achievement object not found: id=" + achievementId);
            sendFailureMessage(gameObjectName, guid, "Achievement not found");
        }

    }

    public void unlock(final String gameObjectName, final String guid, final String achievementId) {
        Log.v(TAG, "unlock id=" + achievementId);
        // Same rule as lock: an id not yet loaded fails with "Achievement not found".
        final Achievement cache = loadedAchievements.get(achievementId);
        if (cache != null) {
            // The cached Achievement is changed through its own unlock call, and the reply uses
            // the same name and guid as the request.
            cache.unlock(new Achievement.AchievementChangeListener() {

                @Override
                public void onSuccess() {
                    sendSuccessMessage(gameObjectName, guid, null);
                }

                @Override
                public void onFailure(int responseCode, HeaderIterator headers, String response) {
                    sendFailureMessage(gameObjectName, guid, response);
                }

            });
        } else {
            GLog.e(TAG, "Achievement object not found: id=" + achievementId);
            sendFailureMessage(gameObjectName, guid, "Achievement not found");
        }
    }

    /**
     * Builds the map sent for loadAchievements. percentCompleted is only ever 100.0 or 0.0, taken
     * from isUnlocked(). The second put of "hidden" overwrites the first with the same isSecret()
     * value, taken through AchievementDescription.
     */
    private HashMap<String, Object> toHashMap(Achievement achi) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        if (achi != null) {
            // lastReportedDate is not available, so it is always null.
            map.put("lastReportedDate", null);
            map.put("hidden", achi.isSecret());
            if (achi.isUnlocked()) {
                map.put("completed", true);
                map.put("percentCompleted", 100.0);
            } else {
                map.put("completed", false);
                map.put("percentCompleted", 0.0);
            }

            map.put("id", achi.getId());
            // The description is built only to reuse its field copies. Its image is always null,
            // so "image" is null too.
            AchievementDescription ad = new AchievementDescription(achi);
            map.put("title", ad.title);
            map.put("image", ad.image);
            map.put("achievedDescription", ad.achievedDescription);
            map.put("unachievedDescription", ad.unachievedDescription);
            map.put("hidden", ad.hidden);
            map.put("points", ad.points);
        }
        return map;
    }

    /**
     * Builds the map sent for loadAchievementDescriptions. Unlike the Achievement version, it has
     * no percentCompleted or lastReportedDate keys. A null argument gives an empty map.
     */
    private HashMap<String, Object> toHashMap(AchievementDescription ad) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        if (ad != null) {
            map.put("id", ad.id);
            map.put("title", ad.title);
            map.put("image", ad.image);
            map.put("achievedDescription", ad.achievedDescription);
            map.put("unachievedDescription", ad.unachievedDescription);
            map.put("hidden", ad.hidden);
            map.put("points", ad.points);
            // Takes completed from isUnlocked() when the description was built, so it reflects the
            // state at load time, not after a later lock or unlock.
            map.put("completed", ad.completed);
        }
        return map;
    }
}

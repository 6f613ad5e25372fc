/*
 * Exposes leaderboard operations to Unity: listing leaderboards, loading scores, fetching
 * thumbnails, and creating or deleting a score. Each result goes back through the inherited
 * success and failure senders, keyed by game object name and guid. Two static maps carry state
 * between calls. One caches Leaderboard objects by id, because score formatting and thumbnail
 * downloads need the Leaderboard itself. When an id is missing from that cache, the full list is
 * reloaded before the operation continues. The other map holds downloaded bitmaps under random
 * UUIDs until getIcon collects them. This means loadThumbnail must succeed before getIcon can
 * return data.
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

import net.talveren.asdk.api.IconDownloadListener;
import net.talveren.asdk.api.Leaderboard;
import net.talveren.asdk.core.GLog;

import org.apache.http.HeaderIterator;

/**
 * Leaderboard unity plugin.
 */
public class LeaderboardPlugin extends UnityMessageSender {

	/** Singleton instance. */
	private static LeaderboardPlugin plugin = new LeaderboardPlugin();

	/** Log tag. */
	private static final String TAG = "LeaderboardPlugin";
	
	/**
	 * Used as the count for every score request made by the three load*Scores helpers, and for the
	 * full-list reloads on a cache miss.
	 */
	private static final int MAX_SCORE_COUNT = 65535;
	
	/**
	 * Cache of leaderboards by id. loadLeaderboards and loadScores clear it and refill it on each
	 * successful list load, while loadThumbnail only adds to it.
	 */
	private static Map<String, Leaderboard> loadedLeaderboards = new ConcurrentHashMap<String, Leaderboard>();
	
	/**
	 * Downloaded thumbnails keyed by a random UUID string; an entry stays until getIcon removes
	 * it.
	 */
	private static Map<String, Bitmap> loadedImage = new ConcurrentHashMap<String, Bitmap>();

	/** Private constructor (Singleton). */
	private LeaderboardPlugin() {
	}

	/**
	 * Get instance. (Singleton)
	 * @return LeaderboardPlugin instance.
	 */
	public static LeaderboardPlugin getInstance() {
		return plugin;
	}

	/**
	 * Get score ranking list. 
	 * sendSuccessMessage: List of hashmap. 
	 * [{"sortOrder",...},{"sortOrder",...}...]
	 * 
	 * @param gameObjectName Game object name for message send. 
	 * @param guid guid name.
	 * @param startIndex The starting record.
	 * @param count Number of records to acquire.
	 */
	public void loadLeaderboards(final String gameObjectName, final String guid, int startIndex, int count) {
		GLog.v(TAG, "loadLeaderboards");
		
		Leaderboard.loadLeaderboards(startIndex, count, new Leaderboard.LeaderboardListener() {
			
			@Override
			public void onSuccess(int startIndex, int totalListSize, Leaderboard[] ranks) {
				// The cache is replaced rather than merged, so ids outside this page of
				// (startIndex, count) are dropped. Later lookups for those ids trigger a reload.
				loadedLeaderboards.clear();
				for(Leaderboard lb: ranks){
					loadedLeaderboards.put(lb.getId(), lb);
				}
				
				List<HashMap<String, Object>> lists = toHashMaps(ranks);
				sendSuccessMessage(gameObjectName,guid, lists);
			}
			
			@Override
			public void onFailure(int statusCode, HeaderIterator headerIterator, String error) {
				sendFailureMessage(gameObjectName,guid,error);
			}
		});
	}
	
	/**
	 * All three helpers request records 1 to 65535. My scores use userScope 0 with the caller's
	 * period as timeScope; friends use userScope 1 and all use userScope 2, both with timeScope 2.
	 */
	public void loadMyScores(final String gameObjectName, final String guid, String leaderboardId, int period){
		loadScores(gameObjectName,guid,leaderboardId,0,period,1,MAX_SCORE_COUNT);
	}
	
	public void loadFriendsScores(final String gameObjectName, final String guid, String leaderboardId){
		loadScores(gameObjectName,guid,leaderboardId,1,2,1,MAX_SCORE_COUNT);
	}
	
	public void loadAllScores(final String gameObjectName, final String guid, String leaderboardId){
		loadScores(gameObjectName,guid,leaderboardId,2,2,1,MAX_SCORE_COUNT);
	}

	/**
	 * Get specific score with specified user and order.
	 * sendSuccessMessage: List of hashmap.
	 * [{"userId",...},{"userId",...}...]
	 * 
	 * @param gameObjectName Game object name for message send.
	 * @param guid guid name.
	 * @param leaderboardId leaderboard id.
	 * @param userScope user scope.
	 * @param timeScope time scope.
	 * @param startIndex the starting record.
	 * @param count number of records to acquire.
	 */
	public void loadScores(final String gameObjectName, final String guid, final String leaderboardId, final int userScope, final int timeScope, final int startIndex, final int count) {
		GLog.v(TAG, "loadScores");
		Leaderboard lb = null;
		// A cached leaderboard skips the list request. Otherwise the list is fetched from index 1
		// first, so the format fields needed by toHashMaps are available.
		if(loadedLeaderboards.containsKey(leaderboardId)){
			lb = loadedLeaderboards.get(leaderboardId);
			_loadScores(gameObjectName, guid, leaderboardId, userScope, timeScope, startIndex, count, lb);
		}else{
			Leaderboard.loadLeaderboards(1, MAX_SCORE_COUNT, new Leaderboard.LeaderboardListener() {
				
				@Override
				public void onSuccess(int index, int totalListSize, Leaderboard[] lead) {
					loadedLeaderboards.clear();
					for(Leaderboard lb: lead){
						loadedLeaderboards.put(lb.getId(), lb);
					}
					// If the id is still unknown after reloading, lb is null and a successful
					// score load fails with "Leaderboard not found".
					Leaderboard lb = loadedLeaderboards.get(leaderboardId);
					_loadScores(gameObjectName,guid,leaderboardId,userScope,timeScope,startIndex,count,lb);
				}
				
				@Override
				public void onFailure(int statusCode, HeaderIterator headerIterator, String error) {
					sendFailureMessage(gameObjectName,guid,error);
				}
			});
		}
	}
	
	/**
	 * lb is used only to format the results. It is checked after getScore succeeds, so scores are
	 * still requested for an unknown id, and a failed request reports the server error rather than
	 * Leaderboard not found.
	 */
	private void _loadScores(final String gameObjectName, final String guid, final String leaderboardId, final int userScope, final int timeScope, int startIndex, final int count, final Leaderboard lb) {
		Leaderboard.getScore(leaderboardId, userScope, timeScope, startIndex, count,
				new Leaderboard.ScoreListener() {

					@Override
					public void onSuccess(Leaderboard.Score[] score) {
						if (lb == null) {
							sendFailureMessage(gameObjectName, guid, "Leaderboard not found");
							return;
						}
						List<HashMap<String, Object>> list = toHashMaps(lb, score);
						sendSuccessMessage(gameObjectName, guid, list);
					}

					@Override
					public void onFailure(int statusCode, HeaderIterator headerIterator, String error) {
						sendFailureMessage(gameObjectName, guid, error);
					}

				});
	}
	
	public void loadIcon(final String gameObjectName, final String guid, String leaderboardId){
		GLog.v(TAG, "loadIcon");
		loadThumbnail(gameObjectName, guid, leaderboardId);
	}

	/**
	 * The reload path here adds to the cache without clearing it, unlike loadScores. Unity
	 * receives a UUID string rather than image data and passes it to getIcon to get the bytes.
	 */
	public void loadThumbnail(final String gameObjectName, final String guid, final String leaderboardId) {
		Leaderboard lb = null;
		if(loadedLeaderboards.containsKey(leaderboardId)){
			lb = loadedLeaderboards.get(leaderboardId);
			lb.loadThumbnail(new IconDownloadListener() {
				@Override
				public void onSuccess(Bitmap bmImg) {
					// A fresh UUID per download keeps repeated loads of the same leaderboard from
					// replacing each other's bitmap.
					String uuid = UUID.randomUUID().toString();
					loadedImage.put(uuid, bmImg);
					sendSuccessMessage(gameObjectName, guid, uuid);
				}
				
				@Override
				public void onFailure(int statusCode, HeaderIterator headerIterator, String error) {
					sendFailureMessage(gameObjectName, guid, error);
				}
			});
		}else{
			Leaderboard.loadLeaderboards(1, MAX_SCORE_COUNT, new Leaderboard.LeaderboardListener() {
				
				@Override
				public void onSuccess(int index, int totalListSize, Leaderboard[] lead) {
					for(Leaderboard lb: lead){
						loadedLeaderboards.put(lb.getId(), lb);
					}
					Leaderboard lb = loadedLeaderboards.get(leaderboardId);
					if (lb == null) {
						sendFailureMessage(gameObjectName, guid, "Leaderboard not found");
						return;
					}
					lb.loadThumbnail(new IconDownloadListener() {
						@Override
						public void onSuccess(Bitmap bmImg) {
							String uuid = UUID.randomUUID().toString();
							loadedImage.put(uuid, bmImg);
							sendSuccessMessage(gameObjectName, guid, uuid);
						}
						@Override
						public void onFailure(int statusCode, HeaderIterator headerIterator, String error) {
							sendFailureMessage(gameObjectName, guid, error);
						}
					});
				}
				
				@Override
				public void onFailure(int statusCode, HeaderIterator headerIterator, String error) {
					sendFailureMessage(gameObjectName,guid,error);
				}
			});
		}
	}
	
	/**
	 * Each uuid can be read once: the bitmap is removed from the map, compressed to PNG bytes and
	 * returned. An unknown or already-read uuid logs an error and returns null.
	 */
	public byte[] getIcon(String uuid){
		byte[] imgBinary = null;
		if(loadedImage.containsKey(uuid)){
			Bitmap bmp = loadedImage.remove(uuid);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
			imgBinary = stream.toByteArray();
		}else{
			GLog.e(TAG, "Not found bitmap specified by uuid");
		}
		return imgBinary;
	}

	/**
	 * Register score.
	 * @param gameObjectName Game object name for message send.
	 * @param guid guid name.
	 * @param leaderboardId Leaderboard id.
	 * @param score Score value.
	 */
	public void createScore(final String gameObjectName, final String guid, String leaderboardId, long score) {
		GLog.v(TAG, "createScore");
		
		Leaderboard.createScore(leaderboardId, score,
				new Leaderboard.SuccessListener() {

					@Override
					public void onSuccess() {
						// A successful create carries no value, so null is sent as the payload;
						// deleteScore does the same.
						sendSuccessMessage(gameObjectName, guid, null);
					}

					@Override
					public void onFailure(int statusCode, HeaderIterator headerIterator, String error) {
						sendFailureMessage(gameObjectName, guid, error);
					}

				});
	}

	/**
	 * Delete score.
	 * @param gameObjectName Game object name for message send.
	 * @param guid guid name.
	 * @param leaderboardId Leaderboard id.
	 */
	public void deleteScore(final String gameObjectName, final String guid, String leaderboardId) {
		GLog.v(TAG, "deleteScore");
		
		Leaderboard.deleteScore(leaderboardId, new Leaderboard.SuccessListener() {

			@Override
			public void onSuccess() {
				sendSuccessMessage(gameObjectName, guid, null);
			}

			@Override
			public void onFailure(int statusCode, HeaderIterator headerIterator, String error) {
				sendFailureMessage(gameObjectName, guid, error);
			}

		});
	}

	/**
	 * Builds one map of 14 entries per leaderboard, in array order. title comes from getName and
	 * sortOrder from getSort. loading is always false, and userScope, range, timeScope,
	 * localUserScore, maxRange and scores are always null.
	 */
	private List<HashMap<String, Object>> toHashMaps(Leaderboard[] leaderboards) {
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		for(Leaderboard info: leaderboards){
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("loading",false);
			map.put("id",info.getId());
			map.put("userScope",null);
			map.put("range",null);
			map.put("timeScope",null);
			map.put("localUserScore",null);
			map.put("maxRange",null);
			map.put("scores",null);
			map.put("title", info.getName());
			map.put("format", info.getFormat());
			map.put("formatDecimal", info.getFormatDecimal());
			map.put("formatSuffix", info.getFormatSuffix());
			map.put("isSecret", info.isSecret());
			map.put("sortOrder", info.getSort());
			list.add(map);
		}
		return list;
	}
	
	private List<HashMap<String, Object>> toHashMaps(Leaderboard lb, Leaderboard.Score[] scores) {
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		for(Leaderboard.Score info: scores){
			HashMap<String, Object> map = new HashMap<String, Object>();
			// Every entry carries the same leaderboard id and a null date; userId is taken from
			// the score's getId.
			map.put("leaderboardID",lb.getId());
			map.put("value",info.getScore());
			map.put("date",null);
			// With format 0 the text is the raw score, a space and the suffix, so score 1200 with
			// suffix pts gives 1200 pts. Any other format uses getScoreAsString.
			if(lb.getFormat() == 0){
				map.put("formattedvalue",Long.toString(info.getScore()) + " " + lb.getFormatSuffix());
			}else{
				map.put("formattedvalue",info.getScoreAsString());
			}
			map.put("nickname",info.getNickname());
			map.put("userId",info.getId());
			map.put("rank", info.getRank());

			list.add(map);
		}
		return list;
	}
}

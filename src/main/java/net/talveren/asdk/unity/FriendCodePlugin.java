/*
 * Forwards friend-code calls from Unity to FriendCode, and turns each asynchronous result into a
 * success or failure message for the given game object and guid. A success carries a payload
 * shaped for Unity: a map of code and expiry, an array of user ids, a single user id, or nothing.
 * A failure carries the server's response body. requestCode also checks the return value of its
 * FriendCode call and reports a failure when that value is false.
 */
package net.talveren.asdk.unity;

import java.util.HashMap;

import net.talveren.asdk.api.FriendCode;
import net.talveren.asdk.api.FriendCode.Code;
import net.talveren.asdk.api.FriendCode.CodeListener;
import net.talveren.asdk.api.FriendCode.Data;
import net.talveren.asdk.api.FriendCode.EntryListGetListener;
import net.talveren.asdk.api.FriendCode.OwnerGetListener;
import net.talveren.asdk.api.FriendCode.SuccessListener;
import net.talveren.asdk.core.GLog;

import org.apache.http.HeaderIterator;

/**
 * Bridge class for unity's FriendCode methods.
 */
public class FriendCodePlugin extends UnityMessageSender {
    /**
     * Created when the class loads; the private constructor leaves getInstance as the only way to
     * reach it.
     */
    private static FriendCodePlugin plugin = new FriendCodePlugin();
    private static final String TAG = "FriendCodePlugin";

    private FriendCodePlugin() {}
    
    public static FriendCodePlugin getInstance() {
        return plugin;
    }
    
    public void loadCode(final String gameObjectName, final String guid) {
        GLog.v(TAG, "loadCode");
        FriendCode.loadCode(new CodeListener() {
            @Override
            public void onSuccess(Code code) {
                HashMap<String, Object> hashMap = toHashMap(code);
                sendSuccessMessage(gameObjectName, guid, hashMap);
            }
            @Override
            public void onFailure(int responseCode, HeaderIterator headers, String responseBody) {
                sendFailureMessage(gameObjectName, guid, responseBody);
            }
        });
    }
    
    /**
     * startIndex and count go to FriendCode.loadFriends unchanged. Only user ids reach Unity, so
     * totalResults and itemsPerPage are dropped; three entries give a three-element array, and an
     * empty page gives an empty array.
     */
    public void loadFriends(final String gameObjectName, final String guid, final int startIndex, final int count) {
        GLog.v(TAG, "loadFriends");
        FriendCode.loadFriends(startIndex, count, new EntryListGetListener() {
            @Override
            public void onSuccess(int startIndex, int itemsPerPage, int totalResults, Data[] datas) {
                String[] ids = new String[datas.length];
                for (int i = 0; i < datas.length; i++){
                    ids[i] = datas[i].getUserId();
                }
                
                sendSuccessMessage(gameObjectName, guid, ids);  
            }
            @Override
            public void onFailure(int responseCode, HeaderIterator headers, String responseBody) {
                sendFailureMessage(gameObjectName, guid, responseBody);
            }
            
        });
    }
    
    /**
     * Sends only the owner's user id, not the whole Data object.
     */
    public void loadOwner(final String gameObjectName, final String guid) {
        GLog.v(TAG, "loadOwner");
        FriendCode.loadOwner(new OwnerGetListener() {
            @Override
            public void onSuccess(Data owner) {
                sendSuccessMessage(gameObjectName, guid, owner.getUserId());
            }
            @Override
            public void onFailure(int responseCode, HeaderIterator headers, String responseBody) {
                sendFailureMessage(gameObjectName, guid, responseBody);
            }
        });
    }

    /**
     * expDateString is passed on as given. When FriendCode.requestCode returns false, a failure
     * saying "Invalid expiration date format" is sent at once on the calling thread.
     */
    public void requestCode(final String gameObjectName, final String guid, String expDateString) {
        GLog.v(TAG, "requestCode");
        boolean started = FriendCode.requestCode(expDateString, new CodeListener() {
            @Override
            public void onSuccess(Code code) {
                HashMap<String, Object> hashMap = toHashMap(code);
                sendSuccessMessage(gameObjectName, guid, hashMap);
            }
            @Override
            public void onFailure(int responseCode, HeaderIterator headers, String responseBody) {
                sendFailureMessage(gameObjectName, guid, responseBody);
            }
        });
    
        if (!started){
            sendFailureMessage(gameObjectName, guid, "Invalid expiration date format");
        }
    }

    /**
     * No payload on success: whether the code was accepted is told by which message arrives.
     */
    public void verifyCode(final String gameObjectName, final String guid, String code) {
        GLog.v(TAG, "verifyCode code=" + code);
        FriendCode.verifyCode(code, new SuccessListener() {
            @Override
            public void onSuccess() {
                sendSuccessMessage(gameObjectName, guid, null);
            }
            @Override
            public void onFailure(int responseCode, HeaderIterator headers, String responseBody) {
                sendFailureMessage(gameObjectName, guid, responseBody);
            }
        });
    }

    public void deleteCode(final String gameObjectName, final String guid) {
        GLog.v(TAG, "deleteCode");
        FriendCode.deleteCode(new SuccessListener(){

            @Override
            public void onSuccess() {
                sendSuccessMessage(gameObjectName, guid, null);
            }

            @Override
            public void onFailure(int responseCode, HeaderIterator headers, String responseBody) {
                sendFailureMessage(gameObjectName, guid, responseBody);
            }
        });
    }

    /**
     * A null code gives an empty map, never null, so a success message always carries a map;
     * otherwise its keys are "code" and "expireTime".
     */
    private HashMap<String, Object> toHashMap(Code code) {
        HashMap<String, Object> hashMap = new HashMap<String, Object>();
        if (code != null) {
            hashMap.put("code", code.getCode());
            hashMap.put("expireTime", code.getExpireTime());
        }
        return hashMap;
    }
}

/*
 * Bridges moderated-text operations to Unity: each public method takes the receiving game object
 * name and a call guid, starts an asynchronous ModeratedText request, and reports the outcome
 * through the inherited sendSuccessMessage or sendFailureMessage with that same name and guid.
 * Create and load return the resulting texts as lists of string-keyed maps built by toHashMaps.
 * Delete and update first load the single text by id and then act on the loaded object, so each
 * chains two callbacks. An input check that fails reports a failure at once and starts no request.
 */
package net.talveren.asdk.unity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.talveren.asdk.api.ModeratedText;
import net.talveren.asdk.core.GLog;

import org.apache.http.HeaderIterator;

public class ModeratedTextPlugin extends UnityMessageSender {
    private static final String TAG = "ModeratedTextPlugin";
    /**
     * Built eagerly when the class loads; the private constructor leaves getInstance as the only
     * way to reach it.
     */
    private static ModeratedTextPlugin plugin = new ModeratedTextPlugin();

    private ModeratedTextPlugin() {
    }

    public static ModeratedTextPlugin getInstance() {
        return plugin;
    }

    public void create(final String gameObjectName, final String guid, String text) {
        GLog.v(TAG, "create");

        // A null or empty text is rejected before any request, so Unity gets a failure with a
        // fixed explanation instead of a server response.
        if(null == text || 0 == text.length()){
            sendFailureMessage(gameObjectName, guid, "text input is null or its length is zero.");
            return;
        }

        ModeratedText.create(text, new ModeratedText.ModeratedTextListener() {

            @Override
            public void onSuccess(ModeratedText[] moderatedTextList) {
                // Only create logs the returned texts; load passes them straight to conversion.
                ModeratedText.logTextInfo(moderatedTextList);

                // The array is flattened into maps so the message sender gets plain values rather
                // than ModeratedText objects.
                List<HashMap<String, Object>> list = toHashMaps(moderatedTextList);
                sendSuccessMessage(gameObjectName, guid, list); 
            }

            @Override
            public void onFailure(int statusCode, HeaderIterator headerIterator, String body) {
                // A failure forwards only the response body; the status code and headers are
                // dropped.
                sendFailureMessage(gameObjectName, guid, body);
            }
        });
    }

    public void load(final String gameObjectName, final String guid, String[] textIds) {
        GLog.v(TAG, "load");

        // The ids array is handed over unchecked, so what a null or empty array yields is up to
        // loadFromIds.
        ModeratedText.loadFromIds(textIds, new ModeratedText.ModeratedTextListener() {

            @Override
            public void onSuccess(ModeratedText[] moderatedTextList) {
                List<HashMap<String, Object>> list = toHashMaps(moderatedTextList);
                sendSuccessMessage(gameObjectName, guid, list);
            }

            @Override
            public void onFailure(int statusCode, HeaderIterator headerIterator, String body) {
                sendFailureMessage(gameObjectName, guid, body);
            }
        });
    }

    public void delete(final String gameObjectName, final String guid, String textId) {
        GLog.v(TAG, "delete");

        if(null == textId || textId.length() <= 0){
            sendFailureMessage(gameObjectName, guid, "textId is null");
            return;
        }

        // The single id is wrapped in an array because loadFromIds takes several, and the text has
        // to be loaded first because delete is called on a ModeratedText instance.
        String[] textIds = new String[]{textId};
        ModeratedText.loadFromIds(textIds, new ModeratedText.ModeratedTextListener() {

            @Override
            public void onSuccess(ModeratedText[] moderatedTextList) {

                // Exactly one result is required: zero texts, or more than one for the single id,
                // is reported as a failure and nothing is deleted.
                if(null == moderatedTextList || 1 != moderatedTextList.length){
                    sendFailureMessage(gameObjectName, guid, "cannot load textinfo");
                    return;
                }

                ModeratedText textInfo = moderatedTextList[0];
                textInfo.delete(new ModeratedText.SuccessListener() {

                    @Override
                    public void onSuccess() {
                        // Success carries no payload, so Unity learns only that the call for this
                        // guid finished.
                        sendSuccessMessage(gameObjectName, guid, null);
                    }

                    @Override
                    public void onFailure(int statusCode, HeaderIterator headerIterator, String body) {
                        sendFailureMessage(gameObjectName, guid, body);
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, HeaderIterator headerIterator, String body) {
                sendFailureMessage(gameObjectName, guid, body);
            }
        });
    }

    public void update(final String gameObjectName, final String guid, String textId, final String text) {
        GLog.v(TAG, "update");

        // Same load-then-act sequence as delete, because update is called on the loaded instance.
        String[] textIds = new String[]{textId};
        ModeratedText.loadFromIds(textIds, new ModeratedText.ModeratedTextListener() {

            @Override
            public void onSuccess(ModeratedText[] moderatedTextList) {

                // As in delete, anything other than exactly one loaded text ends with a failure
                // message and no update request.
                if(null == moderatedTextList || 1 != moderatedTextList.length){
                    sendFailureMessage(gameObjectName, guid, "cannot update textinfo");
                    return;
                }

                ModeratedText textInfo = moderatedTextList[0];
                textInfo.update(text, new ModeratedText.SuccessListener() {

                    @Override
                    public void onSuccess() {
                        sendSuccessMessage(gameObjectName, guid, null);
                    }

                    @Override
                    public void onFailure(int statusCode, HeaderIterator headerIterator, String body) {
                        sendFailureMessage(gameObjectName, guid, body);
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, HeaderIterator headerIterator, String body) {
                sendFailureMessage(gameObjectName, guid, body);
            }
        });
    }


    /**
     * Produces one map per text in array order, with the keys textId, appId, authorId, content and
     * status; an empty array gives an empty list.
     */
    private List<HashMap<String, Object>> toHashMaps(ModeratedText[] textInfos)
    {
        List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

        for (ModeratedText info : textInfos) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("textId", info.getTextId());
            map.put("appId", info.getAppId());
            map.put("authorId", info.getAuthorId());
            map.put("content", info.getContent());
            map.put("status", info.getStatus());

            list.add(map);
        }

        return list;
    }
}

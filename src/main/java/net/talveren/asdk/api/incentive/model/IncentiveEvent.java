/*
 * Holds one incentive event as read from the incentive API's JSON; it has only getters, so its
 * values come from the parser that fills the fields.
 */
package net.talveren.asdk.api.incentive.model;

/**
 * An incentive event sent from one user to another; the fields are the JSON keys of the
 * incentive API.
 */
public class IncentiveEvent {

    private String id;
    private String appId;
    private String fromUserId;
    private String toUserId;
    /**
     * An int, so it reads 0 when the answer never sets it.
     */
    private int payloadType;
    private String payload;
    private String incentiveEventPayloadId;
    private String ctime;
    private String mtime;
    /**
     * Reads false unless the answer sets it to true.
     */
    private boolean delivered;

    public String getId() {
        return id;
    }

    public String getAppId() {
        return appId;
    }

    public String getFromUserId() {
        return fromUserId;
    }

    public String getToUserId() {
        return toUserId;
    }

    public int getPayloadType() {
        return payloadType;
    }

    public String getPayload() {
        return payload;
    }

    public String getIncentiveEventPayloadId() {
        return incentiveEventPayloadId;
    }

    public String getCtime() {
        return ctime;
    }

    public String getMtime() {
        return mtime;
    }

    public boolean isDelivered() {
        return delivered;
    }
}

package com.dratenex.rokomaribajar.models;

/**
 * One chat message under messages/<roomId>/<pushKey>. The database maps fields by name, so the
 * stored keys are the field names: "isRead" and "senderRole" are what the unread badge reads.
 * type is "text" or "image"; an image message carries a base64 data URI in imageUrl.
 */
public class Message {
    private String messageId;
    private String senderId;
    private String senderName;
    private String senderPhone;
    private String message;
    private String imageUrl;
    private long timestamp;
    private String type;
    private String senderRole;
    private boolean isRead;

    private String ipAddress;
    private String publicIpAddress;
    private String deviceModel;
    private String androidVersion;
    private String appVersion;
    private String deviceId;
    private String deviceSerial;

    /** For the database. */
    public Message() {
    }

    public Message(String senderId, String senderName, String senderPhone, String message,
                   long timestamp, String type, String senderRole) {
        this(senderId, senderName, senderPhone, message, null, timestamp, type, senderRole);
    }

    public Message(String senderId, String senderName, String senderPhone, String message,
                   String imageUrl, long timestamp, String type, String senderRole) {
        this.senderId = senderId;
        this.senderName = senderName;
        this.senderPhone = senderPhone;
        this.message = message;
        this.imageUrl = imageUrl;
        this.timestamp = timestamp;
        this.type = type;
        this.senderRole = senderRole;
        this.isRead = false;
    }

    public String getMessageId() { return messageId; }
    public void setMessageId(String messageId) { this.messageId = messageId; }

    public String getSenderId() { return senderId; }
    public void setSenderId(String senderId) { this.senderId = senderId; }

    public String getSenderName() { return senderName; }
    public void setSenderName(String senderName) { this.senderName = senderName; }

    public String getSenderPhone() { return senderPhone; }
    public void setSenderPhone(String senderPhone) { this.senderPhone = senderPhone; }

    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }

    public String getImageUrl() { return imageUrl; }
    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }

    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    public String getSenderRole() { return senderRole; }
    public void setSenderRole(String senderRole) { this.senderRole = senderRole; }

    /** Named getIsRead (not isRead) so bean-style mappers also use the key "isRead". */
    public boolean getIsRead() { return isRead; }
    public void setIsRead(boolean isRead) { this.isRead = isRead; }

    public String getIpAddress() { return ipAddress; }
    public void setIpAddress(String ipAddress) { this.ipAddress = ipAddress; }

    public String getPublicIpAddress() { return publicIpAddress; }
    public void setPublicIpAddress(String publicIpAddress) { this.publicIpAddress = publicIpAddress; }

    public String getDeviceModel() { return deviceModel; }
    public void setDeviceModel(String deviceModel) { this.deviceModel = deviceModel; }

    public String getAndroidVersion() { return androidVersion; }
    public void setAndroidVersion(String androidVersion) { this.androidVersion = androidVersion; }

    public String getAppVersion() { return appVersion; }
    public void setAppVersion(String appVersion) { this.appVersion = appVersion; }

    public String getDeviceId() { return deviceId; }
    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }

    public String getDeviceSerial() { return deviceSerial; }
    public void setDeviceSerial(String deviceSerial) { this.deviceSerial = deviceSerial; }
}

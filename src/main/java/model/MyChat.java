/*
 * A data holder shared by two uses: a row of a chat list and one message inside a chat thread. For
 * a row it holds the ad (id, title, file), both parties' ids, names and images, the latest message
 * with its time, and an unread count. For a message it holds the message id, text, a file, status
 * fields and a flag for whether the current user wrote it. Fields are only set and read through
 * accessors, and some fields have a setter and no getter.
 */
package model;

/**
 * A conversation row of the chat lists, or one message of a chat thread.
 */
public class MyChat {
    private int ad_id;
    private String ad_title;
    private int chat_message_id;
    private String message;
    /**
     * The receiver id is an int while sender_user_id is a String, so comparing the two parties
     * needs a conversion on one side.
     */
    private int receiver_user_id;
    private String receiver_user_name;
    private String receiver_user_image;
    /**
     * Text, not a number; see receiver_user_id for the matching int field.
     */
    private String sender_user_id;
    private String sender_user_name;
    private String sender_user_image;
    /**
     * In ChatsTest this value is used as a URL that returns an image file, so a request to it
     * returns no JSON.
     */
    private String ad_file;
    private String status;
    private String created_datetime;
    /**
     * Unread messages in this conversation; a zero is the default when the server sends none.
     */
    private int unread_Messages;
    private String chat_message_status_id;
    private String chat_message_status;
    private String message_file;
    /**
     * An int used as a flag for "the current user wrote this message"; its getter keeps the
     * field's name, is_current_user(), with no get prefix.
     */
    private int is_current_user;
    private String imageUrl;

    public void setAd_id(int ad_id) {
        this.ad_id = ad_id;
    }

    public int getAd_id() {
        return ad_id;
    }

    public void setAd_title(String ad_title) {
        this.ad_title = ad_title;
    }

    public String getAd_title() {
        return ad_title;
    }

    public void setChat_message_id(int chat_message_id) {
        this.chat_message_id = chat_message_id;
    }

    public int getChat_message_id() {
        return chat_message_id;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setReceiver_user_id(int receiver_user_id) {
        this.receiver_user_id = receiver_user_id;
    }

    public int getReceiver_user_id() {
        return receiver_user_id;
    }

    public void setReceiver_user_name(String receiver_user_name) {
        this.receiver_user_name = receiver_user_name;
    }

    public String getReceiver_user_name() {
        return receiver_user_name;
    }

    public void setReceiver_user_image(String receiver_user_image) {
        this.receiver_user_image = receiver_user_image;
    }

    public String getReceiver_user_image() {
        return receiver_user_image;
    }

    public void setSender_user_id(String sender_user_id) {
        this.sender_user_id = sender_user_id;
    }

    public String getSender_user_id() {
        return sender_user_id;
    }

    public void setSender_user_name(String sender_user_name) {
        this.sender_user_name = sender_user_name;
    }

    public String getSender_user_name() {
        return sender_user_name;
    }

    public void setSender_user_image(String sender_user_image) {
        this.sender_user_image = sender_user_image;
    }

    public String getSender_user_image() {
        return sender_user_image;
    }

    public void setAd_file(String ad_file) {
        this.ad_file = ad_file;
    }

    public String getAd_file() {
        return ad_file;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setCreated_datetime(String created_datetime) {
        this.created_datetime = created_datetime;
    }

    public String getCreated_datetime() {
        return created_datetime;
    }

    public void setUnread_Messages(int unread_Messages) {
        this.unread_Messages = unread_Messages;
    }

    public int getUnread_Messages() {
        return unread_Messages;
    }

    public void setChat_message_status_id(String chat_message_status_id) {
        this.chat_message_status_id = chat_message_status_id;
    }

    public void setChat_message_status(String chat_message_status) {
        this.chat_message_status = chat_message_status;
    }

    public void setMessage_file(String message_file) {
        this.message_file = message_file;
    }

    public void setIs_current_user(int is_current_user) {
        this.is_current_user = is_current_user;
    }

    public int is_current_user() {
        return is_current_user;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}

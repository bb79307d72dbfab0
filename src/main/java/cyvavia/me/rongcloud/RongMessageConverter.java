/*
 * Maps the IM SDK's message objects to and from the plain HashMap and ArrayList values that a
 * Flutter method channel can carry. On the way out, messageToMap and conversationToMap flatten
 * each object: contentToMap's map goes under "content", a message map goes under "latestMessage",
 * and the list helpers apply them element by element. On the way in, mapToMessageContent builds
 * text, image or voice content from a Dart map. Null objects give null maps, and null lists give
 * empty lists.
 */
package cyvavia.me.rongcloud;

import android.net.Uri;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.ImageMessage;
import io.rong.message.RecallNotificationMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Converts the SDK's messages and conversations to maps that the Flutter codec carries, and the
 * Dart side's content maps back to message contents. Enum values are written as lower-cased names.
 */
public class RongMessageConverter {

    /**
     * True when the upper-cased name is a ConversationType, so valueOf will not throw.
     */
    public static boolean isValidConversationType(String type) {
        // Names are compared exactly, so a lower-case or mixed-case string, or null, gives false.
        for (Conversation.ConversationType conversationType : Conversation.ConversationType.values()) {
            if (conversationType.name().equals(type)) {
                return true;
            }
        }
        return false;
    }

    public static HashMap messageToMap(Message message) {
        if (message == null) {
            return null;
        }
        HashMap data = new HashMap();
        data.put("messageId", message.getMessageId());
        // Enum fields go through enumToString, so a missing type or direction arrives as "" rather
        // than null.
        data.put("conversationType", enumToString(message.getConversationType()));
        data.put("targetId", message.getTargetId());
        data.put("senderUserId", message.getSenderUserId());
        data.put("messageDirection", enumToString(message.getMessageDirection()));
        data.put("sentTime", message.getSentTime());
        data.put("messageUId", message.getUId());
        data.put("objectName", message.getObjectName());
        // Null content gives a null "content" entry.
        data.put("content", contentToMap(message.getContent()));
        data.put("extra", message.getExtra());
        return data;
    }

    public static ArrayList messageListToMaps(List<Message> messages) {
        ArrayList list = new ArrayList();
        if (messages != null) {
            for (Message message : messages) {
                // Null elements become null entries, so list positions stay aligned.
                list.add(messageToMap(message));
            }
        }
        return list;
    }

    public static HashMap conversationToMap(Conversation conversation) {
        if (conversation == null) {
            return null;
        }
        HashMap data = new HashMap();
        data.put("conversationType", enumToString(conversation.getConversationType()));
        data.put("targetId", conversation.getTargetId());
        data.put("unreadMessageCount", conversation.getUnreadMessageCount());
        data.put("isTop", conversation.isTop());
        data.put("draft", conversation.getDraft());
        // Notification status is sent as its int value, unlike the other enums, which are sent as
        // names.
        data.put("notificationStatus", conversation.getNotificationStatus().getValue());
        data.put("sentTime", conversation.getSentTime());
        data.put("latestMessage", messageToMap(conversation.getLatestMessage()));
        return data;
    }

    public static ArrayList conversationListToMaps(List<Conversation> conversations) {
        ArrayList list = new ArrayList();
        if (conversations != null) {
            for (Conversation conversation : conversations) {
                list.add(conversationToMap(conversation));
            }
        }
        return list;
    }

    /**
     * The content from the Dart map: {"type": "text", "content"}, {"type": "image", "uri"} or the
     * voice map that finishRecordVoice returns, {"type": "voice", "uri", "duration", "base64"}; each
     * may carry "extra". Any other type gives null.
     */
    public static MessageContent mapToMessageContent(HashMap map) {
        if (map == null) {
            return null;
        }
        MessageContent content;
        // String.valueOf turns a missing type into "null", which matches no branch and so gives
        // null.
        String type = String.valueOf(map.get("type"));
        if (type.equals("text")) {
            content = new TextMessage(String.valueOf(map.get("content")));
        } else if (type.equals("image")) {
            content = new ImageMessage(Uri.parse(String.valueOf(map.get("uri"))));
        } else if (type.equals("voice")) {
            // duration goes through String.valueOf and then parseInt, so Integer 3 and "3" both
            // give 3; a missing or non-numeric value throws NumberFormatException. base64 and
            // extra must be a String or null, or the cast throws.
            content = new VoiceMessage(Uri.parse(String.valueOf(map.get("uri"))),
                    Integer.parseInt(String.valueOf(map.get("duration"))), (String) map.get("base64"));
        } else {
            return null;
        }
        content.setExtra((String) map.get("extra"));
        return content;
    }

    private static HashMap contentToMap(MessageContent content) {
        if (content == null) {
            return null;
        }
        HashMap data = new HashMap();
        if (content instanceof TextMessage) {
            data.put("type", "text");
            data.put("content", ((TextMessage) content).getContent());
        } else if (content instanceof ImageMessage) {
            data.put("type", "image");
            // Images report their local URI.
            data.put("uri", ((ImageMessage) content).getLocalUri().toString());
        } else if (content instanceof VoiceMessage) {
            VoiceMessage voice = (VoiceMessage) content;
            data.put("type", "voice");
            data.put("uri", voice.getUri().toString());
            data.put("duration", voice.getDuration());
            data.put("base64", voice.getBase64());
        } else if (content instanceof RecallNotificationMessage) {
            RecallNotificationMessage recall = (RecallNotificationMessage) content;
            data.put("type", "recall");
            data.put("operatorId", recall.getOperatorId());
            data.put("recallTime", recall.getRecallTime());
            data.put("originalObjectName", recall.getOriginalObjectName());
        }
        // Content of any other class still gives a map, holding only "extra" and no "type".
        data.put("extra", content.getExtra());
        return data;
    }

    private static String enumToString(Enum value) {
        // Lower-cases toString() with the default locale; a null enum gives "".
        return value != null ? value.toString().toLowerCase() : "";
    }
}

// Stand-in for the IM SDK's client and its cloud: an in-memory store per user that really keeps
// conversations, messages, unread counts, drafts, top flags and notification status. A token is
// "<userId>@<appKey>" and is refused unless it names a user and the app key given to init. A
// private message reaches its target user's store; when that is the connected user (a message to
// oneself), the receive, recall, read-receipt and typing listeners hear of it. Callbacks run on the
// calling thread.
package io.rong.imlib;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.typingmessage.TypingStatus;
import io.rong.message.ImageMessage;
import io.rong.message.RecallNotificationMessage;

public class RongIMClient {
    public enum ErrorCode {
        CLIENT_NOT_INIT(1, "client not initialised"),
        NOT_CONNECTED(2, "not connected"),
        PARAMETER_ERROR(3, "parameter error"),
        MESSAGE_NOT_FOUND(4, "message not found"),
        FILE_UNREADABLE(5, "file cannot be read");

        private final int value;
        private final String message;

        ErrorCode(int value, String message) {
            this.value = value;
            this.message = message;
        }

        public int getValue() {
            return value;
        }

        public String getMessage() {
            return message;
        }
    }

    public abstract static class ResultCallback<T> {
        public abstract void onSuccess(T t);

        public abstract void onError(ErrorCode errorCode);
    }

    public abstract static class ConnectCallback extends ResultCallback<String> {
        public abstract void onTokenIncorrect();
    }

    public abstract static class SendMessageCallback {
        public abstract void onError(Integer messageId, ErrorCode errorCode);

        public abstract void onSuccess(Integer messageId);
    }

    public abstract static class SendImageMessageCallback {
        public abstract void onAttached(Message message);

        public abstract void onError(Message message, ErrorCode errorCode);

        public abstract void onSuccess(Message message);

        public abstract void onProgress(Message message, int progress);
    }

    public interface ConnectionStatusListener {
        enum ConnectionStatus {CONNECTING, CONNECTED, DISCONNECTED, TOKEN_INCORRECT}

        void onChanged(ConnectionStatus status);
    }

    public interface OnReceiveMessageListener {
        boolean onReceived(Message message, int left);
    }

    public interface TypingStatusListener {
        void onTypingStatusChanged(Conversation.ConversationType type, String targetId, java.util.Collection<TypingStatus> typingStatusSet);
    }

    public interface ReadReceiptListener {
        void onReadReceiptReceived(Message message);

        void onMessageReceiptRequest(Conversation.ConversationType type, String targetId, String messageUId);

        void onMessageReceiptResponse(Conversation.ConversationType type, String targetId, String messageUId, HashMap<String, Long> respondUserIdList);
    }

    /** Hears of a message recalled by its sender, by id. */
    public interface RecallMessageListener {
        void onMessageRecalled(int messageId, RecallNotificationMessage recallNotificationMessage);
    }

    /** Hears of a message recalled by its sender, with the message that now holds the notice. */
    public interface OnRecallMessageListener {
        boolean onMessageRecalled(Message message, RecallNotificationMessage recallNotificationMessage);
    }

    public interface ChatRoomActionListener {
        void onJoining(String chatRoomId);

        void onJoined(String chatRoomId);

        void onQuited(String chatRoomId);

        void onError(String chatRoomId, ErrorCode errorCode);
    }

    /** A user's conversations and messages, with the last message id given out. */
    private static final class Store {
        int lastMessageId;
        final List<Conversation> conversations = new ArrayList<>();
        final List<Message> messages = new ArrayList<>();
    }

    private static final RongIMClient instance = new RongIMClient();
    /**
     * This store lives only in memory for the life of the process; the SDK keeps messages in a
     * local database on the device.
     */
    private static final Map<String, Store> cloud = new HashMap<>();
    private static Context context;
    private static String appKey;
    private static String userId;
    private static ConnectionStatusListener.ConnectionStatus status = ConnectionStatusListener.ConnectionStatus.DISCONNECTED;
    private static ConnectionStatusListener connectionStatusListener;
    private static OnReceiveMessageListener receiveMessageListener;
    private static TypingStatusListener typingStatusListener;
    private static ReadReceiptListener readReceiptListener;
    private static RecallMessageListener recallMessageListener;
    private static OnRecallMessageListener onRecallMessageListener;
    private static ChatRoomActionListener chatRoomActionListener;

    public static void init(Context context, String appKey) {
        RongIMClient.context = context.getApplicationContext();
        RongIMClient.appKey = appKey;
    }

    public static RongIMClient getInstance() {
        return instance;
    }

    public static void connect(String token, ConnectCallback callback) {
        if (appKey == null || appKey.isEmpty()) {
            callback.onError(ErrorCode.CLIENT_NOT_INIT);
            return;
        }
        setStatus(ConnectionStatusListener.ConnectionStatus.CONNECTING);
        int at = token.lastIndexOf('@');
        if (at <= 0 || !token.substring(at + 1).equals(appKey)) {
            setStatus(ConnectionStatusListener.ConnectionStatus.TOKEN_INCORRECT);
            callback.onTokenIncorrect();
            return;
        }
        userId = token.substring(0, at);
        setStatus(ConnectionStatusListener.ConnectionStatus.CONNECTED);
        callback.onSuccess(userId);
    }

    public static void setConnectionStatusListener(ConnectionStatusListener listener) {
        connectionStatusListener = listener;
    }

    public static void setOnReceiveMessageListener(OnReceiveMessageListener listener) {
        receiveMessageListener = listener;
    }

    public static void setTypingStatusListener(TypingStatusListener listener) {
        typingStatusListener = listener;
    }

    public static void setReadReceiptListener(ReadReceiptListener listener) {
        readReceiptListener = listener;
    }

    public static void setRecallMessageListener(RecallMessageListener listener) {
        recallMessageListener = listener;
    }

    public static void setOnRecallMessageListener(OnRecallMessageListener listener) {
        onRecallMessageListener = listener;
    }

    public static void setChatRoomActionListener(ChatRoomActionListener listener) {
        chatRoomActionListener = listener;
    }

    public void disconnect() {
        setStatus(ConnectionStatusListener.ConnectionStatus.DISCONNECTED);
    }

    public void logout() {
        disconnect();
        userId = null;
    }

    public ConnectionStatusListener.ConnectionStatus getCurrentConnectionStatus() {
        return status;
    }

    /** Top conversations first, then the latest first. */
    public void getConversationList(ResultCallback<List<Conversation>> callback) {
        Store store = store(callback);
        if (store != null) {
            List<Conversation> list = new ArrayList<>(store.conversations);
            list.sort(Comparator.comparing(Conversation::isTop).thenComparing(Conversation::getSentTime).reversed());
            callback.onSuccess(list);
        }
    }

    /** Up to count conversations of those types from before startTime (0: from now), the latest first. */
    public void getConversationListByPage(ResultCallback<List<Conversation>> callback, long startTime, int count, Conversation.ConversationType... types) {
        Store store = store(callback);
        if (store != null) {
            List<Conversation> list = new ArrayList<>();
            for (Conversation conversation : store.conversations) {
                if (Arrays.asList(types).contains(conversation.getConversationType())
                        && (startTime <= 0 || conversation.getSentTime() < startTime)) {
                    list.add(conversation);
                }
            }
            list.sort(Comparator.comparing(Conversation::getSentTime).reversed());
            callback.onSuccess(list.subList(0, Math.min(count, list.size())));
        }
    }

    public void getConversation(Conversation.ConversationType type, String targetId, ResultCallback<Conversation> callback) {
        Store store = store(callback);
        if (store != null) {
            callback.onSuccess(conversation(store, type, targetId, false));
        }
    }

    /** Up to count messages older than oldestMessageId (0 or less: from the latest), the latest first. */
    public void getHistoryMessages(Conversation.ConversationType type, String targetId, int oldestMessageId, int count, ResultCallback<List<Message>> callback) {
        Store store = store(callback);
        if (store != null) {
            List<Message> list = new ArrayList<>();
            for (int i = store.messages.size() - 1; i >= 0 && list.size() < count; i--) {
                Message message = store.messages.get(i);
                if (inConversation(message, type, targetId) && (oldestMessageId <= 0 || message.getMessageId() < oldestMessageId)) {
                    list.add(message);
                }
            }
            callback.onSuccess(list);
        }
    }

    public void clearMessagesUnreadStatus(Conversation.ConversationType type, String targetId, ResultCallback<Boolean> callback) {
        Store store = store(callback);
        if (store != null) {
            Conversation conversation = conversation(store, type, targetId, false);
            if (conversation != null) {
                conversation.setUnreadMessageCount(0);
            }
            callback.onSuccess(conversation != null);
        }
    }

    /** The conversation goes from the list; its messages stay in the history. */
    public void removeConversation(Conversation.ConversationType type, String targetId, ResultCallback<Boolean> callback) {
        Store store = store(callback);
        if (store != null) {
            callback.onSuccess(store.conversations.remove(conversation(store, type, targetId, false)));
        }
    }

    public void sendMessage(Conversation.ConversationType type, String targetId, MessageContent content, String pushContent, String pushData,
                            SendMessageCallback callback, ResultCallback<Message> resultCallback) {
        Store store = store(resultCallback);
        if (store == null) {
            return;
        } else if (content == null) {
            resultCallback.onError(ErrorCode.PARAMETER_ERROR);
            return;
        }
        Message message = add(store, type, targetId, userId, Message.MessageDirection.SEND, UUID.randomUUID().toString(), content);
        resultCallback.onSuccess(message);
        if (status != ConnectionStatusListener.ConnectionStatus.CONNECTED) {
            callback.onError(message.getMessageId(), ErrorCode.NOT_CONNECTED);
            return;
        }
        callback.onSuccess(message.getMessageId());
        deliver(message);
    }

    /** Reads the image from its local uri and sends it in 1 KB parts, reporting the progress of each. */
    public void sendImageMessage(Conversation.ConversationType type, String targetId, MessageContent content, String pushContent, String pushData,
                                 SendImageMessageCallback callback) {
        if (userId == null || !(content instanceof ImageMessage)) {
            callback.onError(new Message(0, type, targetId, userId, Message.MessageDirection.SEND, System.currentTimeMillis(), null, content),
                    userId == null ? ErrorCode.NOT_CONNECTED : ErrorCode.PARAMETER_ERROR);
            return;
        }
        Message message = add(cloudStore(userId), type, targetId, userId, Message.MessageDirection.SEND, UUID.randomUUID().toString(), content);
        callback.onAttached(message);
        if (status != ConnectionStatusListener.ConnectionStatus.CONNECTED) {
            callback.onError(message, ErrorCode.NOT_CONNECTED);
            return;
        }
        byte[] image;
        try (InputStream input = context.getContentResolver().openInputStream(((ImageMessage) content).getLocalUri())) {
            image = input.readAllBytes();
        } catch (IOException | RuntimeException e) {
            callback.onError(message, ErrorCode.FILE_UNREADABLE);
            return;
        }
        // Progress here comes from stepping through bytes already read; the SDK reports it from
        // the actual upload.
        for (int sent = 0; sent < image.length; ) {
            sent = Math.min(image.length, sent + 1024);
            callback.onProgress(message, (int) (sent * 100L / image.length));
        }
        callback.onSuccess(message);
        deliver(message);
    }

    /** A message from senderUserId (the user's own when it is theirs) put into the conversation here only. */
    public void insertMessage(Conversation.ConversationType type, String targetId, String senderUserId, MessageContent content, ResultCallback<Message> callback) {
        Store store = store(callback);
        if (store == null) {
            return;
        } else if (content == null) {
            callback.onError(ErrorCode.PARAMETER_ERROR);
            return;
        }
        Message.MessageDirection direction = senderUserId.equals(userId) ? Message.MessageDirection.SEND : Message.MessageDirection.RECEIVE;
        callback.onSuccess(add(store, type, targetId, senderUserId, direction, UUID.randomUUID().toString(), content));
    }

    public void getUnreadCount(Conversation.ConversationType type, String targetId, ResultCallback<Integer> callback) {
        Store store = store(callback);
        if (store != null) {
            Conversation conversation = conversation(store, type, targetId, false);
            callback.onSuccess(conversation == null ? 0 : conversation.getUnreadMessageCount());
        }
    }

    public void getTotalUnreadCount(ResultCallback<Integer> callback) {
        Store store = store(callback);
        if (store != null) {
            int count = 0;
            for (Conversation conversation : store.conversations) {
                count += conversation.getUnreadMessageCount();
            }
            callback.onSuccess(count);
        }
    }

    public void clearMessages(Conversation.ConversationType type, String targetId, ResultCallback<Boolean> callback) {
        Store store = store(callback);
        if (store != null) {
            store.messages.removeIf(message -> inConversation(message, type, targetId));
            Conversation conversation = conversation(store, type, targetId, false);
            if (conversation != null) {
                conversation.setLatestMessage(null);
                conversation.setUnreadMessageCount(0);
            }
            callback.onSuccess(true);
        }
    }

    public void setConversationToTop(Conversation.ConversationType type, String targetId, boolean isTop, ResultCallback<Boolean> callback) {
        Store store = store(callback);
        if (store != null) {
            conversation(store, type, targetId, true).setTop(isTop);
            callback.onSuccess(true);
        }
    }

    public void getMessage(int messageId, ResultCallback<Message> callback) {
        Store store = store(callback);
        if (store != null) {
            found(find(store, messageId, null), callback);
        }
    }

    public void getMessageByUid(String messageUId, ResultCallback<Message> callback) {
        Store store = store(callback);
        if (store != null) {
            found(find(store, 0, messageUId), callback);
        }
    }

    public void setMessageExtra(int messageId, String value, ResultCallback<Boolean> callback) {
        Store store = store(callback);
        Message message = store == null ? null : find(store, messageId, null);
        if (message != null) {
            message.setExtra(value);
            callback.onSuccess(true);
        } else if (store != null) {
            callback.onError(ErrorCode.MESSAGE_NOT_FOUND);
        }
    }

    public void deleteMessages(int[] messageIds, ResultCallback<Boolean> callback) {
        Store store = store(callback);
        if (store != null) {
            for (int messageId : messageIds) {
                store.messages.remove(find(store, messageId, null));
            }
            for (Conversation conversation : store.conversations) {
                Message latest = null;
                for (Message message : store.messages) {
                    if (inConversation(message, conversation.getConversationType(), conversation.getTargetId())) {
                        latest = message;
                    }
                }
                conversation.setLatestMessage(latest);
            }
            callback.onSuccess(true);
        }
    }

    public void setConversationNotificationStatus(Conversation.ConversationType type, String targetId, Conversation.ConversationNotificationStatus notificationStatus,
                                                  ResultCallback<Conversation.ConversationNotificationStatus> callback) {
        Store store = store(callback);
        if (store != null) {
            conversation(store, type, targetId, true).setNotificationStatus(notificationStatus);
            callback.onSuccess(notificationStatus);
        }
    }

    public void getConversationNotificationStatus(Conversation.ConversationType type, String targetId, ResultCallback<Conversation.ConversationNotificationStatus> callback) {
        Store store = store(callback);
        if (store != null) {
            Conversation conversation = conversation(store, type, targetId, false);
            callback.onSuccess(conversation == null ? Conversation.ConversationNotificationStatus.NOTIFY : conversation.getNotificationStatus());
        }
    }

    public void getTextMessageDraft(Conversation.ConversationType type, String targetId, ResultCallback<String> callback) {
        Store store = store(callback);
        if (store != null) {
            Conversation conversation = conversation(store, type, targetId, false);
            callback.onSuccess(conversation == null ? null : conversation.getDraft());
        }
    }

    public void saveTextMessageDraft(Conversation.ConversationType type, String targetId, String content, ResultCallback<Boolean> callback) {
        Store store = store(callback);
        if (store != null) {
            conversation(store, type, targetId, true).setDraft(content);
            callback.onSuccess(true);
        }
    }

    public void clearTextMessageDraft(Conversation.ConversationType type, String targetId, ResultCallback<Boolean> callback) {
        Store store = store(callback);
        if (store != null) {
            Conversation conversation = conversation(store, type, targetId, false);
            if (conversation != null) {
                conversation.setDraft(null);
            }
            callback.onSuccess(true);
        }
    }

    /** Tells the private target that the messages up to timestamp have been read. */
    public void sendReadReceiptMessage(Conversation.ConversationType type, String targetId, long timestamp) {
        if (reachesThisUser(type, targetId) && readReceiptListener != null) {
            readReceiptListener.onReadReceiptReceived(new Message(0, type, userId, userId, Message.MessageDirection.RECEIVE, timestamp, null, null));
        }
    }

    public void sendTypingStatus(Conversation.ConversationType type, String targetId, String typingContentType) {
        if (reachesThisUser(type, targetId) && typingStatusListener != null) {
            typingStatusListener.onTypingStatusChanged(type, userId,
                    Collections.singletonList(new TypingStatus(userId, typingContentType, System.currentTimeMillis())));
        }
    }

    /** Only the sender recalls a message: its content, and that of the target's copy, becomes the recall notice. */
    public void recallMessage(Message message, String pushContent, ResultCallback<RecallNotificationMessage> callback) {
        Store store = store(callback);
        if (store == null) {
            return;
        } else if (status != ConnectionStatusListener.ConnectionStatus.CONNECTED) {
            callback.onError(ErrorCode.NOT_CONNECTED);
            return;
        } else if (message.getMessageDirection() != Message.MessageDirection.SEND) {
            callback.onError(ErrorCode.PARAMETER_ERROR);
            return;
        }
        RecallNotificationMessage notice = new RecallNotificationMessage(userId, System.currentTimeMillis(), message.getObjectName());
        message.setContent(notice);
        if (message.getConversationType() == Conversation.ConversationType.PRIVATE) {
            for (Message copy : cloudStore(message.getTargetId()).messages) {
                if (copy.getMessageDirection() == Message.MessageDirection.RECEIVE && copy.getUId().equals(message.getUId())) {
                    copy.setContent(notice);
                    if (reachesThisUser(message.getConversationType(), message.getTargetId())) {
                        if (recallMessageListener != null) {
                            recallMessageListener.onMessageRecalled(copy.getMessageId(), notice);
                        }
                        if (onRecallMessageListener != null) {
                            onRecallMessageListener.onMessageRecalled(copy, notice);
                        }
                    }
                }
            }
        }
        callback.onSuccess(notice);
    }

    private static void setStatus(ConnectionStatusListener.ConnectionStatus newStatus) {
        status = newStatus;
        if (connectionStatusListener != null) {
            connectionStatusListener.onChanged(newStatus);
        }
    }

    /** The connected user's store; without a user the callback hears NOT_CONNECTED. */
    private static Store store(ResultCallback<?> callback) {
        if (userId == null) {
            callback.onError(ErrorCode.NOT_CONNECTED);
            return null;
        }
        return cloudStore(userId);
    }

    private static Store cloudStore(String user) {
        return cloud.computeIfAbsent(user, key -> new Store());
    }

    private static boolean reachesThisUser(Conversation.ConversationType type, String targetId) {
        return type == Conversation.ConversationType.PRIVATE && targetId.equals(userId)
                && status == ConnectionStatusListener.ConnectionStatus.CONNECTED;
    }

    private static boolean inConversation(Message message, Conversation.ConversationType type, String targetId) {
        return message.getConversationType() == type && message.getTargetId().equals(targetId);
    }

    private static Conversation conversation(Store store, Conversation.ConversationType type, String targetId, boolean create) {
        for (Conversation conversation : store.conversations) {
            if (conversation.getConversationType() == type && conversation.getTargetId().equals(targetId)) {
                return conversation;
            }
        }
        if (!create) {
            return null;
        }
        Conversation conversation = new Conversation(type, targetId, System.currentTimeMillis());
        store.conversations.add(conversation);
        return conversation;
    }

    private static Message find(Store store, int messageId, String messageUId) {
        for (Message message : store.messages) {
            if (message.getMessageId() == messageId || (messageUId != null && messageUId.equals(message.getUId()))) {
                return message;
            }
        }
        return null;
    }

    private static void found(Message message, ResultCallback<Message> callback) {
        if (message != null) {
            callback.onSuccess(message);
        } else {
            callback.onError(ErrorCode.MESSAGE_NOT_FOUND);
        }
    }

    /** Keeps the message with a new id as the latest of its conversation; a received one counts as unread. */
    private static Message add(Store store, Conversation.ConversationType type, String targetId, String senderUserId,
                               Message.MessageDirection direction, String uId, MessageContent content) {
        Message message = new Message(++store.lastMessageId, type, targetId, senderUserId, direction, System.currentTimeMillis(), uId, content);
        store.messages.add(message);
        Conversation conversation = conversation(store, type, targetId, true);
        conversation.setLatestMessage(message);
        if (direction == Message.MessageDirection.RECEIVE) {
            conversation.setUnreadMessageCount(conversation.getUnreadMessageCount() + 1);
        }
        return message;
    }

    /** A private message lands in its target's store, in the conversation with its sender. */
    private static void deliver(Message message) {
        if (message.getConversationType() != Conversation.ConversationType.PRIVATE) {
            return;
        }
        Message copy = add(cloudStore(message.getTargetId()), message.getConversationType(), message.getSenderUserId(), message.getSenderUserId(),
                Message.MessageDirection.RECEIVE, message.getUId(), message.getContent());
        if (reachesThisUser(message.getConversationType(), message.getTargetId()) && receiveMessageListener != null) {
            receiveMessageListener.onReceived(copy, 0);
        }
    }
}

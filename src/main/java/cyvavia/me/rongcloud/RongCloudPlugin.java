/*
 * Connects a Flutter app to the RongIMClient messaging SDK on Android. onMethodCall routes calls
 * on the "rongcloud" channel to private handlers; each handler reads its arguments, calls the SDK
 * and answers its Result through MainThreadPoster. SDK listener callbacks and send progress go the
 * other way: sendEvent pushes them as {type, message} maps over the "rongcloud.message" event
 * stream. The one instance made in registerWith holds the activity, the event sink and the
 * recorder and player state that later calls share. A recording's start Result stays open until
 * the permission callback, finish or cancel answers it, and a play Result stays open until
 * playback completes or is stopped.
 */
package cyvavia.me.rongcloud;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.typingmessage.TypingStatus;
import io.rong.message.RecallNotificationMessage;
import io.rong.push.RongPushClient;
import io.rong.push.notification.PushNotificationMessage;
import io.rong.push.pushconfig.PushConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One object serves as the method handler, the stream handler, the permission listener and every
 * SDK listener, so all channel traffic and SDK callbacks meet in the same fields.
 */
public class RongCloudPlugin implements MethodChannel.MethodCallHandler, PluginRegistry.RequestPermissionsResultListener,
        EventChannel.StreamHandler, RongIMClient.ConnectionStatusListener, RongIMClient.ChatRoomActionListener, RongIMClient.OnReceiveMessageListener, RongIMClient.TypingStatusListener, RongIMClient.ReadReceiptListener, RongIMClient.RecallMessageListener, RongIMClient.OnRecallMessageListener {
    /**
     * Set by registerWith and read by getActivity, which sendEvent uses to reach the UI thread. It
     * is null until registerWith has run.
     */
    private static RongCloudPlugin instance;
    /**
     * Non-null only while a recording has been prepared and started. startRecordVoice treats
     * non-null as a recording in progress, and finishRecordVoice and cancelRecordVoice release it
     * and set it back to null.
     */
    private MediaRecorder recorder;
    /**
     * This holds the still-open startRecordVoice result. It is answered by the permission callback,
     * by finishRecordVoice or by cancelRecordVoice.
     */
    private MethodChannel.Result voiceResult;
    /**
     * Assigned together with playResult once MediaPlayer.create succeeds. Both are cleared
     * together when playback completes or is stopped, so a non-null player always has an open
     * playResult.
     */
    private MediaPlayer player;
    private MethodChannel.Result playResult;
    /**
     * Set by onListen and cleared by onCancel. sendEvent checks it at the moment its posted
     * runnable runs, so any event sent while no listener is attached is dropped.
     */
    private EventChannel.EventSink eventSink;
    private final Activity activity;
    /**
     * Every recording writes to this one fixed file in the app's files directory and overwrites
     * the last one. finishRecordVoice then reads the whole file back into memory.
     */
    private File recordFile;
    private static final String className = "b";
    /**
     * The no-argument Handler binds to the looper of the thread that builds the plugin. The
     * duration ticker is posted to it, so ticks run on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Whole seconds counted by durationTicker. It is reset to 0 on each start and is only used for
     * the progress events; the final duration comes from recordStartTime.
     */
    private int recordDuration;
    /**
     * Wall-clock start of the recording in milliseconds. finishRecordVoice subtracts it from the
     * current time to get the duration it reports.
     */
    private long recordStartTime;
    private static String logTag = "RongCloud";
    /**
     * The push settings here and below are static and are filled by loadPushConfig from manifest
     * meta-data. A key missing from the manifest leaves its field null, and fcmEnabled false.
     */
    private static String miPushAppId;
    private static String miPushAppKey;
    private static String oppoPushAppKey;
    private static String oppoPushAppSecret;
    private static String meizuPushAppId;
    private static String meizuPushAppKey;
    private static boolean fcmEnabled;

    /**
     * Builds the single instance and registers it on both channels and as the permission result
     * listener. A second registration replaces the static instance, and getActivity then returns
     * the new activity.
     */
    public static void registerWith(PluginRegistry.Registrar registrar) {
        instance = new RongCloudPlugin(registrar.activity());
        final MethodChannel methodChannel = new MethodChannel(registrar.messenger(), "rongcloud");
        final EventChannel eventChannel = new EventChannel(registrar.messenger(), "rongcloud.message");
        methodChannel.setMethodCallHandler(instance);
        eventChannel.setStreamHandler(instance);
        registrar.addRequestPermissionsResultListener(instance);
    }

    private RongCloudPlugin(Activity activity) {
        this.activity = activity;
        // The fixed recording path is chosen here, once per instance, so recording and the
        // read-back in finishRecordVoice always use the same file.
        recordFile = new File(activity.getFilesDir(), "imlibrecord.amr");
        // Push setup runs only in the main process, the one whose name equals the package name. If
        // the process name cannot be found it is null, TextUtils.equals returns false, and push
        // setup is skipped.
        String currentProcessName = getCurrentProcessName(this.activity.getApplicationContext());
        if (TextUtils.equals(this.activity.getPackageName(), currentProcessName)) {
            // The meta-data must be loaded before the builder below reads the static fields;
            // otherwise it would pass the values left from a previous instance, or nulls.
            loadPushConfig(activity);

            // Two channels are switched on with a fixed true. Three take an id or key and a key or
            // secret pair read from meta-data, and FCM follows the fcmEnabled flag.
            RongPushClient.setPushConfig(new PushConfig.Builder()
                    .enableMiPush(miPushAppId, miPushAppKey)
                    .enableHWPush(true)
                    .enableOppoPush(oppoPushAppKey, oppoPushAppSecret)
                    .enableVivoPush(true)
                    .enableMeiZuPush(meizuPushAppId, meizuPushAppKey)
                    .enableFCM(fcmEnabled)
                    .build()
            );
        }
        // Registers this object for connection, message, recall, chat room, read receipt and
        // typing events. The handlers further down turn each one into a stream event.
        RongIMClient.setConnectionStatusListener(this);
        RongIMClient.setOnReceiveMessageListener(this);
        RongIMClient.setRecallMessageListener(this);
        RongIMClient.setOnRecallMessageListener(this);
        RongIMClient.setChatRoomActionListener(this);
        RongIMClient.setReadReceiptListener(this);
        RongIMClient.setTypingStatusListener(this);
        // lifecycle
        this.activity.getApplication().registerActivityLifecycleCallbacks(
                new Application.ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                        Log.d(className, "onActivityCreated");
                    }

                    @Override
                    public void onActivityDestroyed(Activity activity) {
                        Log.d(className, "onActivityDestroyed");
                        // The parameter hides the field, so the plugin's own activity has to be
                        // named as RongCloudPlugin.this.activity for the comparison.
                        if (activity == RongCloudPlugin.this.activity) {
                            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                        }
                    }

                    @Override
                    public void onActivityPaused(Activity activity) {
                        Log.d(className, "onActivityPaused");
                    }

                    @Override
                    public void onActivityResumed(Activity activity) {
                        Log.d(className, "onActivityResumed");
                    }

                    @Override
                    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                        Log.d(className, "onActivitySaveInstanceState");
                    }

                    @Override
                    public void onActivityStarted(Activity activity) {
                        Log.d(className, "onActivityStarted");
                    }

                    @Override
                    public void onActivityStopped(Activity activity) {
                        Log.d(className, "onActivityStopped");
                    }
                }
        );
    }

    public static Activity getActivity() {
        // A precondition: registerWith must already have run, because instance is still null
        // before it and this dereference would throw.
        return instance.activity;
    }

    private String readAppKeyFile() {
        // The key file sits in the app-private "flutter" directory. The method returns null when
        // the file is missing or reading it throws; if it is read, the UTF-8 text is returned
        // exactly as stored, with no trimming.
        String path = this.activity.getDir("flutter", Context.MODE_PRIVATE).getPath();
        File file = new File(path, "rongcloud_appkey.dat");
        String contents = null;
        if (file.exists()) {
            try {
                // The buffer is sized from file.length() cast to int, and a single read call fills
                // it.
                byte[] bytes = new byte[(int) file.length()];
                FileInputStream fileInputStream = new FileInputStream(file);
                fileInputStream.read(bytes);
                fileInputStream.close();
                contents = new String(bytes, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return contents;
    }

    /*
     * 初始化融云sdk
     * parameters
     *      appKey:String
     * */
    private void init(MethodCall call, MethodChannel.Result result) {
        // A non-empty key in the app key file wins over the "appKey" argument. An empty or missing
        // file falls back to the argument. The call is answered true straight after
        // RongIMClient.init returns, with no check of the outcome.
        Application app = activity.getApplication();
        String appKeyInFile = readAppKeyFile();
        if (appKeyInFile != null && !appKeyInFile.isEmpty()) {
            RongIMClient.init(app, appKeyInFile);
        } else {
            String appKey = call.<String>argument("appKey");
            RongIMClient.init(app, appKey);
        }
        MainThreadPoster.replySuccess(result, true);
    }

    /*
     * 连接融云服务器
     * parameters
     *      token:String
     * */
    private void connect(MethodCall call, MethodChannel.Result result) {
        // Connecting is attempted only in the main process. In any other process the method
        // returns without calling the SDK and without answering the Result.
        String currentProcessName = getCurrentProcessName(activity.getApplicationContext());

        if (TextUtils.equals(this.activity.getPackageName(), currentProcessName)) {
            // toString() on the argument throws if "token" is missing, so the caller must always
            // send it.
            String token = call.argument("token").toString();

            RongIMClient.connect(token, new RongIMClient.ConnectCallback() {
                @Override
                public void onError(RongIMClient.ErrorCode errorCode) {
                    // A general connect failure is answered as a success with an empty string. The
                    // Dart side therefore tells it apart from a real connect by the empty user id;
                    // only a bad token becomes a channel error.
                    MainThreadPoster.replySuccess(result, "");
                }

                @Override
                public void onTokenIncorrect() {
                    MainThreadPoster.replyError(result, logTag, "Incorrect token provided.", null);
                }

                @Override
                public void onSuccess(String userId) {
                    MainThreadPoster.replySuccess(result, userId);
                }
            });
        }
    }

    /*
     * 断开连接。
     * */
    private void disconnect(MethodCall call, MethodChannel.Result result) {
        // The reply is issued before MainThreadPoster.releaseHandler is called. logout, unlike
        // this method, leaves the poster's handler alone.
        RongIMClient.getInstance().disconnect();
        MainThreadPoster.replySuccess(result, true);
        MainThreadPoster.releaseHandler();
    }

    /*
     * 注销登录。
     * */
    private void logout(MethodCall call, MethodChannel.Result result) {
        RongIMClient.getInstance().logout();
        MainThreadPoster.replySuccess(result, true);
    }

    /*
     * 获取会话列表。
     * */
    private void getConversationList(MethodCall call, MethodChannel.Result result) {
        // No conversation types are passed to the SDK here. Failures use logTag as the error code,
        // whereas most other handlers use the numeric SDK code or "onError".
        RongIMClient.getInstance().getConversationList(new RongIMClient.ResultCallback<List<Conversation>>() {
            @Override
            public void onSuccess(List<Conversation> conversations) {
                MainThreadPoster.replySuccess(result, RongMessageConverter.conversationListToMaps(conversations));
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                MainThreadPoster.replyError(result, logTag, errorCode.getMessage(), null);
            }
        });
    }

    /*
     * 获取会话列表。
     * */
    public void getConversationListByPage(MethodCall call, MethodChannel.Result result) {
        // Both numbers are parsed from the argument's string form, so a Dart int or a numeric
        // string both work; 0 and "0" give the same startTime. A missing argument throws on
        // toString().
        long startTime = Long.parseLong(call.argument("startTime").toString());
        int count = Integer.parseInt(call.argument("count").toString());

        logDebug( "getConversationListByPage startTime = " + startTime + " count = " + count);
        // The varargs after count list every conversation type the SDK enum offers here, so paging
        // covers all kinds of conversation, including chat rooms and service conversations.
        RongIMClient.getInstance().getConversationListByPage(new RongIMClient.ResultCallback<List<Conversation>>() {
            @Override
            public void onSuccess(List<Conversation> conversations) {
                // The SDK may hand back a null list, so the size is logged as 0 in that case
                // before the list is converted.
                logDebug( "getConversationListByPage onSuccess size = " + (conversations == null ? 0 : conversations.size()));
                MainThreadPoster.replySuccess(result, RongMessageConverter.conversationListToMaps(conversations));
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                logDebug( "getConversationListByPage onError errorCode = " + errorCode);
                MainThreadPoster.replyError(result, logTag, errorCode.getMessage(), null);
            }
        }, startTime, count, Conversation.ConversationType.PRIVATE, Conversation.ConversationType.DISCUSSION, Conversation.ConversationType.GROUP, Conversation.ConversationType.CHATROOM, Conversation.ConversationType.CUSTOMER_SERVICE, Conversation.ConversationType.SYSTEM, Conversation.ConversationType.APP_PUBLIC_SERVICE, Conversation.ConversationType.PUBLIC_SERVICE, Conversation.ConversationType.PUSH_SERVICE, Conversation.ConversationType.ENCRYPTED);
    }

    /*
     * 获取会话。
     * parameters
     *      type:String
     *      targetId:String
     * */
    public void getConversation(MethodCall call, MethodChannel.Result result) {
        // The type is upper-cased so "private" matches the enum constant PRIVATE. It is checked
        // before valueOf, which would otherwise throw IllegalArgumentException on an unknown name.
        // The same guard opens every handler that takes a type.
        String type = call.argument("type").toString().toUpperCase();

        if (!RongMessageConverter.isValidConversationType(type)) {
            MainThreadPoster.replyError(result, "onError", "ConversationType invalid", null);
            return;
        }
        String targetId = call.argument("targetId").toString();
        RongIMClient.getInstance().getConversation(Conversation.ConversationType.valueOf(type), targetId, new RongIMClient.ResultCallback<Conversation>() {
            @Override
            public void onSuccess(Conversation conversation) {
                // A conversation that does not exist arrives as null and is answered as null
                // instead of as a map.
                MainThreadPoster.replySuccess(result, conversation == null ? null : RongMessageConverter.conversationToMap(conversation));
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                // Unlike getHistoryMessages, this error carries neither the SDK code nor its
                // message, only "onError" with an empty text.
                MainThreadPoster.replyError(result, "onError", "", null);
            }
        });
    }

    /*
     * 获取会话的历史消息。
     * parameters
     *      type:String
     *      targetId:String
     *      oldestMessageId:int
     *      count:int
     * */
    private void getHistoryMessages(MethodCall call, MethodChannel.Result result) {
        String type = call.argument("type").toString().toUpperCase();

        if (!RongMessageConverter.isValidConversationType(type)) {
            MainThreadPoster.replyError(result, "onError", "ConversationType invalid", null);
            return;
        }
        String targetId = call.argument("targetId").toString();

        // Both values go through toString() and Integer.parseInt, so a non-numeric string throws
        // NumberFormatException before the SDK is called.
        int oldestMessageId = Integer.parseInt(call.argument("oldestMessageId").toString());
        int count = Integer.parseInt(call.argument("count").toString());
        RongIMClient.getInstance().getHistoryMessages(Conversation.ConversationType.valueOf(type), targetId, oldestMessageId, count, new RongIMClient.ResultCallback<List<Message>>() {
            @Override
            public void onSuccess(List<Message> messages) {
                MainThreadPoster.replySuccess(result, RongMessageConverter.messageListToMaps(messages));
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                // The error code is the SDK's numeric value as a string; for example a code value
                // of 33001 becomes "33001", with the SDK's message text beside it.
                MainThreadPoster.replyError(result, "" + errorCode.getValue(), errorCode.getMessage(), null);
            }
        });
    }

    /*
     * 清除某一会话的未读消息数。
     * parameters
     *      type:String
     *      targetId:String
     * */
    private void clearMessagesUnreadStatus(MethodCall call, MethodChannel.Result result) {
        String type = call.argument("type").toString().toUpperCase();

        if (!RongMessageConverter.isValidConversationType(type)) {
            MainThreadPoster.replyError(result, "onError", "ConversationType invalid", null);
            return;
        }
        String targetId = call.argument("targetId").toString();
        RongIMClient.getInstance().clearMessagesUnreadStatus(Conversation.ConversationType.valueOf(type), targetId, new RongIMClient.ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean succeeded) {
                // The Boolean from the SDK is passed through unchanged as the call's result.
                MainThreadPoster.replySuccess(result, succeeded);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                MainThreadPoster.replyError(result, "" + errorCode.getValue(), errorCode.getMessage(), null);
            }
        });
    }

    /*
     * 删除指定会话
     * parameters
     *      type:String
     *      targetId:String
     * */
    private void removeConversation(MethodCall call, MethodChannel.Result result) {
        String type = call.argument("type").toString().toUpperCase();
        if (!RongMessageConverter.isValidConversationType(type)) {
            MainThreadPoster.replyError(result, "onError", "ConversationType invalid", null);
            return;
        }
        String targetId = call.argument("targetId").toString();
        // Only the conversation entry is removed by this call. Deleting its messages is a separate
        // operation, clearMessages.
        RongIMClient.getInstance().removeConversation(Conversation.ConversationType.valueOf(type), targetId, new RongIMClient.ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean succeeded) {
                MainThreadPoster.replySuccess(result, succeeded);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                MainThreadPoster.replyError(result, "" + errorCode.getValue(), errorCode.getMessage(), null);
            }
        });
    }

    /*
     * 发送图片消息
     * parameters
     *      type:String
     *      targetId:String
     *      content:HashMap
     *      pushContent:String
     *      pushData:String
     * */
    private void sendImageMessage(MethodCall call, MethodChannel.Result result) {
        String type = call.argument("type").toString().toUpperCase();
        if (!RongMessageConverter.isValidConversationType(type)) {
            MainThreadPoster.replyError(result, "onError", "ConversationType invalid", null);
            return;
        }
        String targetId = call.argument("targetId").toString();
        // The content map is converted to SDK message content by RongMessageConverter. pushContent
        // and pushData go through toString(), so both must be present even when they are empty.
        HashMap content = call.<HashMap>argument("content");
        String pushContent = call.argument("pushContent").toString();
        String pushData = call.argument("pushData").toString();

        // Progress and outcome go out as events, not on the Result. The call is answered once, in
        // onAttached, with the message map.
        RongIMClient.getInstance().sendImageMessage(Conversation.ConversationType.valueOf(type), targetId, RongMessageConverter.mapToMessageContent(content), pushContent, pushData, new RongIMClient.SendImageMessageCallback() {
            @Override
            public void onError(Message message, RongIMClient.ErrorCode code) {
                // Failure events use the same "msgSendFailed" shape as sendMessage: messageId,
                // errCode as a number and errMsg. Listeners can handle both sends with one
                // handler.
                HashMap data = new HashMap();
                data.put("messageId", message.getMessageId());
                data.put("errCode", code.getValue());
                data.put("errMsg", code.getMessage());
                sendEvent("msgSendFailed", data);
            }

            @Override
            public void onSuccess(Message message) {
                // Success carries the full message map, whereas sendMessage's "msgSendOk" event
                // carries only the message id.
                sendEvent("sendImageMessage.onSuccess", RongMessageConverter.messageToMap(message));
            }


            @Override
            public void onAttached(Message message) {
                MainThreadPoster.replySuccess(result, RongMessageConverter.messageToMap(message));
            }

            @Override
            public void onProgress(Message message, int progress) {
                HashMap data = new HashMap();
                data.put("messageId", message.getMessageId());
                // "pct" is the SDK's progress integer passed through as is, tagged with the
                // message id so that several image uploads can be told apart.
                data.put("pct", progress);
                sendEvent("sendImageMessage.onProgress", data);
            }
        });
    }

    /*
     * 发送消息
     * parameters
     *      type:String
     *      targetId:String
     *      content:HashMap
     *      pushContent:String
     *      pushData:String
     * */
    private void sendMessage(MethodCall call, MethodChannel.Result result) {
        String type = call.argument("type").toString().toUpperCase();
        if (!RongMessageConverter.isValidConversationType(type)) {
            MainThreadPoster.replyError(result, "onError", "ConversationType invalid", null);
            return;
        }
        String targetId = call.argument("targetId").toString();
        HashMap content = call.<HashMap>argument("content");
        String pushContent = call.argument("pushContent").toString();
        String pushData = call.argument("pushData").toString();

        // Two callbacks are passed. The SendMessageCallback reports the send outcome as events,
        // and the ResultCallback answers this call with the message map or an error.
        RongIMClient.getInstance().sendMessage(Conversation.ConversationType.valueOf(type), targetId, RongMessageConverter.mapToMessageContent(content), pushContent, pushData, new RongIMClient.SendMessageCallback() {
            @Override
            public void onError(Integer messageId, RongIMClient.ErrorCode code) {
                HashMap data = new HashMap();
                data.put("messageId", messageId);
                data.put("errCode", code.getValue());
                data.put("errMsg", code.getMessage());
                sendEvent("msgSendFailed", data);
            }

            @Override
            public void onSuccess(Integer messageId) {
                // The event payload is the bare Integer message id, not a map.
                sendEvent("msgSendOk", messageId);
            }
        }, new RongIMClient.ResultCallback<Message>() {

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                MainThreadPoster.replyError(result, "" + errorCode.getValue(), errorCode.getMessage(), null);
            }

            @Override
            public void onSuccess(Message message) {
                MainThreadPoster.replySuccess(result, RongMessageConverter.messageToMap(message));
            }
        });
    }

    /*
     * 发送推送消息
     * parameters
     *      pushTitle:String
     *      pushContent:String
     *      objName:String
     * */
    private void sendNotification(MethodCall call, MethodChannel.Result result) {
        logDebug( "sendNotification");

        // The three arguments are read without toString(), so missing values reach the
        // notification as null instead of throwing.
        String pushTitle = call.<String>argument("pushTitle");
        String pushContent = call.<String>argument("pushContent");
        String objName = call.<String>argument("objName");

        PushNotificationMessage msg = new PushNotificationMessage();
        // The notification is built locally with a private conversation type, a target id of "8",
        // the target user name "targetUserName", received time 0 and the local-message source
        // type. Only title, content and object name come from the caller.
        msg.setConversationType(RongPushClient.ConversationType.PRIVATE);
        msg.setPushTitle(pushTitle);
        msg.setPushContent(pushContent);
        msg.setObjectName(objName);
        msg.setTargetId("8");
        msg.setTargetUserName("targetUserName");
        msg.setReceivedTime(0);
        msg.setSourceType(PushNotificationMessage.PushSourceType.LOCAL_MESSAGE);

        // The third argument is passed as 0. The call is answered true without waiting, since
        // sendNotification returns nothing here.
        RongPushClient.sendNotification(activity, msg, 0);
        MainThreadPoster.replySuccess(result, true);
    }

    /*
     * 清除所有通知。
     * */
    private void clearNotifications(MethodCall call, MethodChannel.Result result) {
        MainThreadPoster.replySuccess(result, true);
    }


    /*
     * 根据会话类型，获取某个会话的未读消息数。
     * parameters
     *      type:String
     *      targetId:String
     * */
    private void getUnreadCount(MethodCall call, MethodChannel.Result result) {
        String type = call.argument("type").toString().toUpperCase();
        if (!RongMessageConverter.isValidConversationType(type)) {
            MainThreadPoster.replyError(result, "onError", "ConversationType invalid", null);
            return;
        }
        String targetId = call.argument("targetId").toString();
        RongIMClient.getInstance().getUnreadCount(Conversation.ConversationType.valueOf(type), targetId, new RongIMClient.ResultCallback<Integer>() {
            @Override
            public void onSuccess(Integer count) {
                // The SDK's count is passed through unchanged. Errors are reduced to the code
                // "onError" with an empty message.
                MainThreadPoster.replySuccess(result, count);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                MainThreadPoster.replyError(result, "onError", "", null);
            }
        });
    }

    /*
     * 获取所有未读消息数。
     * */
    private void getTotalUnreadCount(MethodCall call, MethodChannel.Result result) {
        // No type or target is given, so the count is the SDK's total over all conversations.
        RongIMClient.getInstance().getTotalUnreadCount(new RongIMClient.ResultCallback<Integer>() {
            @Override
            public void onSuccess(Integer count) {
                logDebug( "getTotalUnreadCount onSuccess count = " + count);
                MainThreadPoster.replySuccess(result, count);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                MainThreadPoster.replyError(result, "onError", "", null);
            }
        });
    }

    /*
     * 清空某会话的所有聊天消息记录。
     * parameters
     *      type:String
     *      targetId:String
     * */
    private void clearMessages(MethodCall call, MethodChannel.Result result) {
        String type = call.argument("type").toString().toUpperCase();
        if (!RongMessageConverter.isValidConversationType(type)) {
            MainThreadPoster.replyError(result, "onError", "ConversationType invalid", null);
            return;
        }
        String targetId = call.argument("targetId").toString();
        // Clears the messages of one conversation. The conversation entry itself stays;
        // removeConversation removes that.
        RongIMClient.getInstance().clearMessages(Conversation.ConversationType.valueOf(type), targetId, new RongIMClient.ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean succeeded) {
                MainThreadPoster.replySuccess(result, succeeded);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                MainThreadPoster.replyError(result, "onError", "", null);
            }
        });
    }

    /*
     * 设置会话置顶状态。
     * parameters
     *      type:String
     *      targetId:String
     *      isTop:boolean
     * */
    private void setConversationToTop(MethodCall call, MethodChannel.Result result) {
        String type = call.argument("type").toString().toUpperCase();
        if (!RongMessageConverter.isValidConversationType(type)) {
            MainThreadPoster.replyError(result, "onError", "ConversationType invalid", null);
            return;
        }
        String targetId = call.argument("targetId").toString();
        // isTop is parsed from its string form; Boolean.parseBoolean gives true only for "true" in
        // any case, so any other text becomes false.
        boolean isTop = Boolean.parseBoolean(call.argument("isTop").toString());
        RongIMClient.getInstance().setConversationToTop(Conversation.ConversationType.valueOf(type), targetId, isTop, new RongIMClient.ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean succeeded) {
                MainThreadPoster.replySuccess(result, succeeded);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                MainThreadPoster.replyError(result, "onError", "", null);
            }
        });
    }

    /*
     * 获取当前连接的状态
     * */
    private void getCurrentConnectionStatus(MethodCall call, MethodChannel.Result result) {
        logDebug( "getCurrentConnectionStatus");
        // The status enum is lower-cased by enumToString, so CONNECTED is answered as "connected",
        // the same form the connection status event uses.
        MainThreadPoster.replySuccess(result,
                enumToString(RongIMClient.getInstance().getCurrentConnectionStatus()));
    }

    /*
     * 根据消息id获取指定消息。
     * parameters
     *      messageId:int
     * */
    private void getMessage(MethodCall call, MethodChannel.Result result) {
        // The id is parsed from its string form, so an int or a numeric string both reach the SDK
        // lookup.
        int messageId = Integer.parseInt(call.argument("messageId").toString());
        RongIMClient.getInstance().getMessage(messageId, new RongIMClient.ResultCallback<Message>() {
            @Override
            public void onSuccess(Message message) {
                // The found message is converted to a map as is; no null check is made before
                // RongMessageConverter.messageToMap.
                MainThreadPoster.replySuccess(result, RongMessageConverter.messageToMap(message));
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                MainThreadPoster.replyError(result, "" + errorCode.getValue(), errorCode.getMessage(), null);
            }
        });
    }

    /*
     * 根据消息UId获取指定消息。
     * parameters
     *      messageUId:String
     * */
    private void getMessageByUid(MethodCall call, MethodChannel.Result result) {
        // onMethodCall reaches this handler under the name "getMessageByUId", with a capital I,
        // which differs from this method's spelling.
        String messageUId = call.argument("messageUId").toString();
        RongIMClient.getInstance().getMessageByUid(messageUId, new RongIMClient.ResultCallback<Message>() {
            @Override
            public void onSuccess(Message message) {
                MainThreadPoster.replySuccess(result, RongMessageConverter.messageToMap(message));
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                MainThreadPoster.replyError(result, "" + errorCode.getValue(), errorCode.getMessage(), null);
            }
        });
    }

    /*
     * 插入一条消息。
     * parameters
     *      type:String
     *      targetId:String
     *      senderUserId:String
     *      content:HashMap
     * */
    private void insertMessage(MethodCall call, MethodChannel.Result result) {
        String type = call.argument("type").toString().toUpperCase();
        if (!RongMessageConverter.isValidConversationType(type)) {
            MainThreadPoster.replyError(result, "onError", "ConversationType invalid", null);
            return;
        }
        String targetId = call.argument("targetId").toString();
        // senderUserId is required; toString() throws if it is absent. The inserted message is
        // answered as a map once the SDK has stored it.
        String senderUserId = call.argument("senderUserId").toString();
        HashMap content = call.<HashMap>argument("content");

        RongIMClient.getInstance().insertMessage(Conversation.ConversationType.valueOf(type), targetId, senderUserId, RongMessageConverter.mapToMessageContent(content), new RongIMClient.ResultCallback<Message>() {
            @Override
            public void onSuccess(Message message) {
                MainThreadPoster.replySuccess(result, RongMessageConverter.messageToMap(message));
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                MainThreadPoster.replyError(result, "" + errorCode.getValue(), errorCode.getMessage(), null);
            }
        });
    }

    /*
     * 设置某条消息的附加字段。
     * parameters
     *      messageId:int
     *      value:String
     * */
    private void setMessageExtra(MethodCall call, MethodChannel.Result result) {
        int messageId = Integer.parseInt(call.argument("messageId").toString());
        String value = call.argument("value").toString();
        RongIMClient.getInstance().setMessageExtra(messageId, value, new RongIMClient.ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean succeeded) {
                MainThreadPoster.replySuccess(result, succeeded);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                // Here the error code is the enum's name from String.valueOf, not its numeric
                // value, and the message is a fixed text.
                MainThreadPoster.replyError(result, String.valueOf(errorCode), "setMessageExtra failed", null);
            }
        });
    }

    /*
     * 根据消息id集合，删除消息。
     * parameters
     *      messageIds:ArrayList<int>
     * */
    private void deleteMessages(MethodCall call, MethodChannel.Result result) {
        // Each element is parsed from its string form, so a list such as [12, "13"] becomes the
        // int array {12, 13}. An empty list passes an empty array to the SDK.
        ArrayList messageIdList = call.<ArrayList>argument("messageIds");
        int[] messageIds = new int[messageIdList.size()];
        int index = 0;
        for (Object messageId : messageIdList) {
            messageIds[index++] = Integer.parseInt(messageId.toString());
        }
        RongIMClient.getInstance().deleteMessages(messageIds, new RongIMClient.ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean succeeded) {
                MainThreadPoster.replySuccess(result, succeeded);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                MainThreadPoster.replyError(result, "onError", "", null);
            }
        });
    }

    /*
     * 设置会话提醒状态。
     * parameters
     *      type:String
     *      targetId:String
     *      isBlock:boolean
     * */
    private void setConversationNotificationStatus(MethodCall call, MethodChannel.Result result) {
        String type = call.argument("type").toString().toUpperCase();
        if (!RongMessageConverter.isValidConversationType(type)) {
            MainThreadPoster.replyError(result, "onError", "ConversationType invalid", null);
            return;
        }
        String targetId = call.argument("targetId").toString();
        // The argument must be a real Boolean. Unboxing throws if "isBlock" is missing, and a
        // string such as "true" fails the cast.
        boolean isBlocked = call.<Boolean>argument("isBlock");

        // true maps to DO_NOT_DISTURB and false to NOTIFY; the SDK's two-state status is all that
        // is exposed.
        Conversation.ConversationNotificationStatus convNotiStatus = isBlocked ? Conversation.ConversationNotificationStatus.DO_NOT_DISTURB : Conversation.ConversationNotificationStatus.NOTIFY;
        RongIMClient.getInstance().setConversationNotificationStatus(Conversation.ConversationType.valueOf(type), targetId, convNotiStatus, new RongIMClient.ResultCallback<Conversation.ConversationNotificationStatus>() {
            @Override
            public void onSuccess(Conversation.ConversationNotificationStatus conversationNotificationStatus) {
                // The result is the status's numeric getValue() turned into a string, not the enum
                // name. getConversationNotificationStatus answers in the same form.
                MainThreadPoster.replySuccess(result, String.valueOf(conversationNotificationStatus.getValue()));
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                MainThreadPoster.replyError(result, "onError", "", null);
            }
        });
    }

    /*
     * 获取会话提醒状态。
     * parameters
     *      type:String
     *      targetId:String
     * */
    private void getConversationNotificationStatus(MethodCall call, MethodChannel.Result result) {
        String type = call.argument("type").toString().toUpperCase();
        if (!RongMessageConverter.isValidConversationType(type)) {
            MainThreadPoster.replyError(result, "onError", "ConversationType invalid", null);
            return;
        }
        String targetId = call.argument("targetId").toString();
        RongIMClient.getInstance().getConversationNotificationStatus(Conversation.ConversationType.valueOf(type), targetId, new RongIMClient.ResultCallback<Conversation.ConversationNotificationStatus>() {
            @Override
            public void onSuccess(Conversation.ConversationNotificationStatus conversationNotificationStatus) {
                MainThreadPoster.replySuccess(result, String.valueOf(conversationNotificationStatus.getValue()));
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                MainThreadPoster.replyError(result, "onError", "", null);
            }
        });
    }

    /*
     * 获取指定 Conversation-TargetId 的草稿信息。
     * parameters
     *      type:String
     *      targetId:String
     * */
    private void getTextMessageDraft(MethodCall call, MethodChannel.Result result) {
        String type = call.argument("type").toString().toUpperCase();
        if (!RongMessageConverter.isValidConversationType(type)) {
            MainThreadPoster.replyError(result, "onError", "ConversationType invalid", null);
            return;
        }
        String targetId = call.argument("targetId").toString();
        RongIMClient.getInstance().getTextMessageDraft(Conversation.ConversationType.valueOf(type), targetId, new RongIMClient.ResultCallback<String>() {
            @Override
            public void onSuccess(String draft) {
                MainThreadPoster.replySuccess(result, draft);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                MainThreadPoster.replyError(result, "onError", "", null);
            }
        });
    }

    /*
     * 保存草稿信息。
     * parameters
     *      type:String
     *      targetId:String
     *      content:String
     * */
    private void saveTextMessageDraft(MethodCall call, MethodChannel.Result result) {
        String type = call.argument("type").toString().toUpperCase();
        if (!RongMessageConverter.isValidConversationType(type)) {
            MainThreadPoster.replyError(result, "onError", "ConversationType invalid", null);
            return;
        }
        String targetId = call.argument("targetId").toString();
        final String content = call.argument("content").toString();
        RongIMClient.getInstance().saveTextMessageDraft(Conversation.ConversationType.valueOf(type), targetId, content, new RongIMClient.ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean succeeded) {
                MainThreadPoster.replySuccess(result, succeeded);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                MainThreadPoster.replyError(result, "onError", "", null);
            }
        });
    }

    /*
     * 清除指定 Conversation-TargetId 的草稿信息。
     * parameters
     *      type:String
     *      targetId:String
     * */
    private void clearTextMessageDraft(MethodCall call, MethodChannel.Result result) {
        String type = call.argument("type").toString().toUpperCase();
        if (!RongMessageConverter.isValidConversationType(type)) {
            MainThreadPoster.replyError(result, "onError", "ConversationType invalid", null);
            return;
        }
        String targetId = call.argument("targetId").toString();
        RongIMClient.getInstance().clearTextMessageDraft(Conversation.ConversationType.valueOf(type), targetId, new RongIMClient.ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean succeeded) {
                MainThreadPoster.replySuccess(result, succeeded);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                MainThreadPoster.replyError(result, "onError", "", null);
            }
        });
    }
    /*
     * 发送已读回执。
     * parameters
     *      type:String
     *      targetId:String
     *      timestamp:String
     * */
    private void sendReadReceipt(MethodCall call, MethodChannel.Result result) {
        String type = call.argument("type").toString().toUpperCase();
        if (!RongMessageConverter.isValidConversationType(type)) {
            MainThreadPoster.replyError(result, "onError", "ConversationType invalid", null);
            return;
        }
        String targetId = call.argument("targetId").toString();
        // The timestamp is read as a string and parsed as a long, so it may arrive as a number or
        // a digit string, for example "1500000000000".
        String timeStamp = call.argument("timestamp").toString();

        RongIMClient.getInstance().sendReadReceiptMessage(Conversation.ConversationType.valueOf(type), targetId, Long.parseLong(timeStamp));
        // The call is answered 1 right after the send is issued; the SDK call takes no callback
        // here, so delivery is not reported.
        MainThreadPoster.replySuccess(result, 1);
    }

    /*
     * 发送输入状态。
     * parameters
     *      type:String
     *      targetId:String
     *      typingContentType:String
     * */
    private void sendTypingStatus(MethodCall call, MethodChannel.Result result) {
        String type = call.argument("type").toString().toUpperCase();
        if (!RongMessageConverter.isValidConversationType(type)) {
            MainThreadPoster.replyError(result, "onError", "ConversationType invalid", null);
            return;
        }
        String targetId = call.argument("targetId").toString();
        // "RC:TxtMsg" is used when the caller leaves typingContentType out. An argument that is
        // present but null still throws on toString().
        String typingContentType = "RC:TxtMsg";
        if (call.hasArgument("typingContentType")) {
            typingContentType = call.argument("typingContentType").toString();
        }
        RongIMClient.getInstance().sendTypingStatus(Conversation.ConversationType.valueOf(type), targetId, typingContentType);
        MainThreadPoster.replySuccess(result, true);
    }

    /*
     * 撤回消息。
     * parameters
     *      messageId:int
     * */
    private void recallMessage(final MethodCall call, final MethodChannel.Result result) {
        int messageId = Integer.parseInt(call.argument("messageId").toString());
        logDebug( "recallMessage messageId=" + messageId);

        // Recalling takes two steps. The stored Message is loaded by id first, because the SDK's
        // recall call takes the Message object and not the id.
        RongIMClient.getInstance().getMessage(messageId, new RongIMClient.ResultCallback<Message>() {
            @Override
            public void onSuccess(final Message message) {
                logDebug( "recallMessage message=" + message.toString());

                // The fixed text passed alongside the message is handed to recallMessage as its
                // second argument.
                RongIMClient.getInstance().recallMessage(message, "撤回", new RongIMClient.ResultCallback<RecallNotificationMessage>() {
                    @Override
                    public void onSuccess(RecallNotificationMessage recallNotificationMessage) {
                        logDebug( "recallMessage recallNotificationMessage=" + recallNotificationMessage.toString());

                        HashMap data = new HashMap();
                        data.put("messageId", message.getMessageId());
                        data.put("targetId", message.getTargetId());
                        // Local success emits the same "onMessageRecalled" event as a recall
                        // arriving from the server, so listeners see both the same way. The Result
                        // is answered true only after that.
                        sendEvent("onMessageRecalled", data);
                        MainThreadPoster.replySuccess(result, true);
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode errorCode) {
                        MainThreadPoster.replyError(result, "" + errorCode.getValue(), errorCode.getMessage(), null);
                    }
                });
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                // A failed lookup and a failed recall are both answered with the SDK's numeric
                // code, so the caller cannot tell which step failed.
                MainThreadPoster.replyError(result, "" + errorCode.getValue(), errorCode.getMessage(), null);
            }
        });
    }

    // EventChannel
    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        // Only one sink is kept; a second listen replaces the first.
        eventSink = events;
    }

    @Override
    public void onCancel(Object arguments) {
        eventSink = null;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Every call is logged twice, once under logTag and once under "MediaRecord".
        logDebug( "onMethodCall = " + call.method);
        Log.d("MediaRecord", "onMethodCall = " + call.method);
        // Names are matched exactly and in order. "sendReadReceiptMessage" goes to
        // sendReadReceipt, "getMessageByUId" to getMessageByUid, and any unknown name is answered
        // with notImplemented.
        if (call.method.equals("init")) {
            init(call, result);
        } else if (call.method.equals("connect")) {
            connect(call, result);
        } else if (call.method.equals("startRecordVoice")) {
            startRecordVoice(call, result);
        } else if (call.method.equals("finishRecordVoice")) {
            finishRecordVoice(call, result);
        } else if (call.method.equals("cancelRecordVoice")) {
            cancelRecordVoice(call, result);
        } else if (call.method.equals("sendMessage")) {
            sendMessage(call, result);
        } else if (call.method.equals("startPlayVoice")) {
            startPlayVoice(call, result);
        } else if (call.method.equals("stopPlayVoice")) {
            stopPlayVoice(call, result);
        } else if (call.method.equals("disconnect")) {
            disconnect(call, result);
        } else if (call.method.equals("logout")) {
            logout(call, result);
        } else if (call.method.equals("getConversationListByPage")) {
            getConversationListByPage(call, result);
        } else if (call.method.equals("getConversationList")) {
            getConversationList(call, result);
        } else if (call.method.equals("getConversation")) {
            getConversation(call, result);
        } else if (call.method.equals("getHistoryMessages")) {
            getHistoryMessages(call, result);
        } else if (call.method.equals("clearMessagesUnreadStatus")) {
            clearMessagesUnreadStatus(call, result);
        } else if (call.method.equals("removeConversation")) {
            removeConversation(call, result);
        } else if (call.method.equals("sendImageMessage")) {
            sendImageMessage(call, result);
        } else if (call.method.equals("getCurrentConnectionStatus")) {
            getCurrentConnectionStatus(call, result);
        } else if (call.method.equals("sendNotification")) {
            sendNotification(call, result);
        } else if (call.method.equals("clearNotifications")) {
            clearNotifications(call, result);
        } else if (call.method.equals("getMessage")) {
            getMessage(call, result);
        } else if (call.method.equals("getMessageByUId")) {
            getMessageByUid(call, result);
        } else if (call.method.equals("insertMessage")) {
            insertMessage(call, result);
        } else if (call.method.equals("setMessageExtra")) {
            setMessageExtra(call, result);
        } else if (call.method.equals("deleteMessages")) {
            deleteMessages(call, result);
        } else if (call.method.equals("clearMessages")) {
            clearMessages(call, result);
        } else if (call.method.equals("contentUriToFileUri")) {
            contentUriToFileUri(call, result);
        } else if (call.method.equals("getTotalUnreadCount")) {
            getTotalUnreadCount(call, result);
        } else if (call.method.equals("getUnreadCount")) {
            getUnreadCount(call, result);
        } else if (call.method.equals("setConversationToTop")) {
            setConversationToTop(call, result);
        } else if (call.method.equals("getTextMessageDraft")) {
            getTextMessageDraft(call, result);
        } else if (call.method.equals("saveTextMessageDraft")) {
            saveTextMessageDraft(call, result);
        } else if (call.method.equals("clearTextMessageDraft")) {
            clearTextMessageDraft(call, result);
        } else if (call.method.equals("sendReadReceiptMessage")) {
            sendReadReceipt(call, result);
        } else if (call.method.equals("sendTypingStatus")) {
            sendTypingStatus(call, result);
        } else if (call.method.equals("getConversationNotificationStatus")) {
            getConversationNotificationStatus(call, result);
        } else if (call.method.equals("setConversationNotificationStatus")) {
            setConversationNotificationStatus(call, result);
        } else if (call.method.equals("recallMessage")) {
            recallMessage(call, result);
        } else {
            result.notImplemented();
        }
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 200 is the request code that startRecordVoice uses. Other codes return false so that
        // other listeners can handle them.
        switch (requestCode) {
            case 200:
                // Only the first grant result is checked, and it belongs to RECORD_AUDIO, the
                // first entry in the request. The open start call is answered with success true or
                // false, and recording does not begin, so the caller must call start again after a
                // grant.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Map returnData = new HashMap();
                    returnData.put("success", true);
                    MainThreadPoster.replySuccess(voiceResult, returnData);
                } else {
                    Map returnData = new HashMap();
                    returnData.put("success", false);
                    MainThreadPoster.replySuccess(voiceResult, returnData);
                }
                return true;
            default:
                return false;
        }
    }

    //recorder logic
    private void startRecordVoice(MethodCall call, MethodChannel.Result result) {
        // The Result is stored first so that the permission callback can answer it if a request
        // has to be made.
        voiceResult = result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23 on, both microphone and storage must be granted; either one missing
            // triggers a request for both with code 200. The method then returns and leaves
            // voiceResult open.
            if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                    || activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // request permission
                activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
                return;
            }
        }
        Map returnData = new HashMap();
        returnData.put("success", true);

        // A start request while a recording is running cancels that recording, which answers this
        // call as canceled, and returns. No new recording begins, so the caller must start again.
        if (recorder != null) {
            cancelRecordVoice(call, null);
            return;
        }

        // The ticker is started before the recorder is prepared. The prepare failure path
        // therefore has to stop it again, or ticks would keep coming with no recording.
        startRecordDurationTimer();
        // Taken just before setup, so the reported duration includes the time that setup and
        // prepare take.
        recordStartTime = new Date().getTime();
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        // AMR narrowband output, one channel, 8000 Hz, which matches the ".amr" name of
        // recordFile. setOutputFormat must come before setAudioEncoder, as MediaRecorder requires.
        recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setAudioChannels(1);
        recorder.setAudioSamplingRate(8000);
        recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
            @Override
            public void onError(MediaRecorder mr, int what, int extra) {
                Log.d("MediaRecord", "OnError: " + what + extra);
            }
        });
        recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {
                Log.d("MediaRecord", "OnInfo: " + what + extra);
            }
        });

        // The output file must be set before prepare(), and each start overwrites the previous
        // recording in it.
        recorder.setOutputFile(recordFile.toString());

        try {
            recorder.prepare();
        } catch (IOException e) {
            stopRecordDurationTimer();
            // The recorder is released and nulled, so a later start does not see a stale instance
            // and cancel it. The error reply carries the method name as its message and the
            // exception as details.
            recorder.release();
            recorder = null;
            MainThreadPoster.replyError(result, "IOException encountered", call.method, e);
            return;
        }
        recorder.start();
        // The stored Result is assigned again after start(); it is the same object set at the top
        // of the method.
        voiceResult = result;
    }

    private void startRecordDurationTimer() {
        // Any pending tick is removed first, so a restart cannot leave two tickers running.
        stopRecordDurationTimer();

        recordDuration = 0;
        // The first tick comes one second after start, so recordDuration reaches 1 then, 2 after
        // two seconds, and so on.
        handler.postDelayed(durationTicker, 1000l /* initial delay */);
    }

    private void stopRecordDurationTimer() {
        handler.removeCallbacks(durationTicker);
    }

    private Runnable durationTicker = new Runnable() {
        @Override
        public void run() {
            // Each run adds one second, sends it as a string (for example "3" after three seconds)
            // and schedules itself again. The loop runs until stopRecordDurationTimer removes it.
            recordDuration += 1;
            sendEvent("onRecordDurationChanged", String.valueOf(recordDuration));
            handler.postDelayed(this, 1000);
        }
    };

    public void finishRecordVoice(MethodCall call, MethodChannel.Result result) {
        // Without an active recording this call is answered false and the stored start Result is
        // left alone.
        if (recorder == null) {
            MainThreadPoster.replySuccess(result, false);
            return;
        }
        // The ticker is stopped before the recorder so that no duration event follows the finish.
        stopRecordDurationTimer();
        try {
            // An IllegalStateException from stop() is caught and logged, so release() and the
            // read-back still run.
            recorder.stop();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        recorder.release();
        recorder = null;
        try {
            Map returnData = new HashMap();

            // The file is read only after release(), when the recorder has closed it; the whole
            // recording is loaded into one byte array.
            FileInputStream input = new FileInputStream(recordFile);
            byte[] buffer = new byte[(int) recordFile.length()];
            input.read(buffer);
            input.close();

            Map data = new HashMap();
            returnData.put("data", data);

            data.put("type", "voice");
            data.put("base64", Base64.encodeToString(buffer, Base64.DEFAULT));
            data.put("uri", Uri.fromFile(recordFile).toString());
            // The duration is rounded up to whole seconds; for example 2300 ms elapsed gives
            // ceil(2.3) = 3.
            data.put("duration", (int) Math.ceil((new Date().getTime() - recordStartTime) / 1000.0));
            returnData.put("success", true);
            // Two results are answered: the open start call gets the data map with success true,
            // and this finish call gets plain true.
            voiceResult.success(returnData);
            MainThreadPoster.replySuccess(result, true);
        } catch (IOException e) {
            MainThreadPoster.replyError(result, "IOException encountered", call.method, e);
            e.printStackTrace();
        }
        // voiceResult is cleared even after an IOException, so a later finish or cancel cannot
        // answer the start call a second time.
        voiceResult = null;
    }

    //recorder logic
    public void cancelRecordVoice(MethodCall call, MethodChannel.Result result) {
        // With no recording the call is answered false and voiceResult is left as it is.
        if (recorder == null) {
            MainThreadPoster.replySuccess(result, false);
            return;
        }
        stopRecordDurationTimer();
        try {
            recorder.stop();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        recorder.release();
        recorder = null;
        // The pending startRecordVoice call is failed with "Canceled", as stopPlayVoice does for play.
        voiceResult.error("Canceled", "Record was canceled by user.", "");
        voiceResult = null;
        // When startRecordVoice calls this method, result is the null it passed in.
        MainThreadPoster.replySuccess(result, true);
    }

    /**
     * The argument is the uri string itself, not a map. Any running playback is stopped first,
     * which fails the previous play call with "Canceled". This call's result stays open until
     * playback completes or is stopped; a uri that cannot be played fails it at once.
     */
    public void startPlayVoice(MethodCall call, MethodChannel.Result result) {
        if (player != null) {
            // Passing null leaves the stop call with no Result of its own; only the previous
            // playResult gets its "Canceled" error.
            stopPlayVoice(call, null);
        }
        // Any argument type is accepted, since only its toString() is used as the uri.
        String uri = call.arguments.toString();
        // MediaPlayer.create prepares synchronously and returns null when the uri cannot be
        // opened, which is the failure checked below.
        player = MediaPlayer.create(activity, Uri.parse(uri));
        if (player == null) {
            MainThreadPoster.replyError(result, "onError", "Can't play " + uri, null);
            return;
        }
        playResult = result;
        // Completion goes through onPlayerCompleted, which checks that the finished player is
        // still the current one.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                RongCloudPlugin.this.onPlayerCompleted(mp);
            }
        });
        player.start();
    }

    private void onPlayerCompleted(MediaPlayer mp) {
        // The identity check ignores a completion from a player that stop or a newer play has
        // already replaced. Only the current playback answers its Result, with null.
        if (player == mp) {
            playResult.success(null);
            playResult = null;
            player.release();
            player = null;
        }
    }

    public void stopPlayVoice(MethodCall call, MethodChannel.Result result) {
        // The open play Result is failed before the player is stopped and released, so a caller
        // waiting on play sees the "Canceled" error.
        if (player != null) {
            playResult.error("Canceled", "Record was canceled by user.", "");
            playResult = null;
            player.stop();
            player.release();
            player = null;
        }
        // The stop call is answered true whether or not anything was playing.
        MainThreadPoster.replySuccess(result, true);
    }

    /*
     * 将一个 content uri 转换成 file://....
     * */
    private void contentUriToFileUri(MethodCall call, MethodChannel.Result result) {
        // The argument is the content uri string itself. The query asks only for the file path
        // column, keeps JPEG and PNG rows and sorts them by modification date.
        Uri uri = Uri.parse(call.arguments.toString());
        ContentResolver resolver = activity.getApplicationContext().getContentResolver();
        Cursor cursor = resolver.query(uri,
                new String[]{MediaStore.Images.ImageColumns.DATA},
                MediaStore.Images.ImageColumns.MIME_TYPE + "=? or " + MediaStore.Images.ImageColumns.MIME_TYPE + "=?",
                new String[]{"image/jpeg", "image/png"},
                MediaStore.Images.ImageColumns.DATE_MODIFIED);

        // A null cursor is answered as an error with empty code and message.
        if (cursor == null) {
            MainThreadPoster.replyError(result, "", "", null);
            return;
        }
        String fileUri = "";
        if (cursor.moveToNext()) {
            String path = cursor.getString(0);
            fileUri = Uri.fromFile(new File(path)).toString();
        }
        // The cursor is closed before the reply on both the row and no-row paths.
        cursor.close();
        MainThreadPoster.replySuccess(result, fileUri);
    }

    @Override
    public void onJoining(String chatRoomId) {
        HashMap data = new HashMap();
        // All four chat room events put the id under the same key "chatroomId", so listeners can
        // read it the same way in each.
        data.put("chatroomId", chatRoomId);
        sendEvent("onChatRoomJoining", data);
    }

    @Override
    public void onJoined(String chatRoomId) {
        HashMap data = new HashMap();
        data.put("chatroomId", chatRoomId);
        sendEvent("onChatRoomJoined", data);
    }

    @Override
    public void onQuited(String chatRoomId) {
        HashMap data = new HashMap();
        data.put("chatroomId", chatRoomId);
        sendEvent("onChatRoomQuited", data);
    }

    @Override
    public void onError(String chatRoomId, RongIMClient.ErrorCode errorCode) {
        HashMap data = new HashMap();
        data.put("chatroomId", chatRoomId);
        // The SDK's numeric error value is sent, not its message text.
        data.put("errorCode", errorCode.getValue());
        sendEvent("onChatRoomJoinFailed", data);
    }

    @Override
    public void onTypingStatusChanged(final Conversation.ConversationType conversationType, String targetId, Collection<TypingStatus> typingStatuses) {
        // A null collection gives an empty list, so the event always carries a typingStatusSet.
        ArrayList data = new ArrayList();
        if (typingStatuses != null) {
            for (TypingStatus typingStatus : typingStatuses) {
                HashMap statusData = new HashMap();
                statusData.put("userId", typingStatus.getUserId());
                statusData.put("typingContentType", typingStatus.getTypingContentType());
                // sentTime is turned into a string before it is put into the map.
                statusData.put("sentTime", String.valueOf(typingStatus.getSentTime()));
                data.add(statusData);
            }
        }

        HashMap returnData = new HashMap();
        // The conversation type is sent lower-cased, for example "group", by enumToString.
        returnData.put("conversationType", enumToString(conversationType));
        returnData.put("targetId", targetId);
        returnData.put("typingStatusSet", data);
        sendEvent("EVENT_TYPING_STATUS_CHANGED", returnData);
    }

    @Override
    public void onChanged(RongIMClient.ConnectionStatusListener.ConnectionStatus connectionStatus) {
        logDebug( "onChanged : " + connectionStatus.toString());
        // The status goes out lower-cased, in the same form getCurrentConnectionStatus answers
        // with.
        sendEvent("EVENT_CONNECTION_STATUS_ONCHANGED", enumToString(connectionStatus));
    }

    @Override
    public boolean onReceived(Message message, int left) {
        HashMap messageData = RongMessageConverter.messageToMap(message);
        HashMap messageAndLeftData = new HashMap();
        messageAndLeftData.put("message", messageData);
        // The SDK's left count is passed through untouched beside the converted message map.
        messageAndLeftData.put("left", left);
        sendEvent("RongIMClient.OnReceiveMessageListener.onReceived", messageAndLeftData);
        // Returning false reports the message as not consumed by this listener.
        return false;
    }

    @Override
    public void onMessageReceiptRequest(Conversation.ConversationType conversationType, String targetId, String messageUId) {

    }

    @Override
    public void onMessageReceiptResponse(Conversation.ConversationType conversationType, String targetId, String messageUId, HashMap<String, Long> respondUserIdList) {

    }

    @Override
    public void onReadReceiptReceived(Message message) {
        HashMap data = new HashMap();
        // messageTime is the message's sent time, which a listener can compare with its own
        // messages' times.
        data.put("conversationType", enumToString(message.getConversationType()));
        data.put("targetId", message.getTargetId());
        data.put("messageTime", message.getSentTime());

        sendEvent("EVENT_READ_RECEIPT_RECEIVED", data);
    }

    @Override
    public boolean onMessageRecalled(Message message, RecallNotificationMessage recallNotificationMessage) {
        logDebug( "onMessageRecalled message=" + message.toString() + " recallNotificationMessage=" + recallNotificationMessage.toString());
        HashMap data = new HashMap();
        data.put("messageId", message.getMessageId());
        data.put("targetId", message.getTargetId());
        // The same event name and payload as a local recall in recallMessage, so a recall looks
        // the same whether it started here or elsewhere.
        sendEvent("onMessageRecalled", data);

        // Returning false reports that this listener did not consume the recall.
        return false;
    }

    @Override
    public void onMessageRecalled(int messageId, final RecallNotificationMessage recallNotificationMessage) {
        // This overload only logs; it sends no event.
        logDebug( "onMessageRecalled messageId=" + messageId + " " + recallNotificationMessage.getOperatorId() + " " + recallNotificationMessage.getRecallTime() + " " + recallNotificationMessage.getOriginalObjectName());

    }

    private void sendEvent(final String eventType, final Object message) {
        // The activity comes from the static instance, not from this object's field; when none is
        // available the event is dropped before anything is posted.
        final Activity activity = RongCloudPlugin.getActivity();
        if (activity == null) {
            return;
        }
        // The sink is used on the UI thread, which Flutter's event channels require. SDK callbacks
        // can arrive on other threads.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HashMap data = new HashMap();
                data.put("type", eventType);
                data.put("message", message);
                // The sink is read when the runnable runs, so an event queued before onCancel is
                // dropped, not delivered.
                if (RongCloudPlugin.this.eventSink != null) {
                    try {
                        // Any exception thrown while delivering is caught and logged, so one
                        // failed event does not break the UI thread's runnable.
                        RongCloudPlugin.this.eventSink.success(data);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    static private String enumToString(Enum value) {
        // A null enum becomes "", and any other value becomes its name in lower case, for example
        // PRIVATE to "private".
        if (value != null) {
            return value.toString().toLowerCase();
        }
        return "";
    }

    private static String getCurrentProcessName(Context context) {
        // Finds this process's name by matching its pid against the running app processes.
        int pid = android.os.Process.myPid();
        ActivityManager activityManager = null;
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = null;
        try {
            activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            runningAppProcesses = activityManager.getRunningAppProcesses();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // null is returned when the lookup throws, returns no list or finds no matching pid.
        // Callers compare the result to the package name, so null counts as "not the main
        // process".
        if (runningAppProcesses == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo processInfo : runningAppProcesses) {
            if (processInfo.pid == pid) {
                return processInfo.processName;
            }
        }
        return null;
    }

    private static boolean getMetaDataBoolean(Context context, String metaKey) {
        // The result is false when the package lookup fails, when there is no meta-data block and
        // when the key is missing. getBoolean also gives false if the key holds a value that is
        // not a boolean.
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData != null) {
                return ai.metaData.getBoolean(metaKey, false);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns null when the package lookup fails, the manifest has no meta-data block or the key is
     * missing.
     */
    private static String getMetaDataString(Context context, String metaKey) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData != null) {
                return ai.metaData.getString(metaKey);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static void logDebug(String msg) {
        // Every line is tagged logTag and starts with "android log : ", so this plugin's debug
        // lines can be filtered out of logcat.
        Log.d(logTag, "android log : " + msg);
    }

    private static void loadPushConfig(Context context) {
        // Each key is read through getMetaDataString, so a missing entry leaves its static field
        // null. The constructor calls this method only in the main process, just before it builds
        // the push config.
        miPushAppId = getMetaDataString(context, "XIMAOMI_PUSH_APP_ID");
        miPushAppKey = getMetaDataString(context, "XIMAOMI_PUSH_APP_KEY");
        oppoPushAppKey = getMetaDataString(context, "OPPO_PUSH_APP_KEY");
        oppoPushAppSecret = getMetaDataString(context, "OPPO_PUSH_APP_SECRET");
        meizuPushAppId = getMetaDataString(context, "MEIZU_PUSH_APP_ID");
        meizuPushAppKey = getMetaDataString(context, "MEIZU_PUSH_APP_KEY");
        // FCM is switched on only by a meta-data boolean that is true; a missing key or a failed
        // lookup leaves it off.
        fcmEnabled = getMetaDataBoolean(context, "RONG_CLOUD_ENABLE_FCM");
    }
}

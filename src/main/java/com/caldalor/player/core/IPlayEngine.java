/*
 * Declares the playback engine contract. Callers register an event listener, an engine callback
 * and a status listener, bind a display object, and start a session from a URL plus pad JSON
 * (optionally with package, activity and extras) and a SWPlayProperty. They stop it later. The
 * render fragment and the session statistics are reachable through getters. PadKey gives three
 * keys fixed integer codes.
 */
package com.caldalor.player.core;

import androidx.annotation.Keep;

import java.util.Map;

/**
 * 播放器接口
 */
public interface IPlayEngine {

    @Keep
    enum PadKey {
        BACK(158),
        HOME(172),
        MENU(122);


        private final int value;

        PadKey(int value) {
            this.value =  value;
        }

        public int value() {
            return value;
        }
    }
    /**
     * 设置播放事件监听
     */
    void setEventListener(PlayEventListener listener);


    /**
     * 设置引擎回调
     */
    void setEngineCallback(EngineCallback engineCallback);

    /**
     * 设置播放状态监听
     */
    void setStatusListener(PlayStatusListener statusListener);

    /**
     * 绑定显示界面容器
     */
    void bindDisplay(Object view);


    /**
     * 播放起播接口
     */
    boolean start(String url, String padJson, SWPlayProperty property);


    /**
     * 播放起播接口
     */
    boolean startSession(String url, String padJson, String packageName, String activityName, Map<String, String> extras, SWPlayProperty property);


    @Deprecated
    void sendBackKey();


    /**
     * 获取视频渲染Fragment
     */
    PlayFragment getFragment();


    @Deprecated
    void sendHomeKey();

    /**
     * 停止播放接口
     */
    void stop();


    /**
     * 获取播放会话信息
     */
    PlaySessionInfo getPlayInfo();

}

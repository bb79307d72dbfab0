// Stand-in for the IM SDK's push part: the push channel a notification came by.
package io.rong.push;

public enum PushType {RONG, HUAWEI, XIAOMI, MEIZU, VIVO, OPPO}

/*
 * Plain data holder with public mutable fields and no logic; callers fill and read it directly.
 */
package app.model;

/**
 * The channel's play config that joinChannel answers.
 */
public class AppInfo {
    public String wsUrl;
    public String sessionId;
    public String playAppKey;
    public String playAppSecret;
}

package app.model;

/**
 * An item of the API's data.
 */
public class AppInfo {
    public String title;
    public String icon;
    public String url;
    public String description;
}

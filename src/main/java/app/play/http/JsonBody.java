/*
 * Wraps a JSONObject as a request body; HttpTask sends its toString() form encoded as UTF-8.
 */
package app.play.http;

import java.io.Closeable;

import org.json.JSONObject;

public class JsonBody implements Closeable
{
    public final JSONObject json;

    public JsonBody(JSONObject json)
    {
        this.json = json;
    }

    /**
     * Nothing to release, since only an in-memory object is held.
     */
    @Override
    public void close()
    {

    }

    @Override
    public String toString() {
        return "JsonBody{" +
            "json=" + json +
            '}';
    }
}

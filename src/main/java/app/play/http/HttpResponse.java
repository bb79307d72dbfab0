/*
 * Pairs a status code with a streamed body; the request given to the constructor is not kept.
 */
package app.play.http;

public class HttpResponse
{

    public final int statusCode;

    public final ResponseBody body;

    public HttpResponse(HttpRequest request, int statusCode, ResponseBody body)
    {
        this.statusCode = statusCode;
        this.body = body;

    }

}

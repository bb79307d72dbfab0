/*
 * Interface with no methods; HttpTask casts each callback to ResponseHandler before use.
 */
package app.play.http;

public interface HttpCallback
{
}

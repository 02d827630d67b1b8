/*
 * Receives the WebResult on the main thread when a FetchTask finishes.
 */
package app.web;

public interface ResultCallback {
    void onResult(WebApi.WebResult result);
}

/*
 * Holds a response's decoded body text and its request URL, as FormRequest fills them in.
 */
package app.model;

public class ResponseData {
    public String url;

    public String body;
}

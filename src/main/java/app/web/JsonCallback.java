package app.web;

/**
 * Receiver of a JsonTask reply; JsonTask answers the page through the ReplyCallback it is given.
 */
public interface JsonCallback {
}

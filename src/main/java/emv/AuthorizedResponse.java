/*
 * Declares a response that can expose its contents as a frame.
 */
package emv;

public interface AuthorizedResponse extends Response {

    Frame getFrame();
}

/*
 * Declares a response that yields its enclosed frame.
 */
package emv;

public interface RequestFrame extends Response {

    Frame getFrame();
}

/*
 * Supplies two int values for a reader: a model name and a reader image.
 */
package spacing;

public interface SpacingProvider {
    int getModelName();

    int getReaderImage();
}

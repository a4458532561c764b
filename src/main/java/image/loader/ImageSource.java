package image.loader;

/**
 * Source for an Image
 * 
 */
public enum ImageSource
{

	/**
	 * Where a loaded image came from: network, disc cache or memory cache.
	 */
	NETWORK,
	DISC_CACHE,
	MEMORY_CACHE;
}

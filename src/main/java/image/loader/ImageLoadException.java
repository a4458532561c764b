package image.loader;

/**
 * Pairs a failure reason with its cause. It doesn't extend Throwable, so it cannot be thrown.
 */
public class ImageLoadException
{

	private final FailReason type;
	private final Throwable cause;

	public ImageLoadException(FailReason type, Throwable cause)
	{
		this.type = type;
		this.cause = cause;
	}
	
	/**
	 * Reason why image didn't displayed
	 * 
	 */
	public static enum FailReason
	{
		/** Input/Output error */
		IO_ERROR,
			
		/** Image can't be decoded */
		DECODING_ERROR,

		/** Network access was denied */
		NETWORK_DENIED,

		/** Out Of Memory event appeared */
		OUT_OF_MEMORY,
		
		/** Unknown error */
		UNKNOWN
	}
}

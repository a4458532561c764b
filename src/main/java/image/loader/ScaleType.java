package image.loader;

/**
 * Defines type for scaling images
 * 
 */
public enum ScaleType
{
	/**
	 * Constants get ordinals by declaration order, so reordering them changes ordinal() values.
	 */
	NONE,
	NONE_SAFE,
	IN_SAMPLE_POWER_OF_2,
	IN_SAMPLE_INT,
	EXACTLY,
	EXACTLY_STRETCHED;
}

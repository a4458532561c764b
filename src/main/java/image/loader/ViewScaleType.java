package image.loader;

import android.widget.ImageView;

/** Scale type of {@link ImageView} */
public enum ViewScaleType
{
	/** Scale the image down so that it completely fits inside the View. */
	FIT_INSIDE,
	/**
	 * Scale the image uniformly (maintain the image's aspect ratio) so that
	 * both dimensions (width and height) of the image will be equal to or larger than the
	 * corresponding dimension of the view (minus padding).
	 */
	CROP;

	/** Defines appropriate scale type for the passed {@link android.widget.ImageView.ScaleType ImageView.ScaleType} */
	public static ViewScaleType fromImageView(ImageView imageView)
	{
		// Only the four FIT modes and CENTER_INSIDE map to FIT_INSIDE. CENTER, CENTER_CROP, MATRIX
		// and any other value fall through to CROP.
		switch (imageView.getScaleType())
		{
			case FIT_CENTER:
			case FIT_XY:
			case FIT_START:
			case FIT_END:
			case CENTER_INSIDE:
				return FIT_INSIDE;
			default:
				return CROP;
		}
	}
}

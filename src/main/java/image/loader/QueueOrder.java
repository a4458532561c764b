package image.loader;

/**
 * Order of processing tasks
 * 
 */
public enum QueueOrder
{
	/**
	 * FIFO takes tasks in arrival order, LIFO takes the newest first.
	 */
	FIFO, LIFO;
}

package payment;

/** Told of a file download's progress; MessageProxy passes none. */
public interface DownloadListener {
}

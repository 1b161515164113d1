package chanson.enfant.amazigh;

/**
 * Download state of one item of the audio cache.
 */
public enum ItemStatus
{
	NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY
}

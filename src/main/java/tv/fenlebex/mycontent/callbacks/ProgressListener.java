/*
 * Two-method callback: onProgress gets an id, word and URL; onFinished signals completion.
 */
package tv.fenlebex.mycontent.callbacks;

public interface ProgressListener
{
	void onProgress(long id,String word, String url);

	void onFinished();
}

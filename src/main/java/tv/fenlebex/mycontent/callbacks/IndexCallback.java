/*
 * Callback that receives one int item index whenever its caller invokes it.
 */
package tv.fenlebex.mycontent.callbacks;

public interface IndexCallback
{

    public void onIndexChanged(int itemIndex);

}

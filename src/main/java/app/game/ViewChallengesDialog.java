/*
 * Result dialog shown by NewChallengeScreen: result 1 sets GameApp's pendingIndex to 3, and any
 * other result only pauses for 600 ms.
 */
package app.game;

final class ViewChallengesDialog
    extends Dialog
{

    public final void onResult()
    {
        if(result == 1)
        {
            GameApp.instance.pendingIndex = 3;
        } else
        {
            try
            {
                Thread.sleep(600L);
            }
            catch(InterruptedException interruptedexception)
            {
                interruptedexception.printStackTrace();
            }
        }
    }
}

/*
 * Launches the game's order flow and shows a game canvas that reports the outcome. On start it
 * asks GameOrderCanvas for the saved start state, picks the page to open from it, and hands over
 * the game canvas together with this MIDlet as the result handler. When onOrderResult is called,
 * the result is stored in lastResult and the game canvas becomes current again, so its next paint
 * shows that result.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏入口：按启动状态显示试玩页或订购页，收到结果后回到游戏画面
 */
public class GameOrderMIDlet extends MIDlet implements ActionHandler
{
    /**
     * 最近一次订购结果，未收到时为null
     * 	 */
    public Boolean lastResult = null;

    /**
     * 游戏画面
     * 	 */
    public final Canvas game = new Canvas()
    {
        {
            setFullScreenMode(true);
        }

        protected void paint(Graphics g)
        {
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0xffffff);
            // Three texts cover the three values of lastResult: null before any result, then one
            // text for true and another for false.
            String text = lastResult == null ? "游戏画面" : (lastResult.booleanValue() ? "可以继续游戏" : "未获得游戏许可");
            g.drawString(text, getWidth() >> 1, getHeight() >> 1, Graphics.TOP | Graphics.HCENTER);
        }
    };

    protected void startApp()
    {
        // A start state of 1 opens the canvas in mode 3, which the tests show as the trial page;
        // any other state passes mode 0.
        int startmode = GameOrderCanvas.resolveStartState(this) == 1 ? 3 : 0;
        // The game canvas gives the size and is also the screen to return to; this MIDlet is
        // passed both as the MIDlet and as the ActionHandler.
        new GameOrderCanvas(game.getWidth(), game.getHeight(), game, this, this, startmode);
    }

    public void onOrderResult(boolean result)
    {
        // The result is stored before the game canvas is shown, so the paint that follows already
        // reads it.
        lastResult = new Boolean(result);
        Display.getDisplay(this).setCurrent(game);
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }
}

/*
 * Runs GameOrderMIDlet headless in MicroEmulator and drives GameOrderCanvas by key codes, touch
 * points and direct paint calls. Each test writes a copy of GameOrder.jad with changed settings
 * and waits until the MIDlet has a screen. It then reads the canvas's state, status and URL fields
 * and the saved records. Order requests reach a BillingServer on the loopback address through the
 * http.proxyPort property. The server is shared by all tests, and its answer status is reset
 * before each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * GameOrderMIDlet在MicroEmulator中无界面运行，订购请求经代理设置发往本机的BillingServer
 */
public class GameOrderTest
{
    /**
     * Every expected order URL begins with this query; the rest depends on the month-order and fid
     * settings.
     */
    private static final String QUERY = "?sender=1000000001&cpId=700001&cpServiceId=600100000001";

    private static BillingServer billing;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startBilling() throws Exception
    {
        // Port 0 lets the system pick a free port, which getPort then reports.
        billing = new BillingServer(0);
    }

    @AfterClass
    public static void stopBilling()
    {
        billing.stop();
    }

    @Before
    public void pointProxyAtBilling()
    {
        // Some tests change the answer to 1300, 1301 or 999, so it is reset here; without the
        // reset a later test would get another page. Tests that need a failed connection set their
        // own proxy port after this.
        billing.setStatus(115);
        System.setProperty("http.proxyPort", String.valueOf(billing.getPort()));
    }

    /**
     * 画布画出的文字及其位置 {x, y, anchor, 颜色}
     */
    private static class Screen extends Graphics
    {
        /**
         * texts and places are parallel lists: the entry at index i of places holds x, y, anchor
         * and color for the i-th drawn text.
         */
        final List<String> texts = new ArrayList<String>();
        final List<int[]> places = new ArrayList<int[]>();
        int color;
        /**
         * Stays -1 until fillRect is called, then holds the color that was current at the fill.
         */
        int fillColor = -1;

        public void setColor(int c)
        {
            color = c;
        }

        /**
         * Font changes are ignored, so recorded positions are exactly what the canvas computed.
         */
        public void setFont(Font f)
        {
        }

        public void fillRect(int x, int y, int w, int h)
        {
            fillColor = color;
        }

        public void drawString(String s, int x, int y, int anchor)
        {
            texts.add(s);
            places.add(new int[] {x, y, anchor, color});
        }

        int[] place(String s)
        {
            // Returns the place of the first drawing of s; if s was never drawn, indexOf gives -1
            // and get throws.
            return places.get(texts.indexOf(s));
        }
    }

    private static Screen paint(GameOrderCanvas canvas)
    {
        Screen screen = new Screen();
        // Calls paint directly on the test thread, so the recorded screen does not depend on the
        // emulator repainting.
        canvas.paint(screen);
        return screen;
    }

    /**
     * 以GameOrder.jad启动MIDlet（记录库为空），settings为改动的"键: 值"
     */
    private GameOrderMIDlet start(String... settings) throws Exception
    {
        List<String> lines = Files.readAllLines(new File("GameOrder.jad").toPath(), StandardCharsets.UTF_8);
        for (String setting : settings)
        {
            // The key keeps its colon, e.g. "MIG09_trycount: 0" gives "MIG09_trycount:", so a
            // longer key that only shares the prefix is not removed.
            String key = setting.substring(0, setting.indexOf(':') + 1);
            // Walking backwards lets lines be removed without skipping the one that moves into the
            // freed index.
            for (int i = lines.size() - 1; i >= 0; i--)
                if (lines.get(i).startsWith(key))
                    lines.remove(i);
            // The new value goes at the end; a setting such as "MIG01_sender: " leaves the key
            // with an empty value.
            lines.add(setting);
        }
        File jad = folder.newFile();
        Files.write(jad.toPath(), lines, StandardCharsets.UTF_8);
        // Remembering the earlier MIDlet makes the loop wait for the new instance rather than
        // return the one from a previous start.
        Object before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameOrderMIDlet", "--propertiesjad", jad.getPath()});
        // Up to 400 checks 50 ms apart, about 20 seconds, before giving up.
        for (int i = 0; i < 400; i++)
        {
            Object midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != before && Display.getDisplay((GameOrderMIDlet) midlet).getCurrent() != null)
                return (GameOrderMIDlet) midlet;
            Thread.sleep(50);
        }
        throw new AssertionError("MIDlet没有启动");
    }

    /**
     * 等到显示切换到expected（setCurrent经事件队列生效）
     */
    private static void awaitShown(GameOrderMIDlet midlet, Displayable expected) throws InterruptedException
    {
        for (int i = 0; i < 400 && Display.getDisplay(midlet).getCurrent() != expected; i++)
            Thread.sleep(50);
        assertSame(expected, Display.getDisplay(midlet).getCurrent());
    }

    /**
     * 等到显示一个新的GameOrderCanvas
     */
    private static GameOrderCanvas canvas(GameOrderMIDlet midlet) throws InterruptedException
    {
        for (int i = 0; i < 400; i++)
        {
            Displayable current = Display.getDisplay(midlet).getCurrent();
            // The canvas must also be its own activeCanvas; a GameOrderCanvas that is displayed
            // but not active is skipped.
            if (current instanceof GameOrderCanvas && ((GameOrderCanvas) current).activeCanvas == current)
                return (GameOrderCanvas) current;
            Thread.sleep(50);
        }
        throw new AssertionError("没有显示GameOrderCanvas");
    }

    private static void awaitState(GameOrderCanvas canvas, int state) throws InterruptedException
    {
        // Polls the state field, as the request runs after keyPressed has returned.
        for (int i = 0; i < 400 && canvas.state != state; i++)
            Thread.sleep(50);
        assertEquals(state, canvas.state);
    }

    /**
     * 订购页按确定，等到结果页
     */
    private static GameOrderCanvas order(GameOrderMIDlet midlet) throws InterruptedException
    {
        GameOrderCanvas canvas = canvas(midlet);
        assertEquals(0, canvas.state);
        // Key code -6 confirms on these pages and -7 goes back, as every test here relies on.
        canvas.keyPressed(-6);
        awaitState(canvas, 2);
        return canvas;
    }

    /**
     * 画出的"n/m页"
     */
    private static String pageLabel(Screen screen)
    {
        // Matches labels such as "1/3页"; gives null when no page label was drawn.
        for (String text : screen.texts)
            if (text.matches("\\d+/\\d+页"))
                return text;
        return null;
    }

    private static int triesUsed()
    {
        // The first value of the isTry record counts trial entries used; if the record is absent
        // this throws.
        return GameOrderCanvas.loadRecord("isTry")[0];
    }

    @Test
    public void trialPageCountsEachEntryUntilTheTrialsRunOut() throws Exception
    {
        // The unchanged jad allows two trials, so the first page is the trial page in state 3.
        GameOrderMIDlet midlet = start();
        assertEquals(1, GameOrderCanvas.resolveStartState(midlet));
        GameOrderCanvas canvas = canvas(midlet);
        assertEquals(3, canvas.state);
        Screen screen = paint(canvas);
        assertTrue(screen.texts.contains("您有2次免费试玩机会。"));
        assertTrue(screen.texts.contains("进入"));
        canvas.keyPressed(-6);
        assertEquals(Boolean.TRUE, midlet.lastResult);
        awaitShown(midlet, midlet.game);
        assertEquals(1, triesUsed());

        // Calling startApp again acts as a restart in the same emulator, with the saved record
        // kept.
        midlet.startApp();
        canvas = canvas(midlet);
        assertTrue(paint(canvas).texts.contains("您有1次免费试玩机会。"));
        // Going back from the trial page reports false and, as the next check shows, uses no
        // trial.
        canvas.keyPressed(-7);
        assertEquals(Boolean.FALSE, midlet.lastResult);
        awaitShown(midlet, midlet.game);
        assertEquals(1, triesUsed());

        midlet.startApp();
        canvas(midlet).keyPressed(-6);
        assertEquals(2, triesUsed());
        // With both trials used the start state is 0, and the next start opens the order page.
        assertEquals(0, GameOrderCanvas.resolveStartState(midlet));
        midlet.startApp();
        assertEquals(0, canvas(midlet).state);
    }

    @Test
    public void orderPageShowsThePriceAndBackReportsFalse() throws Exception
    {
        // A trial count of 0 makes the order page the first page.
        GameOrderMIDlet midlet = start("MIG09_trycount: 0");
        GameOrderCanvas canvas = canvas(midlet);
        assertEquals(0, canvas.state);
        String text = String.join("", paint(canvas).texts);
        assertTrue(text, text.contains("游戏名称：仙魔录-天剑神侠传"));
        assertTrue(text, text.contains("服务提供商：示例开发商"));
        assertTrue(text, text.contains("资费说明：6元"));
        canvas.keyPressed(-7);
        assertEquals(Boolean.FALSE, midlet.lastResult);
        awaitShown(midlet, midlet.game);
        // Status stays 0 because going back sends no request.
        assertEquals(0, canvas.status);
    }

    @Test
    public void confirmSendsTheOrderAndTheResultPageReportsIt() throws Exception
    {
        GameOrderMIDlet midlet = start("MIG09_trycount: 0");
        GameOrderCanvas canvas = order(midlet);
        assertEquals(115, canvas.status);
        // With the jad's own month-order and fid settings the query ends in channelId; proxyUrl
        // goes through the gateway address, directUrl names the host.
        assertEquals("http://10.0.0.172:80/bizcontrol/OrderSingleGame" + QUERY + "&channelId=40001", canvas.proxyUrl);
        assertEquals("http://gmp.i139.cn/bizcontrol/OrderSingleGame" + QUERY + "&channelId=40001", canvas.directUrl);
        Screen screen = paint(canvas);
        assertEquals("您还没有订购本业务", screen.texts.get(0));
        assertEquals("请先订购", screen.texts.get(1));
        canvas.keyPressed(-6);
        assertEquals(Boolean.FALSE, midlet.lastResult);
        awaitShown(midlet, midlet.game);
        // A 115 answer saves no purchase.
        assertNull(GameOrderCanvas.loadRecord("isBuy"));
    }

    @Test
    public void paidOrderIsSavedAndTheNextStartShowsNoPage() throws Exception
    {
        // 1300 counts as a purchase: it is saved, and the next start reports true with no page.
        billing.setStatus(1300);
        GameOrderMIDlet midlet = start("MIG09_trycount: 0");
        GameOrderCanvas canvas = order(midlet);
        Screen screen = paint(canvas);
        assertEquals("您已购买成功:", screen.texts.get(0));
        assertEquals("花费6元", screen.texts.get(1));
        assertNotNull(GameOrderCanvas.loadRecord("isBuy"));
        canvas.keyPressed(-6);
        assertEquals(Boolean.TRUE, midlet.lastResult);

        assertEquals(3, GameOrderCanvas.resolveStartState(midlet));
        // Clearing the result first proves that the following startApp itself reported true.
        midlet.lastResult = null;
        midlet.startApp();
        assertEquals(Boolean.TRUE, midlet.lastResult);
        awaitShown(midlet, midlet.game);
    }

    @Test
    public void otherAnswersShowTheirLinesAndOnly1301Succeeds() throws Exception
    {
        // 1301 succeeds without saving a purchase, other codes show in a failure line, and an
        // empty sender makes the server answer 1325.
        billing.setStatus(1301);
        GameOrderMIDlet midlet = start("MIG09_trycount: 0");
        GameOrderCanvas canvas = order(midlet);
        assertEquals("激活成功", paint(canvas).texts.get(0));
        canvas.keyPressed(-6);
        assertEquals(Boolean.TRUE, midlet.lastResult);
        assertNull(GameOrderCanvas.loadRecord("isBuy"));

        billing.setStatus(999);
        midlet = start("MIG09_trycount: 0");
        canvas = order(midlet);
        assertEquals("激活失败:999", paint(canvas).texts.get(0));
        canvas.keyPressed(-6);
        assertEquals(Boolean.FALSE, midlet.lastResult);

        midlet = start("MIG09_trycount: 0", "MIG01_sender: ");
        canvas = order(midlet);
        assertEquals(1325, canvas.status);
        assertEquals("发送请求时参数不全", paint(canvas).texts.get(1));
    }

    @Test
    public void noAnswerShowsNetworkFailure() throws Exception
    {
        // Binding and then closing a loopback port leaves one that refuses connections, so no
        // response is read.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        closed.close();
        GameOrderMIDlet midlet = start("MIG09_trycount: 0");
        GameOrderCanvas canvas = order(midlet);
        assertNull(canvas.response);
        Screen screen = paint(canvas);
        assertEquals("联网失败", screen.texts.get(0));
        assertEquals("如多次失败", screen.texts.get(1));
        canvas.keyPressed(-6);
        assertEquals(Boolean.FALSE, midlet.lastResult);
    }

    @Test
    public void connectingPageGivesUpAfterFiftySeconds() throws Exception
    {
        // This socket never accepts or answers, so the connection hangs instead of failing at
        // once.
        ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
        try
        {
            GameOrderMIDlet midlet = start("MIG09_trycount: 0");
            GameOrderCanvas canvas = canvas(midlet);
            canvas.keyPressed(-6);
            // Each of these 500 paints still shows the connecting text.
            for (int i = 0; i < 500; i++)
                assertEquals("联网中，请稍等", paint(canvas).texts.get(0));
            // The paint after those 500 moves the canvas to state 2, which the next paint shows as
            // a network failure.
            paint(canvas);
            assertEquals(2, canvas.state);
            assertEquals("联网失败", paint(canvas).texts.get(0));
            canvas.keyPressed(-6);
            assertEquals(Boolean.FALSE, midlet.lastResult);
        }
        finally
        {
            // Closed in finally so the port is released even when an assertion fails.
            silent.close();
        }
    }

    @Test
    public void orderUrlFollowsMonthOrderAndFid() throws Exception
    {
        // Each row gives isMonthOrder, fid and the expected query end: month order adds packageId,
        // and fid replaces channelId with fid.
        String[][] forms =
        {
            {"true", "true", "&packageId=800001&fid=40001"},
            {"true", "false", "&packageId=800001&channelId=40001"},
            {"false", "true", "&fid=40001"}
        };
        for (String[] form : forms)
        {
            GameOrderCanvas canvas = order(start("MIG09_trycount: 0", "MIG07_isMonthOrder: " + form[0], "MIG10_fid: " + form[1]));
            // Each form still sends channelId or fid, so the server counts the request as complete
            // and answers 115.
            assertEquals(115, canvas.status);
            assertEquals("http://10.0.0.172:80/bizcontrol/OrderSingleGame" + QUERY + form[2], canvas.proxyUrl);
            assertEquals("http://gmp.i139.cn/bizcontrol/OrderSingleGame" + QUERY + form[2], canvas.directUrl);
        }
    }

    @Test
    public void confirmSettingSendsOnlyOnTheSecondConfirm() throws Exception
    {
        GameOrderMIDlet midlet = start("MIG09_trycount: 0", "tbConfirm: true");
        canvas(midlet).keyPressed(-6);
        // The canvas is fetched again, so the check holds whether or not the first confirm showed
        // a new canvas.
        assertEquals(0, canvas(midlet).state);
        assertEquals(115, order(midlet).status);
    }

    @Test
    public void testVersionMarksTheGameBought() throws Exception
    {
        // With isFinalVersion false, a 115 answer still gives a test-success line and a saved
        // purchase.
        GameOrderMIDlet midlet = start("MIG09_trycount: 0", "MIG04_isFinalVersion: false");
        GameOrderCanvas canvas = order(midlet);
        assertEquals("测试成功:6元:115", paint(canvas).texts.get(0));
        assertNotNull(GameOrderCanvas.loadRecord("isBuy"));
        canvas.keyPressed(-6);
        assertEquals(Boolean.TRUE, midlet.lastResult);
    }

    @Test
    public void textIsWrappedIntoPagesTurnedByKeysAndTouch() throws Exception
    {
        GameOrderMIDlet midlet = start("MIG09_trycount: 0", "tbMaxRows: 2", "tbTouchScreen: true");
        GameOrderCanvas canvas = canvas(midlet);
        int w = midlet.game.getWidth();
        int h = midlet.game.getHeight();
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Screen screen = paint(canvas);
        assertEquals("游戏名称：", screen.texts.get(0).substring(0, 5));
        String pages = pageLabel(screen);
        // At least three pages and a single digit for the page count, which the slicing below
        // depends on.
        assertTrue(pages, pages.matches("1/[3-9]页"));
        // E.g. "1/4页" gives "4" + "/4页" = "4/4页", the label of the last page.
        String lastPage = pages.substring(2, 3) + pages.substring(1);
        int rowHeight = font.getHeight() + 2;
        for (int i = 0; i < 2; i++)
        {
            // Rows start at x 15 and are centered vertically: with h 320 and rowHeight 16, (320 -
            // 32) / 2 = 144, so y is 144 and then 160.
            assertEquals(15 + "," + ((h - 2 * rowHeight) / 2 + rowHeight * i), screen.places.get(i)[0] + "," + screen.places.get(i)[1]);
            // Each wrapped row fits within a 15-pixel margin on both sides.
            assertTrue(font.stringWidth(screen.texts.get(i)) <= w - 30);
        }
        assertTrue(screen.texts.contains("上页"));
        assertTrue(screen.texts.contains("下页"));

        canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
        assertEquals("2" + pages.substring(1), pageLabel(paint(canvas)));
        // From page 2, UP goes to page 1, and UP again wraps to the last page.
        canvas.keyPressed(canvas.getKeyCode(Canvas.UP));
        canvas.keyPressed(canvas.getKeyCode(Canvas.UP));
        assertEquals(lastPage, pageLabel(paint(canvas)));
        // A touch near the bottom right of center turns to the next page, wrapping from the last
        // to the first; left of center turns back.
        canvas.pointerPressed(w / 2 + 10, h - 10);
        assertEquals(pages, pageLabel(paint(canvas)));
        canvas.pointerPressed(w / 2 - 10, h - 10);
        assertEquals(lastPage, pageLabel(paint(canvas)));

        // The bottom-right corner acts as back and the bottom-left corner as confirm.
        canvas.pointerPressed(w - 10, h - 10);
        assertEquals(Boolean.FALSE, midlet.lastResult);
        midlet.startApp();
        canvas = canvas(midlet);
        canvas.pointerPressed(10, h - 10);
        awaitState(canvas, 2);
    }

    @Test
    public void layoutSettingsMoveTheRowsAndSwapTheSoftKeys() throws Exception
    {
        GameOrderMIDlet midlet = start("MIG09_trycount: 0", "tbFontH: 20", "tbRowH: 40", "tbMarginW: 5", "tbTopY: 7", "tbBtnOffset: 60", "tbSoftKeyReverse: true");
        GameOrderCanvas canvas = canvas(midlet);
        int w = midlet.game.getWidth();
        int h = midlet.game.getHeight();
        Screen screen = paint(canvas);
        // Rows follow tbRowH from tbTopY: with h 320, 320 / 40 - 2 = 6 rows at y 7, 47, 87 and so
        // on.
        int rows = h / 40 - 2;
        for (int i = 0; i < rows; i++)
            assertEquals(5 + "," + (7 + 40 * i), screen.places.get(i)[0] + "," + screen.places.get(i)[1]);
        // The page label is the first text drawn after the rows.
        String pages = screen.texts.get(rows);
        assertTrue(pages, pages.startsWith("1/"));
        // The label sits tbFontH pixels above the bottom edge.
        assertEquals(h - 20, screen.place(pages)[1]);
        // With tbSoftKeyReverse, back is drawn at the left edge and confirm at the right.
        assertEquals(3, screen.place("返回")[0]);
        assertEquals(w - 3, screen.place("确定")[0]);

        // A bottom touch at x 55, below the tbBtnOffset value of 60, confirms and leads to the
        // result page.
        canvas.pointerPressed(55, h - 10);
        awaitState(canvas, 2);
    }

    @Test
    public void loadingPageShowsOnBlack() throws Exception
    {
        GameOrderMIDlet midlet = start("MIG09_trycount: 0");
        // Mode 10 opens the loading page directly, outside the start-state choice.
        GameOrderCanvas canvas = new GameOrderCanvas(midlet.game.getWidth(), midlet.game.getHeight(), midlet.game, midlet, midlet, 10);
        awaitShown(midlet, canvas);
        Screen screen = paint(canvas);
        // 0 means the background was filled black, not left unfilled at -1.
        assertEquals(0, screen.fillColor);
        assertEquals("载入中..", screen.texts.get(0));
        assertEquals(0xffffff, screen.place("载入中..")[3]);
    }
}

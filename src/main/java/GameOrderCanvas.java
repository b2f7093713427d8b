/*
 * Shows a paged purchase or trial screen on a MIDP canvas, sends one purchase request over HTTP,
 * and stores the outcome in record stores. The constructor reads layout and billing settings from
 * application properties and fills the status-message table. Unless a purchase record already
 * exists, it then shows the canvas and starts run(), which repaints about every 100 ms. State 0
 * shows the offer text, state 1 waits while a worker thread calls requestOrder, state 2 shows the
 * result and state 3 offers a trial; keyPressed and pointerPressed move between these. Every exit
 * hands a boolean to the ActionHandler, restores the previous screen and calls reset.
 * preparePageText, computeLineBreaks and drawPage wrap and page the text, while saveRecord,
 * loadRecord and readTryCount keep the purchase flag and trial count in single-record stores.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameOrderCanvas extends Canvas implements Runnable
{
    /**
     * Set to this instance once the constructor decides to show the canvas, and passed to
     * Display.setCurrent; reset clears it.
     */
    public GameOrderCanvas activeCanvas = null;

    /**
     * Created only on the non-trial path of the constructor, so requestOrder can run only after
     * that path has been taken; reset drops it.
     */
    private Requester connector = null; //http访问管理器
    public boolean connectionFailed = false;

    /**
     * Static, so every instance shares the size given to the most recent constructor; paint,
     * pointerPressed and the layout code all measure against these values.
     */
    private static int screenWidth_;
    private static int screenHeight_;

    /**
     * Billing parameters copied from the MIG application properties in the constructor; they stay
     * null when the canvas starts in trial mode (startmode 3).
     */
    private String Sender;
    private String CpId;
    private String CpServiceId;
    private String PackageId;
    private String ChannelId;
    private String cPrice;
    private String isMonthOrder;
    private String isFinalVersion;
    private String fid;

    /**
     * 二次确认时，表示还没有按过第一次确定
     * 	 */
    public boolean confirmPending = true;
    /**
     * 是否需要二次确认
     * 	 */
    public boolean confirmEnabled = false;
    /**
     * 软键反转
     * 	 */
    public boolean softKeyReversed = false;
    /**
     * 触屏翻页按钮打开
     * 	 */
    public boolean touchScreen = false;

    /**
     * 当前页面：0订购 1联网中 2结果 3试玩 10载入中
     * 	 */
    public int state;
    /**
     * Loop condition of run(); reset sets it false, so the repaint thread ends after its current
     * pass.
     */
    private boolean running = true;

    /**
     * The screen shown before this canvas; every exit path makes it current again before reset
     * nulls it.
     */
    private javax.microedition.lcdui.Displayable returnDisplay;
    /**
     * Static and nulled by reset, so after reset any path that reaches Display.getDisplay(midlet)
     * or getAppProperty needs a newly constructed canvas, whose constructor sets these again.
     */
    private static MIDlet midlet = null;
    private static ActionHandler handler = null;
    /**
     * Maps a status code string to its template; filled from messageTemplates in the constructor
     * and read by requestOrder.
     */
    public Hashtable messageTable = new Hashtable();
    /**
     * 结果页面
     * 	 */
    private String title = "";
    private String detailLine = "";
    private String hintLine = "";
    private String failLine1 = "";
    private String failLine2 = "";
    /**
     * 服务器反馈的状态代码及对应的提示语
     * 提示语格式为：&标题#详情*提示%
     * 	 */
    private final String[][] messageTemplates =
    {
        {
            "115",
            "&您还没有订购本业务#请先订购*%"
        },
        {
            "126",
            "&您的手机号码#无法使用本业务*%"
        },
        {
            "127",
            "&您的手机号码#余额不足*%"
        },
        {
            "1301",
            "&激活成功#本次激活不扣费*请继续游戏%"
        },
        {
            "1312",
            "&用户请求消费#业务所属的套餐*不存在订购关系%"
        },
        {
            "1318",
            "&用户请求消费#业务所属的套餐*为下线状态%"
        },
        {
            "1323",
            "&未找到用户下载#记录请重新下载*%"
        },
        {
            "1325",
            "&用户向servlet#发送请求时参数不全*%"
        },
        {
            "1833",
            "&此业务已下线#*%"
        },
        {
            "1876",
            "&请使用中国移动#手机号码使用本业务*%"
        }
    };
    /**
     * 文字结果页预处理参数
     * 	 */
    private int[] pageBreaks = null;
    /**
     * Overwritten in the constructor by the font height or by tbFontH. It is also the rounding
     * unit for the wrap width and the bottom offset of the page indicator.
     */
    private int fontHeight = 20;
    /**
     * Static horizontal text margin, applied on both sides when wrapping and on the left when
     * drawing; the constructor resets it to 15 unless tbMarginW overrides it.
     */
    private static int marginW = 20;
    private int topY = 2;
    private int contentWidth = 240;
    private int contentHeight = 320;
    private int rowHeight = 24;
    private int pageCount = 0;
    /**
     * rowsPerPage and pageCount are derived in preparePageText; maxRows, when above zero, replaces
     * the computed rows per page.
     */
    private int rowsPerPage = 0;
    private int maxRows = 0;
    /**
     * 1-based index of the page shown; prevPage and nextPage wrap it between 1 and pageCount.
     */
    private int currentPage;
    private String pageText = null;
    /**
     * 触屏翻页按钮的位置
     * 	 */
    private int buttonOffset = 50;
    /**
     * 服务器返回的内容
     * 	 */
    public String response = "";
    /**
     * Both URLs are rebuilt by requestOrder before each request. Requester tries proxyUrl first,
     * then directUrl on a second thread.
     */
    public String proxyUrl;
    //订购请求url（经代理）
    public String directUrl;
    //订购请求url（直连）
    public int status;
    //反馈码

    /**
     * 线程控制参数
     * 支付过程的执行线程
     * 	 */
    private boolean purchased = false;
    /**
     * Holds the worker's result from requestOrder; on the result screen it decides what the
     * handler is told and whether isBuy is written again.
     */
    private boolean leaveAfterBuy = false;
    /**
     * Runs requestOrder off the event thread; a new thread is created for each confirmed purchase
     * press.
     */
    public Thread worker;
    /**
     * blinkCount and timeoutTicks advance once per paint in state 1. With run() repainting about
     * every 100 ms, 500 ticks is roughly 50 seconds before the timeout result appears.
     */
    public int blinkCount = 0;
    public int timeoutTicks = 0;
    /**
     * Progress marker that Requester and readBody overwrite at each network step; reset sets it
     * back to 0.
     */
    public int netStage = 0;
    public int pageBlinkCount = 0;

	/**
	 * Static trial limit from MIG09_trycount and the count already used, both refreshed by
	 * resolveStartState and enterState(3). tryCount keeps its previous value (initially 0) when
	 * the property is absent.
	 */
	private static int tryCount;
	public static int tryUsed;
    private Font font;

    /* 软键映射后的键值 */
    private static final int PLUS = 100;
    private static final int MENU = 101;

    /************************ 环境状态处理接口 ****************************************/
    private void reset(){
    	// Tears the canvas down after an exit path: it stops run(), drops the connector and clears
    	// the static midlet and handler. For this reason each exit path in keyPressed calls it
    	// last, after using them.
    	connectionFailed = false;
    	connector = null;
    	returnDisplay = null;
    	midlet = null;
    	handler = null;
    	running = false;
    	netStage = 0;
    	activeCanvas = null;
    }

    /**
     * Resets paging to a single page and rebuilds the page text for states 0 and 3; other states
     * keep one page. state is assigned after the text is prepared, so a paint in the new state
     * finds pageBreaks ready.
     */
    private void enterState(int state_)
    {
        pageCount = 1;
        currentPage = 1;
        String pageStr = null;
        switch (state_)
        {
            case 0:
                pageStr = "游戏名称：仙魔录-天剑神侠传\n服务提供商：示例开发商\n资费说明：^元\n点击“确定”按钮确认购买。一次激活，终身使用，激活需联网，如您曾激活过本游戏则此次激活不扣费。";
                // Replaces the first '^' with cPrice, so a cPrice of "4" makes the price line
                // 资费说明：4元; a null cPrice inserts the text "null".
                pageStr = pageStr.substring(0, pageStr.indexOf("^")) + cPrice + pageStr.substring(pageStr.indexOf("^") + 1);
                preparePageText(pageStr);
                break;

			case 3:
				String tryCount_str;
                // Re-reads the limit and the used count each time the trial screen is entered.
                // With a limit of 3 and 1 used, the text shows 2 remaining trials.
                if((tryCount_str = midlet.getAppProperty("MIG09_trycount")) != null)
                	tryCount = Integer.parseInt(tryCount_str);
                tryUsed = readTryCount();
				final String tryCount_format = "您有^次免费试玩机会。";
				pageStr = tryCount_format.substring(0, tryCount_format.indexOf("^")) + (tryCount-tryUsed) + tryCount_format.substring(tryCount_format.indexOf("^") + 1);
				preparePageText(pageStr);
				break;
		}
        state = state_;
    }

    /************************ 画布接口 ****************************************/

    public final void fillBackground(Graphics g, int c)
    {
        // Covers the whole stored screen size, so every paint starts from a cleared frame.
        g.setColor(c);
        g.fillRect(0, 0, screenWidth_, screenHeight_);
    }

    /************************************** 逻辑处理模块 ********************************************************************************/
    public final boolean requestOrder(String sender,String cpId,String cpServiceId,String packageCodeID,String channel)
    {
        // Builds four URL variants. A monthly order (isMonthOrder "true") adds packageId, and fid
        // "true" sends the channel value under the name fid instead of channelId. The inner else
        // pairs with the fid test and the outer else with the isMonthOrder test; both isMonthOrder
        // and fid must be non-null here.
        if(isMonthOrder.equals("true") )
        if(fid.equals("true"))
        {	proxyUrl = "http://10.0.0.172:80/" + substringAfter("http://gmp.i139.cn/bizcontrol/OrderSingleGame", "/", 10)+ "?sender=" + sender + "&cpId=" + cpId + "&cpServiceId="  + cpServiceId + "&packageId=" + packageCodeID + "&fid=" + channel;
        	directUrl = "http://gmp.i139.cn/bizcontrol/OrderSingleGame?sender=" + sender + "&cpId=" + cpId + "&cpServiceId="  + cpServiceId + "&packageId=" + packageCodeID + "&fid=" + channel;
        }
        else
        {
        	proxyUrl = "http://10.0.0.172:80/" + substringAfter("http://gmp.i139.cn/bizcontrol/OrderSingleGame", "/", 10)+ "?sender=" + sender + "&cpId=" + cpId + "&cpServiceId="  + cpServiceId + "&packageId=" + packageCodeID + "&channelId=" + channel;
            directUrl = "http://gmp.i139.cn/bizcontrol/OrderSingleGame?sender=" + sender + "&cpId=" + cpId + "&cpServiceId="  + cpServiceId + "&packageId=" + packageCodeID + "&channelId=" + channel;
        }
        else
        if(fid.equals("true"))
        {
        	proxyUrl = "http://10.0.0.172:80/" + substringAfter("http://gmp.i139.cn/bizcontrol/OrderSingleGame", "/", 10)+ "?sender=" + sender + "&cpId=" + cpId + "&cpServiceId="  + cpServiceId + "&fid=" + channel;
            directUrl = "http://gmp.i139.cn/bizcontrol/OrderSingleGame?sender=" + sender + "&cpId=" + cpId + "&cpServiceId="  + cpServiceId + "&fid=" + channel;
        }
        else
        {
        	proxyUrl = "http://10.0.0.172:80/" + substringAfter("http://gmp.i139.cn/bizcontrol/OrderSingleGame", "/", 10)+ "?sender=" + sender + "&cpId=" + cpId + "&cpServiceId="  + cpServiceId + "&channelId=" + channel;
            directUrl = "http://gmp.i139.cn/bizcontrol/OrderSingleGame?sender=" + sender + "&cpId=" + cpId + "&cpServiceId="  + cpServiceId + "&channelId=" + channel;
        }

        // Blocks this worker thread until Requester finishes all attempts; null means no attempt
        // produced a body.
        String r = connector.requestText(this.proxyUrl,this.directUrl, "GET", null);
        response = r;
        // Only the null case fills failLine1 and failLine2, which paint shows only while response
        // is null.
        if (r == null) {
			title = "联网失败";
			failLine1 = "如多次失败";
			failLine2 = "请重新启动游戏";
			return false;
		}
        // The reply must hold "status=" followed by digits and a carriage return; for example,
        // "status=1301\r\n" gives 1301. Without that, substringBetween returns "" and parseInt
        // throws NumberFormatException on this worker thread.
        status = Integer.parseInt(substringBetween(r,"status=","\r"));//得到状态代码
        r = (String)messageTable.get(String.valueOf(status));
        // Non-final builds record isBuy for any status, so the next construction skips the order
        // screen and reports success at once.
        if(status == 1300 || isFinalVersion.equals("false"))	saveRecord("isBuy",String.valueOf(true).getBytes());
        // 1300 is the only code with a built-in success text, and it always returns true.
        if(status==1300)
        {
        	title = "您已购买成功:";
        	detailLine = "花费"+cPrice+"元";
        	hintLine = "请继续游戏";
        	return true;
        }
        else
        if(r != null)
        {
        	title = substringBetween(r,"&","#");
        	detailLine = substringBetween(r,"#","*");
        	hintLine = substringBetween(r,"*","%");
        }
        else
        {
        	// Codes without a template show only the number, for example 激活失败:999.
        	title = "激活失败:"+status;
        }
        // In the final build only 1300 (returned above) and 1301 count as success. Any other
        // isFinalVersion value always returns true and replaces the texts with a test summary.
        if(isFinalVersion.equals("true"))
        if(status == 1301)
        	return true;
        else
        	return false;
        else
        {
        	title = "测试成功:"+cPrice+"元:"+status;
        	detailLine = "";
        	hintLine = "";
        	failLine1 = "";
        	failLine2 = "";
        }
        return true;
    }
    /************************************** 逻辑处理模块 ********************************************************************************/

    /************************************** 应用接口 ********************************************************************************/
    /**
     * 画布重绘线程：大约每100毫秒重绘一次
     *  */
    public final void run()
    {
        while(running)
        {
        	// Paces frames to about 100 ms. serviceRepaints makes the paint finish before the
        	// elapsed time is measured, and the inner loop sleeps only the remainder, sleeping
        	// again if woken early. paint's blink and timeout counters depend on this rate.
        	long b=System.currentTimeMillis();
        	repaint();
			serviceRepaints();
            while(System.currentTimeMillis()-b < 100) try {Thread.sleep(100-(System.currentTimeMillis()-b));} catch (Exception e) {}
        }
    }

    /**
     * 按键处理
     * 左软键映射为PLUS（确定），右软键映射为MENU（返回）
     */
    public final void keyPressed(int key)
    {

    	// if game have more than one page handle the key
    	if (pageCount > 1) handleKey(key);
        // handleKey runs first on the raw code, so paging keys work in any state that has more
        // than one page. The listed codes are then folded into PLUS or MENU; other codes pass
        // through unchanged and match no case below.
        if (key == -6 || key == -21 || key == 21)
            key = PLUS;
        else if (key == -7 || key == -22 || key == 22)
            key = MENU;

        if (key == -11)
            key = MENU;

        switch (state)
        {
            default:
                break;

            // Keys are ignored while the request is in flight; only the worker or the timeout in
            // paint leaves state 1.
            case 1:
            	break;

            case 3:
                switch (key)
                {
	                case PLUS: {
	                	// Accepting a trial bumps the used count and stores it as four
	                	// little-endian bytes in isTry, so the next start sees one fewer remaining
	                	// trial.
	                	tryUsed++;
	                	handler.onOrderResult(true);
	                	saveRecord("isTry",encodeInt(tryUsed));
	                	Display.getDisplay(midlet).setCurrent(returnDisplay);
	                	reset();
	                	break;
	                }
                	case MENU: {
                		handler.onOrderResult(false);
                        Display.getDisplay(midlet).setCurrent(returnDisplay);
                        reset();
                		break;
                	}
                }
                break;

            case 0:
            	if (key == PLUS)
            	{
            		// With confirmEnabled set, the first PLUS only rebuilds the same offer text
            		// and clears confirmPending, and the second PLUS falls through to the
            		// purchase. MENU sets confirmPending back so a later visit asks twice again.
            		if (confirmEnabled && confirmPending)
            		{
	            		String pageStr = "游戏名称：仙魔录-天剑神侠传\n服务提供商：示例开发商\n资费说明：^元\n点击“确定”按钮确认购买。一次激活，终身使用，激活需联网，如您曾激活过本游戏则此次激活不扣费。";
		                pageStr = pageStr.substring(0, pageStr.indexOf("^")) + cPrice + pageStr.substring(pageStr.indexOf("^") + 1);
		                preparePageText(pageStr);
		                confirmPending = false;
		                repaint();
		            	serviceRepaints();
		                break;
            		}
            		// The waiting state is entered before the worker starts, so paint shows the
            		// waiting text and keyPressed ignores keys meanwhile.
            		enterState(1);
            		if (worker != null) worker = null;
            		System.gc();

	            	try{Thread.sleep(100);}catch(Exception e){}
	            	// The worker stores the result and switches to state 2. The handler is not
	            	// called here; it waits for the user to dismiss the result screen.
	            	worker = new Thread(new Runnable()
	                {
	                    public final void run()
	    	            {
	    			    	purchased = requestOrder(Sender,CpId,CpServiceId,PackageId,ChannelId);
	    			    	leaveAfterBuy = purchased;
	    			    	enterState(2);
	    	            }
	            	});
	            	worker.start();
            	}
                else if (key == MENU)
                {
            		confirmPending = true;
                	handler.onOrderResult(false);
                    Display.getDisplay(midlet).setCurrent(returnDisplay);
                    reset();
                }
                break;


            case 2:
            	/**
                 * 结果页面
                 *  */
            	if (key == PLUS)
            	{
            		// The handler learns the outcome only here, after the user dismisses the
            		// result. isBuy is written again under the same condition requestOrder used.
            		handler.onOrderResult(leaveAfterBuy);
            		if (leaveAfterBuy)
                    {
            			if (status == 1300 || isFinalVersion.equals("false"))	saveRecord("isBuy",String.valueOf(true).getBytes());
                    }
                    Display.getDisplay(midlet).setCurrent(returnDisplay);
                    reset();
            	}
				break;
        }
    }
    /**
     * The touch strip is the bottom buttonOffset pixels. With width 240 and offset 50, x 20 acts
     * as raw code -6 (mapped to PLUS), x 220 as -7 (MENU), x 100 turns back a page and x 150 turns
     * forward. x exactly 120, or a value on a boundary, does nothing. The paging areas respond
     * even when touchScreen leaves their labels undrawn.
     */
    public final void pointerPressed(int x, int y)
    {
        switch (state)
        {
            default:
                break;

            case 0:
            case 2:
            case 3:
            	if (y > screenHeight_ - this.buttonOffset)
            	{
            		if (x > 0 && x < buttonOffset)
            		{
            			keyPressed(-6);
            			break;
            		}

            		if (x > screenWidth_ - buttonOffset && x < screenWidth_)
            		{
            			keyPressed(-7);
            			break;
            		}

            		if (x < screenWidth_ / 2 && x > buttonOffset)
            		{
            			prevPage();
            			break;
            		}

            		if (x > screenWidth_ / 2 && x < screenWidth_ - buttonOffset)
            			nextPage();
            		break;
            	}
            	break;
        }
    }
    /**
     * Clears to black, then draws according to state. The state 1 branch also drives the timeout,
     * so the timeout advances only while paints happen.
     */
    public final void paint(Graphics g)
    {
        fillBackground(g,0);
        if(font!=null)
        	g.setFont(font);
        switch (state)
        {
            default:
                break;

            case 2:
                g.setColor(0xffffff);
                g.drawString(title, screenWidth_ >> 1, 10, Graphics.TOP | Graphics.HCENTER);
                // response is null only when Requester returned nothing, which is also when
                // requestOrder filled failLine1 and failLine2.
                if(response==null)
                {
	                g.drawString(failLine1, screenWidth_ >> 1, 40, Graphics.TOP | Graphics.HCENTER);
	                g.drawString(failLine2, screenWidth_ >> 1, 70, Graphics.TOP | Graphics.HCENTER);
                }
                else
                {
	                g.drawString(detailLine, screenWidth_ >> 1, 40, Graphics.TOP | Graphics.HCENTER);
	                g.drawString(hintLine, screenWidth_ >> 1, 70, Graphics.TOP | Graphics.HCENTER);
                }
                drawPageControls(g);
                break;

			case 10: {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth_, screenHeight_);
                g.setColor(0xffffff);
                g.drawString("载入中..", screenWidth_ >> 1, screenHeight_ >> 1, Graphics.TOP | Graphics.HCENTER);
			}
				break;

            case 0:
                g.setColor(0xffffff);
                if(font!=null)	g.setFont(font);
                drawPage(g, pageCount, currentPage, rowsPerPage, rowHeight, pageBreaks, contentWidth, contentHeight, 0, 0, 0, topY, pageText);
                drawPageControls(g);
                break;

           case 1: {
                // Every fourth paint draws the text in the alternate colour, which makes it blink.
                timeoutTicks++;
                blinkCount++;
                if (blinkCount > 3) {
                    g.setColor(0xff11ff);
                    blinkCount = 0;
                } else
                    g.setColor(0xffffff);
                g.drawString("联网中，请稍等", screenWidth_ >> 1, screenHeight_ >> 1, Graphics.TOP | Graphics.HCENTER);
                // After 500 paints the waiting screen moves to the result page with a failure text
                // by itself, whether or not the worker has returned.
                if(timeoutTicks>500)
                {
                	timeoutTicks = 0;
                	title = "联网失败";
                	detailLine = "如多次失败";
                	hintLine = "请重新启动游戏";
                	enterState(2);
                }
			} break;



			case 3: {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth_, screenHeight_);
                g.setColor(0xffffff);
                if(font!=null)	g.setFont(font);
                drawPage(g, pageCount, currentPage, rowsPerPage, rowHeight, pageBreaks, contentWidth, contentHeight, 0, 0, 0, topY, pageText);
                drawPageControls(g);
			} break;
        }
    }
    /************************************** 应用接口 ********************************************************************************/
    /************************************** 字符串操作 ********************************************************************************/
    public final String substringBetween(String str,String first_str,String last_str)
    {
    	/**
		 * 找不到结束标记时返回空字符串
		 * 有多组匹配时返回第一组
		 *	 */
    	int s = 0;
    	// For substringBetween("status=7\r", "status=", "\r"), s is 7 and e is 8, giving "7". A
    	// missing start marker leaves s at -1 and yields "". Because the end search starts at s+1,
    	// an end marker directly at s (an empty field) is skipped in favour of a later one, or ""
    	// if there is none.
    	if ((s = str.indexOf(first_str)) > -1)
            s += first_str.length();
    	int e = str.indexOf(last_str,s+1);
    	if(s>-1 && e>-1)
            return str.substring(s, e);
    	else
    		return "";
    }
    public final String substringAfter(String str,String str2,int s)
    {
    	int b = 0;
    	// Returns the text after the first str2 at or beyond index s; for "ab/cd/ef" with s 3, the
    	// slash at 5 gives "ef". When none is found it falls back to index 0 and drops only the
    	// first character.
    	if((b = str.indexOf(str2,s)) == -1)
    		b = 0;
    	return str.substring(b + 1);
    }
	/************************************** 网络连接 ********************************************************************************/
    private class Requester{
        /**
         * Fields rather than locals, so the second-URL thread can assign secondaryConn and the
         * finally block can close both.
         */
        private HttpConnection primaryConn;
        private HttpConnection secondaryConn;
        /**
         * Maximum attempts per requestBytes call. Only ConnectionNotFoundException,
         * InterruptedIOException and IOException lead to another attempt; every other outcome
         * leaves the loop.
         */
        private int retries = 3;

        public final byte[] requestBytes(String url,String url2, String method, byte[] content)
    	{
    		// A one-element array lets the anonymous thread pass its response code back, because
    		// the thread can capture only unchanging local references.
    		int secondaryResponseCode[] = new int[1];//返回状态码
    		secondaryResponseCode[0] = Integer.MAX_VALUE;
    		int primaryResponseCode = Integer.MAX_VALUE;//返回状态码
    		byte result[] = null;

    		netStage = 200;
    		for (int i = 0; i < retries; i++) {
    			try {
    				if (i >= retries) {
    					break;
    				}
    				primaryConn = (HttpConnection) Connector.open(url);
    				netStage = 202;
       				primaryConn.setRequestProperty("X-Online-Host", "gmp.i139.cn");
       				netStage = 203;

    				// set request method
    				primaryConn.setRequestMethod(method);
    				netStage = 204;
    				primaryConn.setRequestProperty("Content-Type","xml/plain");
    				netStage = 205;

    				// open connection to input stream
    	    		primaryResponseCode = primaryConn.getResponseCode();//对网络做同步等待阻塞
    	    		netStage = 206;

    				// The second request runs on its own thread against url2 with a Host header.
    				// It writes its connection to secondaryConn and its code into the shared
    				// array, and its exceptions only set netStage.
    				Thread secondaryRequest=new Thread(new Runnable()
    				{
    		            public final void run()
    		            {
    							try{
    				    			netStage = 207;
    								secondaryConn = (HttpConnection) Connector.open(url2);
    								netStage = 208;
    								System.out.println("directUrl:"+url2);
    								secondaryConn.setRequestProperty("Host", "gmp.i139.cn");
    								netStage = 209;
    			    	    		secondaryConn.setRequestMethod(method);
    			    	    		secondaryConn.setRequestProperty("Content-Type","xml/plain");
    			    	    		netStage = 210;
    								secondaryResponseCode[0]= secondaryConn.getResponseCode();
    			    				netStage = 211;
    							}catch(Exception e){
    								netStage = 212;
    							}
    		            }
    		    	});
    				secondaryRequest.start();
    			    netStage = 214;

    				//关闭另一个请求，直接用返回的结果
    				if(primaryResponseCode==HttpConnection.HTTP_OK){
    					try {
    						if(secondaryConn!=null)
    						secondaryConn.close();
    					} catch (Exception e) {
    					}
    					netStage = 303;
    					// readBody runs before the finally block below, so both connections are
    					// closed only after the body has been read.
    					return readBody(primaryConn);
    				}
    				else if(secondaryResponseCode[0]==HttpConnection.HTTP_OK){
    					try {
    						if(primaryConn!=null)
    						primaryConn.close();
    					} catch (Exception e) {
    					}
    					netStage = 304;
    					return readBody(secondaryConn);
    				}else{
    					netStage = 305;
    					return null;
    				}
    			} catch (SecurityException se) {
    				netStage = 306;
    				result = null;
    				break;
    			} catch (ConnectionNotFoundException cnfe) {
					netStage = 307;
					result = null;
					connectionFailed = true;
    			} catch (InterruptedIOException iioe) {
					netStage = 308;
       				result = null;
    			} catch (IOException ioe) {
					netStage = 309;
       				result = null;
    			} catch (Throwable t) {
        			netStage = 310;
        			result = null;
        			break;
        		} finally {
    				try {
    					if (primaryConn != null) {
    						primaryConn.close();
    						primaryConn = null;
    					}
    					if (secondaryConn != null) {
    						secondaryConn.close();
    						secondaryConn = null;
    					}
    				} catch (Exception e) {
    				}
    			}
    		}

    		return result;
    	}
        private byte[] readBody(HttpConnection connection)
    	{
    		netStage = 400;
    		byte response[] = null;
    		InputStream in = null;
    		ByteArrayOutputStream buffer = null;
    		try {
    			// Reads the whole body one byte at a time into a growing buffer. Any exception
    			// yields null, since the array is produced only after the last byte; netStage
    			// counts up from 400 as each step passes.
    			netStage++;
    			in = connection.openInputStream();//对网络做同步等待阻塞
    			netStage++;
    			buffer = new ByteArrayOutputStream(512);
        		netStage++;
    			int b;
    			while ((b = in.read()) > -1) {
    				buffer.write(b);
    			}
        		netStage++;
    			response = buffer.toByteArray();
    		} catch (Exception e) {
    		} finally {
        		try {
        			if (buffer != null) {
        				buffer.close();
        			}
        			if (in != null) {
        				in.close();
        			}
                    System.gc();
        		} catch (Exception e) {
        		}
    		}
    		return response;
    	}
        public final String requestText(String url,String url2,String method,byte[] data)
    	{
       		// Calls requestBytes up to twice, repeating when the result is null or starts with
       		// '<', so one call can make up to six attempts. An empty array throws on
       		// rawResponse[0] and, like a decoding failure, ends in null; the bytes are decoded as
       		// UTF-8.
       		int max_retries = 2;
    		byte[] rawResponse = null;
    		try {
    			int retries = 0;
    			while ((rawResponse == null || rawResponse[0] == '<')
    					&& retries < max_retries) {
    				rawResponse = requestBytes(url,url2, method, data);
    				retries++;
    			}
    			if (rawResponse != null){
    				return new String(rawResponse, "UTF-8");
    			}else{
    				return null;
    			}
    		} catch (Exception e) {
    		}
    		return null;
    	}
    }


    /************************************** 持久化 ********************************************************************************/
	public final void saveRecord(String RSname, byte[] flag)
    {
        RecordStore rs = null;
        try
        {
            // Keeps one value per store as record ID 1: the first save adds it and later saves
            // overwrite it, so repeated saves never add records. The store is created when
            // missing, and failures are swallowed.
            rs = RecordStore.openRecordStore(RSname, true);
            if (rs.getNumRecords() == 0)
                rs.addRecord(flag, 0, flag.length);
            else
                rs.setRecord(1, flag, 0, flag.length);
        }
        catch(Exception e)
        {
        }
        finally
        {
            try
            {
                rs.closeRecordStore();
            }
            catch(RecordStoreException recordstoreexception1) { }
        }
    }
    public static final byte[] loadRecord(String RSname)
    {
        byte RMS[] = null;
        RecordStore rs = null;
        try
        {
            // Opening with create set to true means a read also creates an empty store, which
            // still reads as null, so isBuy stays absent until saveRecord writes it.
            rs = RecordStore.openRecordStore(RSname, true);
            if (rs.getNumRecords() >= 1)
                RMS = rs.getRecord(1);
        }
        catch(Exception e)
        {
        }
        finally
        {
            try
            {
                rs.closeRecordStore();
            }
            catch(RecordStoreException recordstoreexception1) { }
        }
        return RMS;
    }
	/**
     * 启动状态判断
     * 若试玩次数未用完，返回1
     * 否则若不存在RMS isBuy，返回0
     * 否则返回3
     */
    public static final int resolveStartState(final MIDlet midlet2)
    {
        String tryCount_str;
        // The caller gets 1, 0 or 3. readTryCount's negative error codes compare as fewer trials
        // used than any non-negative limit.
        if((tryCount_str = midlet2.getAppProperty("MIG09_trycount")) != null)
        	tryCount = Integer.parseInt(tryCount_str);
		tryUsed = readTryCount();
        if (tryUsed < tryCount) return 1;
        return loadRecord("isBuy") == null ?
                0 : 3;
    }
    /**
     * 读取已试玩次数
     * 没有记录返回0，读取出错返回-1，关闭记录失败返回-2
     */
    private static int readTryCount(){
        byte countData[] = null;
        RecordStore rs = null;
        // hasRecord is set only after getRecord succeeds, so a stored count takes precedence over
        // the error code. A close failure returns -2 from the finally block and overrides
        // everything else. The stored record must hold at least four bytes, as encodeInt writes.
        boolean hasRecord = false;
        int result = 0;
        try
        {
            rs = RecordStore.openRecordStore("isTry", true);
            if (rs.getNumRecords() >= 1)
            {
            	countData = rs.getRecord(1);
            	hasRecord = true;
            }
        }
        catch(Exception e)
        {
            result = -1;
        }
        finally
        {
            try
            {
                rs.closeRecordStore();
            }
            catch(RecordStoreException recordstoreexception1) { return -2; }
        }
        return hasRecord ? decodeInt(countData) : result;
    }
   	private static int decodeInt(byte[] bytes) {
   		// Little-endian: bytes {3,0,0,0} give 3, and {0,1,0,0} give 256.
   		return (bytes[0] & 0xff) << 8 * 0 | (bytes[1] & 0xff) << 8 * 1 | (bytes[2] & 0xff) << 8 * 2
   				| (bytes[3] & 0xff) << 8 * 3; // little endian
   	}
    private byte[] encodeInt(int value) {
        // Inverse of decodeInt; 258 becomes {2,1,0,0}.
        byte[] bytes = new byte[4];
 		bytes[0] = (byte) ((value >> 8 * 0) & 0xff); // little endian
		bytes[1] = (byte) ((value >> 8 * 1) & 0xff);
		bytes[2] = (byte) ((value >> 8 * 2) & 0xff);
		bytes[3] = (byte) ((value >> 8 * 3) & 0xff);
        return bytes;
    }
	/************************************** 持久化 ********************************************************************************/
    /************************************** 管理平台 ********************************************************************************/
    public GameOrderCanvas(int screenWidth, int screenHeight, javax.microedition.lcdui.Displayable displayable, MIDlet midlet, ActionHandler actionHandler, int startmode)
    {/**
      * 变量初始化
      *  */
    	confirmPending = true;
        // The statics are assigned here, so constructing a new canvas restores what reset cleared.
        screenWidth_ = screenWidth;
        screenHeight_ = screenHeight;
        returnDisplay = displayable;
        GameOrderCanvas.midlet = midlet;
        handler = actionHandler;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        contentWidth = screenWidth;
        contentHeight = screenHeight;

        String size_str = null;
        fontHeight = font.getHeight();
        // Each numeric layout property is applied only when it parses to a non-negative int; a
        // value that is not a number throws NumberFormatException out of the constructor.
        if((size_str = midlet.getAppProperty("tbFontH")) != null)
        	if(Integer.parseInt(size_str)>=0)
        		fontHeight=Integer.parseInt(size_str);

        /**
         * 行高默认为字高加两个像素
         */
        rowHeight = fontHeight+2;
        if((size_str = midlet.getAppProperty("tbRowH")) != null)
        	if(Integer.parseInt(size_str)>=0)
        		rowHeight=Integer.parseInt(size_str);

        /**
         * 留出距离左右边框的宽度
         */
        marginW = 15;
        if((size_str = midlet.getAppProperty("tbMarginW")) != null)
        	if(Integer.parseInt(size_str)>=0)
        		marginW=Integer.parseInt(size_str);

        /**
         * 文字显示离顶部的距离
         */
        topY = 2;
        if((size_str = midlet.getAppProperty("tbTopY")) != null)
        	if(Integer.parseInt(size_str)>=0)
        		topY=Integer.parseInt(size_str);


        /**
         * 是否需要二次确认
         */
        confirmEnabled = false;
        if((size_str = midlet.getAppProperty("tbConfirm")) != null)
        	if(size_str.equals("true"))
        		confirmEnabled=true;

        /**
         * 每页最多显示的行数
         */
        if((size_str = midlet.getAppProperty("tbMaxRows")) != null)
        	if(Integer.parseInt(size_str)>=0)
        		maxRows=Integer.parseInt(size_str);

        /**
         * 触屏按钮与左右两边的距离
         */
        buttonOffset = 50;
        if((size_str = midlet.getAppProperty("tbBtnOffset")) != null)
        	if(Integer.parseInt(size_str)>=0)
        		buttonOffset=Integer.parseInt(size_str);

        /**
         * 软键反转
         */
        softKeyReversed = false;
        if((size_str = midlet.getAppProperty("tbSoftKeyReverse")) != null)
        	if(size_str.equals("true"))
        		softKeyReversed=true;

        /**
         * 触屏按钮打开
         */
        touchScreen = false;
        if((size_str = midlet.getAppProperty("tbTouchScreen")) != null)
        	if(size_str.equals("true"))
        		touchScreen=true;

        // Read before enterState so that state 0's offer text has the price substituted.
        cPrice = midlet.getAppProperty("MIG06_cPrice");
        /**
         * 进入初始状态
         *  */
		enterState(startmode);

		// Trial mode shows the canvas at once and skips the billing properties, message table and
		// connector, so only the trial keys lead anywhere.
		if(startmode == 3)
		{
            activeCanvas = this;
            running = true;
            Display.getDisplay(midlet).setCurrent(activeCanvas);
            Thread work = new Thread(this);
            work.start();
            setFullScreenMode(true);
			return;
		}

        Sender = midlet.getAppProperty("MIG01_sender");
        CpId = midlet.getAppProperty("MIG02_cpId");
        ChannelId = midlet.getAppProperty("MIG03_channelId");
        isFinalVersion = midlet.getAppProperty("MIG04_isFinalVersion");
        CpServiceId = midlet.getAppProperty("MIG05_cpServiceId");
        isMonthOrder = midlet.getAppProperty("MIG07_isMonthOrder");
        PackageId = midlet.getAppProperty("MIG08_packageId");
		fid = midlet.getAppProperty("MIG10_fid");

        for(int n=0;n<messageTemplates.length;n++)
        messageTable.put(messageTemplates[n][0],messageTemplates[n][1]);
        connector = new Requester();

        activeCanvas = this;
        running = true;
        /**
		 * 未激活过则显示订购画面
         * 已激活过则直接通知成功
		 *	 */
		if(loadRecord("isBuy") == null)
		{
	        Display.getDisplay(midlet).setCurrent(activeCanvas);
	        Thread work = new Thread(this);
	        work.start();
		}
		else
			handler.onOrderResult(true);
        setFullScreenMode(true);

    }
    public final int[] computeLineBreaks(int contentWidth,final String txtPrompt,final Font font) {//计算换行位置
		// Returns the exclusive end index of each display line, with the text length as the last
		// entry. Widths are summed one character at a time; when the sum reaches contentWidth,
		// that character's index is recorded, so the line stops before it and the sum restarts
		// from zero. A '\n' records its own index, which drawPage later skips. The scratch array
		// holds 200 entries, so the text must produce fewer than 200 breaks.
		boolean splitByReturn = (txtPrompt.indexOf('\n') != -1);
		int w = 0;
		int[] chunks = new int[200];
		int chunkCount = 0;
		for (int i = 0, imax = txtPrompt.length(); i < imax; i++) {
			boolean hasReturn = false;
			if (splitByReturn && (i + 1 <= txtPrompt.length())
					&& (txtPrompt.substring(i, i + 1).compareTo("\n") == 0)) {
				hasReturn = true;
			}
			if (hasReturn) {
				chunks[chunkCount] = i;
				chunkCount++;
				w = 0;
			} else {
				if (i + 1 <= txtPrompt.length()) {
					w += font.stringWidth(txtPrompt.substring(i, i + 1));
				} else {
					w += font.stringWidth(txtPrompt.substring(i));
				}
				if (w >= contentWidth) {
					chunks[chunkCount] = i;
					chunkCount++;
					w = 0;

				}
			}
		}
		chunks[chunkCount] = txtPrompt.length();
		chunkCount++;
		int[] chunks_;
		chunks_ = new int[chunkCount];
		for (int i = 0, imax = chunks_.length; i < imax; i++) {
			chunks_[i] = chunks[i];
		}
		return chunks_;
	}

    private void preparePageText(String text) {
        pageText = text;
        String size_str = null;
        // The wrap width is the content width minus both margins, rounded down to a multiple of
        // fontHeight: 240 wide, margin 15 and font 20 give 200. Rows per page are contentHeight /
        // rowHeight minus 2, for example 320 / 22 − 2 = 12. pageCount rounds up, so 13 lines make
        // 2 pages.
        pageBreaks = computeLineBreaks((contentWidth - marginW - marginW) / fontHeight * fontHeight,
                						text,
                						font);
        rowsPerPage = contentHeight / rowHeight - 2;
        /** 通过配置，强制更改每屏显示的行数
         *	 */
        if(maxRows>0) rowsPerPage = maxRows;
        pageCount = pageBreaks.length / rowsPerPage + (pageBreaks.length % rowsPerPage == 0 ? 0 : 1);
        currentPage = 1;

        /**
         * 用内容高度居中显示
         */
        if((size_str = midlet.getAppProperty("tbTopY")) != null)
        {
        	// Without tbTopY the rows are centred vertically, for example (320 − 12 × 22) / 2 =
        	// 28.
        	if(Integer.parseInt(size_str)>=0)
        		topY=Integer.parseInt(size_str);
        }
        else
        	topY = (screenHeight_-rowsPerPage*rowHeight)/2;
    }

    public final void drawPage(Graphics g, int pageCount, int currentPage, int rowsPerPage, int rowHeight, int pageBreaks[], int contentWidth, int contentHeight, int topMargin, int bottomMargin, int horizontalMargin, int verticalMargin, String content)
    {
		int st, en;
        int j;
		// Draws only rows (currentPage−1)×rowsPerPage to currentPage×rowsPerPage−1, where row i
		// spans pageBreaks[i−1] to pageBreaks[i]. A row that is a lone '\n' stays blank but keeps
		// its slot, and a row starting with '\n' drops that character. So "ab\ncd" with breaks
		// {2,5} draws "ab" and then "cd". topMargin and verticalMargin both shift rows down.
		for (int i = (currentPage - 1) * rowsPerPage; i < pageBreaks.length; i++) {
			if(i >= currentPage * rowsPerPage)	return;
			boolean ignoreReturnCmd = (content.
					substring((i > 0) ? pageBreaks[i - 1] : 0, pageBreaks[i]).
					compareTo("\n") == 0);
			boolean skip = false;
			if (ignoreReturnCmd) {
				continue;

			} else if ((content.substring((i > 0) ? pageBreaks[i - 1] : 0, pageBreaks[i]).indexOf('\n') != -1)) {
				skip = true;
			}
			st = (i > 0) ? pageBreaks[i - 1] + (skip ? 1 : 0) : 0;
			en = pageBreaks[i];
			j = rowHeight * (i - (currentPage - 1) * rowsPerPage);
			g.drawString(content.substring(st, en), marginW + horizontalMargin, topMargin + j + verticalMargin, Graphics.TOP | Graphics.LEFT);
		}
    }

    private void prevPage()
    {
       // Wraps from page 1 to the last page, while nextPage wraps the other way; text with a
       // single page ignores both.
       if (this.pageCount <= 1) {
    			return;// not enough pages
       }
        currentPage--;
        if (currentPage < 1) {
            currentPage = pageCount;
        }
        repaint();
    }

    private void nextPage()
    {
        if (this.pageCount <= 1) {
            return;// not enough pages
        }
        currentPage++;
        if (currentPage > pageCount) {
            currentPage = 1;
        }
        repaint();
    }

    private void handleKey(int key) {
    	try
    	{
           	// getGameAction throws IllegalArgumentException for a code that is not a valid key;
           	// the empty catch absorbs it so keyPressed can go on with its own mapping.
           	switch (this.getGameAction(key)) {
                case Canvas.UP:
                    prevPage();
                    break;
                case Canvas.DOWN:
                    nextPage();
                    break;
            }
    	}catch(Exception e){}
    }

    private void drawPageControls(Graphics g) {
        // The page indicator blinks like the waiting text, with every fourth paint in the
        // alternate colour. The soft-key labels below follow softKeyReversed, and state 2 shows
        // only the confirm label because keyPressed acts only on PLUS there.
        if (pageCount > 1)
        {
            pageBlinkCount++;
            if (this.pageBlinkCount > 3) {
                g.setColor(0x336699);
                pageBlinkCount = 0;
            } else
                g.setColor(0xffffff);
            g.drawString(currentPage + "/" + pageCount + "页", screenWidth_ >> 1, screenHeight_ - fontHeight, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0xffffff);
            if(touchScreen)
            {
            	g.drawString("上页", 3 + buttonOffset, screenHeight_ - 3, Graphics.BOTTOM | Graphics.LEFT);
                g.drawString("下页", screenWidth_ - 3-buttonOffset, screenHeight_ - 3, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
        switch(state)
        {
		default:
		    break;

        case 0:
            if(softKeyReversed)
            {
            	g.drawString("返回", 3, screenHeight_ - 3, Graphics.BOTTOM | Graphics.LEFT);
            	g.drawString("确定", screenWidth_ - 3, screenHeight_ - 3, Graphics.BOTTOM | Graphics.RIGHT);
            }
            else
            {
            	g.drawString("确定", 3, screenHeight_ - 3, Graphics.BOTTOM | Graphics.LEFT);
            	g.drawString("返回", screenWidth_ - 3, screenHeight_ - 3, Graphics.BOTTOM | Graphics.RIGHT);
            }
		    break;

        case 2:
            if(softKeyReversed)
            	g.drawString("确定", screenWidth_ - 3, screenHeight_ - 3, Graphics.BOTTOM | Graphics.RIGHT);
            else
            	g.drawString("确定", 3, screenHeight_ - 3, Graphics.BOTTOM | Graphics.LEFT);
		    break;

			case 3:
				if(softKeyReversed)
            	{
            		g.drawString("返回", 3, screenHeight_ - 3, Graphics.BOTTOM | Graphics.LEFT);
            		g.drawString("进入", screenWidth_ - 3, screenHeight_ - 3, Graphics.BOTTOM | Graphics.RIGHT);
}
            	else
            	{
            		g.drawString("进入", 3, screenHeight_ - 3, Graphics.BOTTOM | Graphics.LEFT);
            		g.drawString("返回", screenWidth_ - 3, screenHeight_ - 3, Graphics.BOTTOM | Graphics.RIGHT);
            	}
				break;
        }
    }
    /************************************** 管理平台 ********************************************************************************/
}

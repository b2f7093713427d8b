/*
 * 运营商游戏计费服务器的替身（stand-in），只在本机 127.0.0.1 上应答，不转发任何请求。
 * 以HTTP代理的方式被访问：运行时设置 -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<端口>，
 * 发往 10.0.0.172 和 gmp.i139.cn 的订购请求都会到这里。
 * 应答 "status=N\r\n"：参数不全为1325，否则为未订购115；
 * 完整请求的状态只能由测试代码调用 setStatus 改变。
 * 启动：java stubs/BillingServer.java [端口]，默认端口18080。
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class BillingServer implements HttpHandler
{
    private final HttpServer server;
    private volatile int status = 115;

    public BillingServer(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    public void stop()
    {
        server.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException
    {
        if (!exchange.getRequestURI().getPath().equals("/bizcontrol/OrderSingleGame"))
        {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        HashMap<String, String> params = new HashMap<String, String>();
        String query = exchange.getRequestURI().getRawQuery();
        String[] pairs = query == null ? new String[0] : query.split("&");
        for (int i = 0; i < pairs.length; i++)
        {
            int eq = pairs[i].indexOf('=');
            if (eq > 0)
                params.put(pairs[i].substring(0, eq), pairs[i].substring(eq + 1));
        }
        boolean complete = given(params, "sender") && given(params, "cpId") && given(params, "cpServiceId")
                && (given(params, "channelId") || given(params, "fid"));
        byte[] body = ("status=" + (complete ? status : 1325) + "\r\n").getBytes("UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static boolean given(HashMap<String, String> params, String name)
    {
        String value = params.get(name);
        return value != null && value.length() > 0;
    }

    public static void main(String[] args) throws IOException
    {
        BillingServer server = new BillingServer(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        System.out.println("BillingServer: 127.0.0.1:" + server.getPort());
    }
}

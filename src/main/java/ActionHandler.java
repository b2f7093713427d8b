/**
 * 订购结果回调：游戏实现此接口，由GameOrderCanvas通知结果
 */
public interface ActionHandler
{
    /**
     * @param result true 可以继续游戏（进入试玩、购买成功、已激活），false 返回或订购失败
     */
    void onOrderResult(boolean result);
}

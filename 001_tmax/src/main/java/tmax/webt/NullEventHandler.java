package tmax.webt;

/**
 * Event handler에 대한 구현 내용이 없는 EventHandler로,
 * event handler를 지정해야 하지만 이벤트를 처리할 필요가 없을 때 사용한다.
 *
 * @see WebtEventHandler
 */
public class NullEventHandler implements WebtEventHandler{

    /**
     * 이벤트가 발생되었을 경우 처리하는 메소드이지만 아무기능을 구현하지 않는다.
     */
    public void handleEvent(int type, WebtBuffer buf, int len, int flags){

    }

    /**
     * 이벤트를 처리한 도중 에러가 발생한 경우에 호출되는 메소드이지만 아무기능을 구현하지 않는다.
     */
    public void handleError(WebtException e){

    }
}

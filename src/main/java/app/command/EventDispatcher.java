/*
 * Keeps one shared map from event code to observer lists. dispatchEvent calls each observer
 * registered for a code with the event data, in registration order. getInstance builds the
 * instance lazily, free drops it so the next call starts with an empty map, and close empties the
 * map but keeps the instance.
 */
package app.command;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class EventDispatcher {

    static protected EventDispatcher instance = null;

    // 이벤트 코드별로 등록된 옵저버 목록
    protected Map<Integer, ArrayList<EventObserver>> observers;

    protected EventDispatcher() {
        super();
        observers = new HashMap<Integer, ArrayList<EventObserver>>();
    }

    public static void free() {
        instance = null;
    }

    public static EventDispatcher getInstance() {
        if (instance == null) {
            instance = new EventDispatcher();
        }

        return instance;
    }

    public void close() {
        observers.clear();
    }

    public void dispatchEvent(int eventCode, Object data) {
        ArrayList<EventObserver> obset = observers.get(eventCode);
        if (obset != null) {
            // 반복문에서 삭제가 되지 않도록 복사본을 대상으로 loop
            // obset.toArray() 대신 new EventObserver[0] 를 넘기면 toArray() 에 의해 size 만큼 배열이 생성됨
            EventObserver[] obsets = obset.toArray(new EventObserver[0]);
            // Observers added during a callback are not called in this round, because the loop
            // walks the snapshot taken above.
            for (int n = 0; n < obsets.length; n++) {
                obsets[n].onEventDispatched(eventCode, data);
            }
        }
    }

    public void registerObserver(int eventCode, EventObserver observer) {
        ArrayList<EventObserver> obset = observers.get(eventCode);
        if (obset == null) {
            obset = new ArrayList<EventObserver>();
            observers.put(eventCode, obset);
        }
        // There is no duplicate check, so an observer added twice is called twice per dispatch.
        obset.add(observer);
    }

    public void unregisterObserver(int eventCode, EventObserver observer) {
        ArrayList<EventObserver> obset = observers.get(eventCode);
        if (obset != null) {
            obset.remove(observer);
            if (obset.size() == 0) {
                // Empty lists are dropped, so dispatchEvent finds null for that code and skips it.
                observers.remove(eventCode);
            }
        }
    }

    public interface EventObserver {

        public void onEventDispatched(int eventCode, Object data);

    }
}

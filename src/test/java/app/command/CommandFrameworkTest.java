package app.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommandFrameworkTest {

    @After
    public void tearDown() {
        EventDispatcher.free();
    }

    @Test
    public void eventReachesEveryObserverEvenWhenOneUnregistersDuringDispatch() {
        final EventDispatcher dispatcher = EventDispatcher.getInstance();
        final List<String> calls = new ArrayList<>();
        EventDispatcher.EventObserver first = new EventDispatcher.EventObserver() {
            @Override
            public void onEventDispatched(int eventCode, Object data) {
                calls.add("first:" + data);
                dispatcher.unregisterObserver(eventCode, this);
            }
        };
        EventDispatcher.EventObserver second = (code, data) -> calls.add("second:" + data);
        dispatcher.registerObserver(27, first);
        dispatcher.registerObserver(27, second);
        dispatcher.registerObserver(17, (code, data) -> calls.add("other"));

        dispatcher.dispatchEvent(27, "a");
        dispatcher.dispatchEvent(27, "b");

        assertEquals(List.of("first:a", "second:a", "second:b"), calls);
    }

    @Test
    public void delayedCommandFiresOnceAfterItsDelayAndCancelStopsIt() {
        final int[] fired = new int[2];
        DelayedCommand once = new DelayedCommand(1000);
        once.setOnCommandResult(c -> fired[0]++);
        DelayedCommand cancelled = new DelayedCommand(1000);
        cancelled.setOnCommandResult(c -> fired[1]++);
        once.execute();
        cancelled.execute();
        cancelled.cancel();

        shadowOf(Looper.getMainLooper()).idleFor(999, TimeUnit.MILLISECONDS);
        assertEquals(0, fired[0]);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MILLISECONDS);
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        assertEquals(1, fired[0]);
        assertEquals(0, fired[1]);
    }

    @Test
    public void backgroundCommandResultReachesItsListenerOnTheMainThread() throws Exception {
        final Thread[] threads = new Thread[2];
        BackgroundCommand command = new BackgroundCommand() {
            @Override
            public void handleCommand() {
                threads[0] = Thread.currentThread();
                setData("done");
            }
        };
        final Command[] result = new Command[1];
        command.setOnCommandResult(c -> {
            threads[1] = Thread.currentThread();
            result[0] = c;
        });
        command.execute();
        command.thread.join(5000);
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(command, result[0]);
        assertEquals("done", result[0].getData());
        assertTrue(threads[0] != Looper.getMainLooper().getThread());
        assertSame(Looper.getMainLooper().getThread(), threads[1]);
    }
}

/*
 * Fires a command once delayMillis has passed: execute queues a message tagged with this
 * instance's id, and handleCommandMessage fires only on that id.
 */
package app.command;

import android.os.Message;

public class DelayedCommand extends CommandBase {

    protected long delayMillis;
    protected int commandId;

    public DelayedCommand(long delayMillis) {
        super();

        commandId = nextId();
        this.delayMillis = delayMillis;
    }

    @Override
    public void cancel() {
        // Dropping the queued message before it arrives keeps Fire from running.
        cancelMessages(commandId);
    }

    @Override
    public void execute() {
        // 실행 시간 지정을 위해 Handler 사용
        sendDelayed(obtainMessage(commandId, 0, 0), delayMillis);
    }

    // Handler 에 전달된 메세지 처리
    @Override
    void handleCommandMessage(Message msg) {
        if (msg.what == commandId) {
            Fire();
        }
    }
}

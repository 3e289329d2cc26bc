package app.command;

import android.os.Message;

public abstract class BackgroundCommand extends CommandBase implements Runnable {
    protected Thread thread;
    protected int commandId;
    protected boolean cancelled;

    public BackgroundCommand() {
        super();

        commandId = nextId();
        thread = null;
        cancelled = false;
    }

    protected int priority() {
        return Thread.NORM_PRIORITY;
    }

    // 백그라운드 스레드에서 실제 처리해야할 코드
    public abstract void handleCommand();

    @Override
    // 커맨드 실행 취소
    public void cancel() {
        if (thread != null && !cancelled) {
            synchronized (this) {
                cancelled = true;
            }
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            thread = null;
        }
    }

    @Override
    public void execute() {
        thread = new Thread(this);
        thread.setPriority(priority());
        thread.start();
    }

    // Handler 에 전달된 메세지 처리
    @Override
    public void handleCommandMessage(Message msg) {
        if (msg.what == commandId) {
            // 핸들러에 이벤트 등록되었을 때 cancelled 이면 무시함
            // 핸들러에 전달된 메세지는 취소 후에도 도착할 수 있으므로 여기서 체크한다.
            synchronized (this) {
                if (!cancelled) {
                    Fire();
                }
            }
        }
    }

    @Override
    public void run() {
        handleCommand();

        // 완료 메세지는 메인 스레드의 핸들러에서 처리
        sendDelayed(obtainMessage(commandId, 0, 0), 0);
    }
}

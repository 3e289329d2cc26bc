/*
 * Supplies the shared machinery for commands: ids, data and tag slots, a result code, a listener
 * and one Handler used by all instances. obtainMessage stores the command itself in msg.obj and
 * sendDelayed posts it. The handler then passes each message back to that command's
 * handleCommandMessage, where a subclass does its work and may call Fire.
 */
package app.command;

import android.os.Handler;
import android.os.Message;

public abstract class CommandBase implements Command {
    static int idCounter = 0;
    protected Object data = null;
    protected int tag = 0;
    protected CommandListener listener;
    protected int resultCode = 0;

    // 핸들러는 자신이 속한 스레드에서 생성되어야 한다.
    // 따라서 메인 스레드에서 사용될 핸들러를 static으로 초기화하고 쓰레드에서 전송된 메세지는 실제 핸들링을 하는 메소드를 콜해서 처리
    static Handler mainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            ((CommandBase) msg.obj).handleCommandMessage(msg);
        }
    };

    /**
     * Synchronized so concurrent callers never get the same id; the first id is 1.
     */
    protected static synchronized int nextId() {
        return ++idCounter;
    }

    public void Fire() {
        if (listener != null) {
            listener.onCommandCompleted(this);            // CommandListener 호출
        }
    }

    protected Message obtainMessage(int what, int arg1, int arg2) {
        return mainHandler.obtainMessage(what, arg1, arg2, this);
    }

    /**
     * Removes every pending message with this code on the shared handler, whichever command it
     * belongs to.
     */
    protected void cancelMessages(int what) {
        mainHandler.removeMessages(what);
    }

    /**
     * A delay of zero or less posts the message at once.
     */
    protected void sendDelayed(Message msg, long delay) {
        if (delay > 0) {
            mainHandler.sendMessageDelayed(msg, delay);
        } else {
            mainHandler.sendMessage(msg);
        }
    }

    @Override
    public Object getData() {
        return data;
    }

    @Override
    public int getErrorCode() {
        return resultCode;
    }

    @Override
    public int getTag() {
        return tag;
    }

    // 자식 클래스에서 구현될 Message 핸들링
    void handleCommandMessage(Message msg) {
    }

    // Command 실행시 전달할 데이터 설정
    @Override
    public void setData(Object data) {
        this.data = data;
    }

    public void setOnCommandResult(CommandListener listener) {
        this.listener = listener;
    }

    @Override
    public void setTag(int tag) {
        this.tag = tag;
    }

}

package app.command;

// 모든 명령(타이머, 백그라운드 작업, 서버 요청)의 공통 인터페이스
public interface Command {
    void execute();

    void cancel();

    Object getData();

    void setData(Object data);

    int getErrorCode();

    int getTag();

    void setTag(int tag);

    // 명령 완료 시 메인 스레드에서 호출
    interface CommandListener {
        void onCommandCompleted(Command command);
    }
}

package app.util;

// 시스템 상태 조회: AppUtils 의 static 메소드를 이 이름으로 쓴다
public class SystemUtils extends AppUtils {
}

package app.util;

// 권한 확인: AppUtils 의 static 메소드를 이 이름으로 쓴다
public class PermissionHelper extends AppUtils {
}

package app.util;

import java.text.DateFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public class StringUtil {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    // commaList 의 startIndex 번째 항목부터 token 과 같은 항목이 있는지 (항목 전체 일치)
    public static boolean containsString(String commaList, String token, int startIndex) {
        if (commaList == null || token == null)
            return false;
        String[] items = commaList.split(",");
        for (int i = Math.max(startIndex, 0); i < items.length; i++) {
            if (items[i].trim().equals(token))
                return true;
        }
        return false;
    }

    // 콤마 문자열을 배열로 (null 을 돌려주지 않는다)
    public static String[] getStringArrayForCommadString(String s) {
        if (isEmpty(s))
            return new String[0];
        return s.split(",");
    }

    public static String getCommaStringForArray(String[] a) {
        if (a == null)
            return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < a.length; i++) {
            if (i > 0)
                sb.append(',');
            sb.append(a[i]);
        }
        return sb.toString();
    }

    public static String getCommaNumber(long n) {
        return NumberFormat.getIntegerInstance(Locale.US).format(n);
    }

    // Time.month (0~11) 의 표시 문자열: 한국어는 숫자, 그 외는 영어 약칭
    public static String getMonthStr(int month) {
        if (Locale.KOREAN.getLanguage().equals(Locale.getDefault().getLanguage()))
            return Integer.toString(month + 1);
        return new DateFormatSymbols(Locale.ENGLISH).getShortMonths()[month];
    }

    // 앱 이름/음성 문장을 비교용 키로: 공백과 기호를 빼고 글자와 숫자만 남긴다
    public static String extractLocalString(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isLetterOrDigit(c))
                sb.append(c);
        }
        return sb.toString();
    }
}

/*
 * Returns short UI strings (a checkbox label, button captions and dialog titles) in the language
 * picked by a code string. Each method makes the same exact-match test against "ko", "en" and
 * "ja". Any other code, including a differently cased one such as "EN", falls through to the
 * Chinese-script default held in the initial value.
 */
package com.linecorp.pion.promotion.util;

public class LocalizationHelper {
    /**
     * A null code throws NullPointerException, since equals is invoked on the argument itself.
     */
    public static String CheckBoxTitle(String lanCode)
    {
        // The leading space is part of the returned label and is kept in all four language
        // variants.
        String checkBoxTitle = " 今天不再顯示";
        if (lanCode.equals("ko"))
        {
            checkBoxTitle = " 오늘 하루 보지 않기";
        }
        else if (lanCode.equals("en"))
        {
            checkBoxTitle = " Don't show today";
        }
        else if (lanCode.equals("ja"))
        {
            checkBoxTitle = " 今日は表示しない";
        }
        return checkBoxTitle ;
    }


    /**
     * Groups the caption lookups for dialog buttons; like the outer method, each keeps its default
     * unless the code matches one of the three.
     */
    public static class Button {
        public static String Yes(String lanCode) {
            String title = "是";
            if (lanCode.equals("ko")) {
                title = "예";
            } else if (lanCode.equals("en")) {
                title = "YES";
            } else if (lanCode.equals("ja")) {
                title = "はい";
            }

            return title;
        }

        public static String No(String lanCode) {
            String title = "否";
            if (lanCode.equals("ko")) {
                title = "아니오";
            } else if (lanCode.equals("en")) {
                title = "NO";
            } else if (lanCode.equals("ja")) {
                title = "いいえ";
            }

            return title;
        }

        public static String Ok(String lanCode) {
            String title = "確認";
            if (lanCode.equals("ko")) {
                title = "확인";
            } else if (lanCode.equals("en")) {
                title = "OK";
            } else if (lanCode.equals("ja")) {
                title = "確認";
            }

            return title;
        }
    }

    /**
     * Title lookups for dialogs follow the same pattern, so an unmatched or empty code returns the
     * default.
     */
    public static class DialogTitle {
        public static String Alarm(String lanCode) {
            String title = "通知";
            if (lanCode.equals("ko")) {
                title = "알림";
            } else if (lanCode.equals("en")) {
                title = "Notice";
            } else if (lanCode.equals("ja")) {
                title = "お知らせ";
            }

            return title;
        }

        public static String Confirm(String lanCode) {
            String title = "确认";
            if (lanCode.equals("ko")) {
                title = "확인";
            } else if (lanCode.equals("en")) {
                title = "Confirm";
            } else if (lanCode.equals("ja")) {
                title = "確認";
            }

            return title;
        }

        public static String Input(String lanCode) {
            String title = "输入";
            if (lanCode.equals("ko")) {
                title = "입력";
            } else if (lanCode.equals("en")) {
                title = "Input";
            } else if (lanCode.equals("ja")) {
                title = "入力";
            }

            return title;
        }
    }
}

/*
 * Static helpers that build server account strings and split text at an equals sign.
 */
package com.bribevel.doorbell;

public class Utils {

    /**
     * Transform the account format from @ to $
     *
     * @param account
     * @param domain
     * @return
     */
    public static String toC2CAccount(String account, String domain) {
        // Every @ becomes $ before the domain is appended: a@b@c with domain d gives a$b$c@d.
        return account.replace("@", "$") + "@" + domain;
    }

    public static String getPreEqualString(String src) {
        // Limit -1 keeps trailing empty parts, so key= yields key, while text without = yields an
        // empty string.
        String[] strAry = src.split("=", -1);
        if (strAry.length > 1) {
            return strAry[0];
        }
        return "";
    }

    public static String processWebLoginAccount(String account, String domain) {
        String tempAcc = "";
        if (account.contains("@")) {
            tempAcc = account.replace("@", "$");
            tempAcc = tempAcc + "@" + domain;
        } else {
            tempAcc = account + "@" + domain;
        }
        return tempAcc;
    }
}

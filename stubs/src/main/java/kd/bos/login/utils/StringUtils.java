// Stand-in for the kd.bos platform: login string helpers.
package kd.bos.login.utils;

import java.util.concurrent.ThreadLocalRandom;

public class StringUtils {
    public static String randomNumber(int length) {
        StringBuilder digits = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            digits.append(ThreadLocalRandom.current().nextInt(10));
        }
        return digits.toString();
    }
}

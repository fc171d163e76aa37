/*
 * Validates 18-character ID numbers and names, and masks ID numbers for display. isValidIdCard
 * chains isNumeric, toIntArray and weightedSum, then compares the last character with checkCodes
 * at index sum % 11.
 */
package com.garvetor.SuperReal.util;

import android.text.TextUtils;

import java.util.regex.Pattern;

public class IdCardUtils {

    private static int[] weights = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
    private static String[] checkCodes = { "1", "0", "X", "9", "8", "7", "6", "5", "4", "3", "2" };

    public static boolean isValidIdCard(String IDStr) {
        boolean flag = false;
        if (IDStr.length() != 18) {
            return false;
        }
        String ID17 = IDStr.substring(0, 17);
        String ID18 = IDStr.substring(17, 18);
        if (isNumeric(ID17)) {
            int checkCodeSum = weightedSum(toIntArray(ID17.toCharArray()));
            // Example: seventeen 1s sum to 100, all the weights; 100 % 11 = 1 selects "0", so
            // 111111111111111110 passes.
            flag = ID18.equalsIgnoreCase(checkCodes[(checkCodeSum % 11)]);
        }
        return flag;
    }

    public static boolean isNumeric(String str) {
        if (TextUtils.isEmpty(str)) return false;
        return str.matches("^[0-9]*$");
    }

    public static int weightedSum(int[] ID17Ints) {
        int sum = 0;
        int length = weights.length;
        if (length == ID17Ints.length) {
            for (int i = 0; i < ID17Ints.length; i++) {
                sum += ID17Ints[i] * weights[i];
            }
        }
        return sum;
    }

    public static int[] toIntArray(char[] chars) throws NumberFormatException{
        int[] ints = new int[chars.length];
        int index = 0;
        for (char aChar : chars) {
            ints[index++] = Integer.parseInt(String.valueOf(aChar));
        }
        return ints;
    }

    /**
     * 校验姓名是否合法
     * 检测是否中文
     */
    public static boolean isChineseName(String name) {
        if (TextUtils.isEmpty(name)) return false;
        // 判断汉字，带点的少数民族，1-15个
        String regx = "[\u4e00-\u9fa5]{1,15}?(?:[·.．•][\u4e00-\u9fa5]{1,15})*";
        return Pattern.matches(regx, name);
    }

    /*
     * 只显示证号前四位和后四位，中间以星号遮盖
     */
    public static String maskIdCard(String idCard) {
        if (TextUtils.isEmpty(idCard)) return "";
        // Input needs at least four characters or substring throws; the middle is always exactly
        // 16 asterisks.
        return idCard.subSequence(0, 4) + " **************** " + idCard.substring(idCard.length() - 4);
    }

}

// Stands in for the Alipay payment service, a billing service: it answers unpaid; only a test's own call sets it paid.
package com.alipay;

public final class PayService {
    private static boolean paid = false;

    /** For tests only: the answer the next payments get. */
    public static void setPaid(boolean answer) {
        paid = answer;
    }

    public static boolean pay(String tradeNo, String subject, String totalFee, String body, String notifyUrl) {
        return paid;
    }
}

/*
 * Lists the two coupon screens, each with a position and a title, and maps each position to a
 * parameter string and back to a constant.
 */
package com.fenvirio.user.enums;

import java.util.Arrays;
import java.util.List;

public enum EnumCoupon {
    getCoupon(0, "领券中心"), // 领券中心
    coupon(1, "抵用券"); // 抵用券

    private static String[] recordParamUrl = new String[]{"0","1"};

    private String type;
    private int pos;
    private String title;

    private EnumCoupon(int pos, String title, String type) {
        this.type = type;
        this.pos = pos;
        this.title = title;
    }

    /**
     * Both constants use this constructor, so type stays null and getType returns null.
     */
    private EnumCoupon(int pos, String title) {
        this.pos = pos;
        this.title = title;
    }

    public String getRecordParamUrl() {
        return recordParamUrl[pos];
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public int getPos() {
        return pos;
    }

    public static List<EnumCoupon> getList() {
        return Arrays.asList(EnumCoupon.values());
    }

    /**
     * Matches on ordinal, not the pos field; the two agree here (getCoupon 0, coupon 1), and any
     * other number returns null.
     */
    public static EnumCoupon getPos(final int pos) {
        for (EnumCoupon value : EnumCoupon.values())
            if (value.ordinal() == pos) return value;
        return null;
    }
}

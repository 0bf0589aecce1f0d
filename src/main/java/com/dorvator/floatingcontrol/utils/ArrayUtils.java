package com.dorvator.floatingcontrol.utils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 数组帮助类
 */
public final class ArrayUtils { // 使 class 不可继承

    /**
     * 获取 ArrayList 的 size
     *
     * @param array 数组 的 ArrayList
     */
    public static <T> int getSize(ArrayList<T> array) {
        // 如果 array 为空,则返回-1
        if (array == null) {
            // -1 tells a null list apart from an empty one, which returns 0.
            return -1;
        } else { // 否则
            // 返回 array 的 size
            return array.size();
        }
    }

    /**
     * 获取数组中出现次数最多的项
     *
     * @param items 数组
     */
    public static int getMajorityItem(int[] items) {
        // 如果 items 为空 或者 items 的 length 为 0
        if (items == null || items.length == 0) {
            // Null or empty input returns 0, the same result as an array whose majority value
            // really is 0.
            return 0;
        } else { // 否则
            // 将 items 复制给 sorted
            int[] sorted = Arrays.copyOf(items, items.length);
            // 将 sorted 变成升序
            Arrays.sort(sorted);

            // 设置一个 current 为 sorted 的第 0 项
            int current = sorted[0];
            // If every value is distinct, no run beats the starting count of 1, so the smallest
            // value is returned.
            int majority = sorted[0];

            int count = 1;
            // Only a strictly longer run replaces the winner, so a tie goes to the smaller value.
            // Example: {3,1,3,1} sorts to {1,1,3,3} and returns 1. The check after the loop
            // handles the last run, which the loop never closes.
            int max = 1;

            // 循环 sorted 的长度
            for (int i = 1; i < sorted.length; i++) {
                // 如果 sorted 的第 i 项等于 current
                if (sorted[i] == current) {
                    // count 加连续的数量
                    count++;
                } else {
                    // 如果 count 大于 max
                    if (count > max) {
                        // max 设为 count
                        max = count;
                        // 把 sorted 的第 i-1 项 抛给 majority
                        majority = sorted[i - 1];
                    }
                    // 将 current 设为新的一项
                    current = sorted[i];
                    // 重置 count 为 1
                    count = 1;
                }
            }
            // 如果 count 大于 max
            if (count > max) {
                // 将 sorted 的最后一项 抛给 majority
                majority = sorted[sorted.length - 1];
            }
            return majority;
        }
    }
}

/*
 * A growable int array that doubles when full and appends at count. get and indexOf both return -1
 * for "not found", so a stored -1 cannot be told apart from a miss.
 */
package unnamed;

/**
 * 可增长的整数列表(CLDC 没有基本类型的集合)
 */
public final class IntList {
    private int[] values;
    private int count;

    public IntList() {
        values = new int[8];
        count = 0;
    }

    /**
     * 在末尾加入一个值
     */
    public final void add(int value) {
        if (count == values.length) {
            // Doubling keeps appends cheap on average: the ninth add grows 8 slots to 16.
            int[] grown = new int[values.length << 1];
            System.arraycopy(values, 0, grown, 0, count);
            values = grown;
        }
        values[count++] = value;
    }

    public final int size() {
        return count;
    }

    /**
     * 取第 index 个值,越界时返回 -1
     */
    public final int get(int index) {
        if (index < 0 || index >= count) {
            return -1;
        }
        return values[index];
    }

    /**
     * 从 from 起查找 value 的位置,找不到返回 -1
     */
    public final int indexOf(int value, int from) {
        // A negative from is treated as 0.
        for (int i = from < 0 ? 0 : from; i < count; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        return -1;
    }
}

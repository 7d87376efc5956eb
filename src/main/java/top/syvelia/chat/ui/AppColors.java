/*
 * Maps a name to a fixed color by hashing it into one of two six-entry palettes, so a given name
 * always gets the same sender color and the same avatar color.
 */
package top.syvelia.chat.ui;

public class AppColors {
    /**
     * 用户名颜色，按名称哈希选取
     */
    public static final int[] SENDER_COLORS = {
            0x2563EB, 0xD97706, 0x059669,
            0x7C3AED, 0xDB2777, 0xEA580C
    };

    /**
     * 头像背景颜色，按名称哈希选取
     */
    public static final int[] AVATAR_COLORS = {
            0x3B5998, 0x0084FF, 0x00A884,
            0x8E24AA, 0xD81B60, 0xE65100
    };

    public static int getSenderColor(String sender) {
        if (sender == null || sender.length() == 0) return SENDER_COLORS[0];
        // The hash may be negative, so the remainder ranges from -5 to 5; Math.abs folds it into
        // 0..5, so a remainder of -3 picks index 3.
        int index = Math.abs(sender.hashCode() % SENDER_COLORS.length);
        return SENDER_COLORS[index];
    }

    public static int getAvatarColor(String name) {
        if (name == null || name.length() == 0) return AVATAR_COLORS[0];
        int index = Math.abs(name.hashCode() % AVATAR_COLORS.length);
        return AVATAR_COLORS[index];
    }
}

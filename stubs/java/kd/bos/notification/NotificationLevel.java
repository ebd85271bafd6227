// Stand-in for the host platform's notification levels.
package kd.bos.notification;

public enum NotificationLevel {
    normal(0), important(1), center(2);

    private final int level;

    NotificationLevel(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}

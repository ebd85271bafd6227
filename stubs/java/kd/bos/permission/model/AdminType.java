// Stand-in for the host platform's administrator types: a perm_admin row's "admintype" holds the number.
package kd.bos.permission.model;

public enum AdminType {
    Administrator(1L);

    private final long number;

    AdminType(long number) {
        this.number = number;
    }

    /** The number an administrator row stores for the type. */
    @Override
    public String toString() {
        return String.valueOf(number);
    }
}

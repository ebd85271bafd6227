// Stand-in for the host platform's login clients.
package kd.bos.login;

public enum LoginClientEnum {
    WEB
}

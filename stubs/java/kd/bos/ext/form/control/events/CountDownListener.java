// Stand-in for the host platform's countdown listener.
package kd.bos.ext.form.control.events;

public interface CountDownListener {
    void onCountDownEnd(CountDownEvent evt);
}

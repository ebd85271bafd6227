// Stand-in for the host platform's QR code control: the address it shows is printed.
package kd.bos.form.control;

import kd.bos.standin.Out;

public class QRCode extends Control {
    public void setUrl(String url) {
        Out.print(getView(), getKey() + " qr code: " + url);
    }
}

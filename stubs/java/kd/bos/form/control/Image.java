// Stand-in for the host platform's image control: the image set is printed (a data URL by its size).
package kd.bos.form.control;

import kd.bos.standin.Out;

public class Image extends Button {
    public void setUrl(String url) {
        Out.print(getView(), getKey() + " image: " + (url.startsWith("data:") ? url.substring(0, url.indexOf(',') + 1) + "... (" + url.length() + " chars)" : url));
    }
}

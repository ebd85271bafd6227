// The host stand-in's printer: what a user would see, one line each, kept for tests too.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.form.IFormView;

public final class Out {
    private static final List<String> LINES = new ArrayList<>();

    private Out() {
    }

    public static synchronized void print(String line) {
        LINES.add(line);
        System.out.println(line);
    }

    /** A line about a form, led by its form id. */
    public static void print(IFormView view, String line) {
        print("[" + (view instanceof StandinView ? ((StandinView) view).label() : view.getFormShowParameter().getFormId()) + "] " + line);
    }

    public static List<String> lines() {
        return LINES;
    }

    static void clear() {
        LINES.clear();
    }

    /** A value as JSON, rows as their property maps. */
    public static String json(Object value) {
        return JSON.toJSONString(Values.plainTree(value), SerializerFeature.WriteMapNullValue);
    }
}

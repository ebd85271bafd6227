// Stand-in for the host platform's loader of preset table data. The stand-in's file form is its plainest:
// <table name="t_x"><row fid="1" fname="a"/>...</table>, one attribute a column; a row replaces the stored
// row whose first column has the same value.
package kd.bos.sqlscript;

import java.io.InputStream;
import java.util.List;
import java.util.stream.Collectors;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import kd.bos.standin.Out;
import kd.bos.standin.Sql;

public class PreInsDataScriptWriter {
    public void insertPreInsData(InputStream in) throws Exception {
        SAXReader reader = new SAXReader();
        reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document doc = reader.read(in);
        String table = name(doc.getRootElement().attributeValue("name"));
        List<Element> rows = doc.getRootElement().elements("row");
        for (Element row : rows) {
            List<Attribute> cols = row.attributes();
            String names = cols.stream().map(a -> name(a.getName())).collect(Collectors.joining(", "));
            String marks = cols.stream().map(a -> "?").collect(Collectors.joining(", "));
            Sql.update("delete from " + table + " where " + names.split(", ")[0] + " = ?", cols.get(0).getValue());
            Sql.update("insert into " + table + " (" + names + ") values (" + marks + ")",
                    cols.stream().map(Attribute::getValue).toArray());
        }
        Out.print("preset data " + table + ": " + rows.size() + " rows");
    }

    private static String name(String name) {
        if (name == null || !name.matches("\\w+")) {
            throw new IllegalArgumentException("not a table or column name: " + name);
        }
        return name;
    }
}

// Stand-in for the host platform's query settings: the stand-in always loads every language.
package kd.bos.orm;

public class ORMHint {
    public void setLoadMultiLang(boolean loadMultiLang) {
        // multilingual values are stored whole: nothing to change
    }
}

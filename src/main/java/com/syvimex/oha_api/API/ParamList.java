/*
 * Holds a command's descriptive fields plus a list of keyed parameters whose values are stored as
 * strings tagged with a type code. putInt writes an entry with type 0 and the decimal text of the
 * value, creating the entry if the key is new. getInt reads a value back only when the entry
 * exists with type 0, parsing the text; otherwise it throws.
 */
package com.syvimex.oha_api.API;

import java.util.ArrayList;

import app.oha.olink.OLinkCtrl;

public class ParamList {
    public String command = "";
    public String group = "";
    public String value = "";
    public boolean modified = false;
    public int minValue = -1;
    public int maxValue = -1;
    public String unit = "";
    public String hint = "";
    public String label = "";
    public OLinkCtrl listener = null;
    public ArrayList<Param> params = new ArrayList<Param>();

    public int getInt(String key) throws Exception {
        Param p = findParam(key);
        if (p == null)
            throw new Exception("Integer parameter(" + key + ") can not be found!!");

        if (p.type != 0)
            throw new Exception("String parameter(" + key + ")with type int does not match parameter in list(" + p.type + ")!!");

        return Integer.parseInt(p.rawValue);
    }


    public void putInt(String key, int value) {
        int i = indexOrAdd(key);
        Param p = params.get(i);
        p.type = 0;
        p.rawValue = "" + value;
        params.set(i, p);
    }

    private Param findParam(String key) {
        for (int i = 0; i < params.size(); i++) {
            // Linear scan with an exact, case-sensitive string match; the first match wins.
            if (params.get(i).key.compareTo(key) == 0)
                return params.get(i);
        }
        return null;
    }

    // Returns the index of the parameter, appending a new one when the key is absent
    private int indexOrAdd(String key) {
        int i = 0;
        Param p = null;
        for (i = 0; i < params.size(); i++) {
            if (params.get(i).key.compareTo(key) == 0) {
                p = params.get(i);
                break;
            }
        }

        if (p == null) {
            p = new Param();
            p.key = key;
            params.add(p);
        }
        // When the key is absent, the loop ends with i equal to the old size, which is the index
        // of the entry just appended; for example, an empty list gives i = 0.
        return i;
    }

    private class Param {
        public String key = null;
        public int type = -1;
        public String rawValue;

    }


}

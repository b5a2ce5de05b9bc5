/*
 * Mutable record of one item's descriptive fields, with a field-by-field copy method.
 */
package com.syvimex.oha_api.API;

public class ItemRecord {
    public int index = -1;
    public String title = null;
    public String path = null;
    public String url = null;
    public String summary = null;
    public String checksum = null;
    public String version = null;
    public String mimeType = null;
    public String note = "";
    public String extra = "";
    public Placeholder source;
    public boolean selected = false;
    public boolean enabled = true;

    @Override
    public ItemRecord clone() {
        ItemRecord copy = new ItemRecord();
        copy.index = this.index;
        copy.title = this.title;
        copy.path = this.path;
        copy.url = this.url;
        copy.summary = this.summary;
        copy.checksum = this.checksum;
        copy.mimeType = this.mimeType;
        copy.version = this.version;
        copy.note = this.note;
        copy.extra = this.extra;
        copy.source = this.source;
        copy.selected = this.selected;
        copy.enabled = this.enabled;
        return copy;
    }
}

/*
 * Holds one search suggestion, its numeric id, category and item text, read back through getters.
 */
package com.miderio.rate_this;

public class SearchSuggestionObject {

    int id;

    String item;
    String cat;

    public SearchSuggestionObject(int id, String cat, String item) {
        this.id = id;
        this.item = item;
        this.cat = cat;
    }

    public long getId(){
        return id;
    }

    public String getItem(){
        return item;
    }

    public String getCat(){
        return cat;
    }
}

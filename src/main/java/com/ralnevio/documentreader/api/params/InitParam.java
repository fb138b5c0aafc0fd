package com.ralnevio.documentreader.api.params;

import org.json.JSONObject;

/**
 * Parameters the core is initialised with: the folder holding its resources and database.
 */
public class InitParam {
    public String rootPath;

    public InitParam(String rootFilePath) {
        this.rootPath = rootFilePath;
    }

    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("rootPath", rootPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}

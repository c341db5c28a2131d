// Stand-in for the Nexacro X-API, written for X-PUSH (not the vendor library).
package com.nexacro.xapi.data;

import java.util.ArrayList;
import java.util.List;

/** The datasets of a PlatformData, in insertion order. Adding a name that exists replaces it in place. */
public class DataSetList {
    private final List<DataSet> dataSets = new ArrayList<DataSet>();

    void add(DataSet dataSet) {
        for (int i = 0; i < dataSets.size(); i++) {
            String name = dataSets.get(i).name;
            if (name != null && name.equals(dataSet.name)) {
                dataSets.set(i, dataSet);
                return;
            }
        }
        dataSets.add(dataSet);
    }

    DataSet get(String name) {
        for (DataSet ds : dataSets) {
            if (name != null && name.equals(ds.name)) {
                return ds;
            }
        }
        return null;
    }

    List<DataSet> all() {
        return dataSets;
    }
}

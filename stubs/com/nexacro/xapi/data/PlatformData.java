// Stand-in for the Nexacro X-API, written for X-PUSH (not the vendor library).
package com.nexacro.xapi.data;

import com.nexacro.xapi.tx.PlatformException;

import java.io.InputStream;

/** Variables plus datasets: the content of one request or one response. */
public class PlatformData {
    private final VariableList variableList = new VariableList();
    private final DataSetList dataSetList = new DataSetList();

    /** The live variable list. */
    public VariableList getVariableList() {
        return variableList;
    }

    /** The live dataset list. */
    public DataSetList getDataSetList() {
        return dataSetList;
    }

    /** The named dataset, or null if there is none. */
    public DataSet getDataSet(String name) {
        return dataSetList.get(name);
    }

    /** Adds the dataset (by reference), replacing one of the same name. */
    public void addDataSet(DataSet dataSet) {
        dataSetList.add(dataSet);
    }

    /** Adds the variable, replacing one of the same name. */
    public void addVariable(Variable variable) {
        variableList.add(variable);
    }

    /** This data as the XML document HttpPlatformResponse sends. */
    public String saveXml() {
        return PlatformXml.write(this);
    }

    /** Reads a document written by saveXml (used by HttpPlatformRequest). */
    public static PlatformData loadXml(InputStream in) throws PlatformException {
        return PlatformXml.read(in);
    }
}

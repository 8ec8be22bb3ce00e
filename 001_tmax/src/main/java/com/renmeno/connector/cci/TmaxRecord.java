package com.renmeno.connector.cci;

import java.io.IOException;

import javax.resource.ResourceException;
import javax.resource.cci.Record;

import tmax.webt.WebtBuffer;
import tmax.webt.WebtSystem;

/**
 * Carries a Tmax request buffer to an inbound endpoint and its reply back. With an FDL file set,
 * the field table is loaded so that field buffers can be read by field name.
 */
public class TmaxRecord implements Record {
    private String fdlfile;
    private WebtBuffer message;
    private String recordName;
    private String description;

    public TmaxRecord(String fdlfile) {
        this.fdlfile = fdlfile;
    }

    public void setMessage(WebtBuffer message) throws ResourceException {
        if (fdlfile != null) {
            try {
                WebtSystem.createDefaultFieldKeyTable(fdlfile);
            } catch (IOException e) {
                throw new ResourceException("can't load fdl file " + fdlfile, e);
            }
        }
        this.message = message;
    }

    public WebtBuffer getMessage() {
        return message;
    }

    public String getRecordName() {
        return recordName;
    }

    public void setRecordName(String name) {
        recordName = name;
    }

    public String getRecordShortDescription() {
        return description;
    }

    public void setRecordShortDescription(String description) {
        this.description = description;
    }

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}

/*
 * Collects APNs results and the tokens of inactive devices as two independent lists. Adding a
 * result does not add its token to the inactive list; callers must add inactive tokens on their
 * own. Both lists are created on first access, so the getters never return null.
 */
package com.alvavia.xpush.service.notification.type;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A value object of apns status code, RegistrationId.
 *
 */
public class ApnsResultSet {
    private List<ApnsResult> resultList;
    private List<String> inactiveDevicetokens;

    public boolean addApnsResult(ApnsResult result) {
        return getResultList().add(result);
    }

    public boolean addAllApnsResult(ApnsResult[] results) {
        // Arrays.asList throws NullPointerException on a null array, so a null argument fails
        // before anything is added.
        return getResultList().addAll(Arrays.asList(results));
    }

    /**
     * Returns a new array; results added later do not show up in an array already returned.
     */
    public ApnsResult[] getAllApnsResult() {
        List<ApnsResult> resultList = getResultList();
        return resultList.toArray(new ApnsResult[resultList.size()]);

    }

    public boolean addInactiveDevicetoken(String inactiveDevicetoken) {
        return getInactiveDevicetokens().add(inactiveDevicetoken);
    }

    public boolean addAllInactiveDevicetoken(String[] inactiveDevicetokens) {
        return getInactiveDevicetokens().addAll(Arrays.asList(inactiveDevicetokens));
    }

    public String[] getAllInactiveDevicetoken() {
        List<String> inactiveDevicetokens = getInactiveDevicetokens();
        return getInactiveDevicetokens().toArray(new String[inactiveDevicetokens.size()]);
    }

    /**
     * Creating the list on demand also covers a setResultList(null) call: the next get makes a
     * fresh empty list.
     */
    public List<ApnsResult> getResultList() {
        if(resultList == null) resultList = new ArrayList<>();
        return resultList;
    }

    public void setResultList(List<ApnsResult> resultList) {
        this.resultList = resultList;
    }

    public List<String> getInactiveDevicetokens() {
        if(inactiveDevicetokens == null) inactiveDevicetokens= new ArrayList<>();
        return inactiveDevicetokens;
    }

    public void setInactiveDevicetokens(List<String> inactiveDevicetokens) {
        this.inactiveDevicetokens = inactiveDevicetokens;
    }
}

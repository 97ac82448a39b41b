package kd.bos.dc;

import java.util.ArrayList;
import java.util.List;

import kd.bos.util.StringUtils;

/**
 * Stand-in for the host platform's data-centre registry: the environment's tenant/account pairs
 * come from the setting "datacenter.list", e.g. "t1/a1,t2/a2".
 */
public class DataCenters {

    /**
     * Each item is {tenantId, accountId}.
     */
    public static List<String[]> getAll() {
        List<String[]> list = new ArrayList<>();
        for (String item : StringUtils.split(System.getProperty("datacenter.list", ""), true, ',')) {
            String[] ta = item.split("/");
            if (ta.length == 2) {
                list.add(new String[] { ta[0].trim(), ta[1].trim() });
            }
        }
        return list;
    }
}

/*
 * Static helpers for form views and data: turning a throwable's stack trace into text, finding
 * organisation ids that belong to given organisation view schemes, a broad emptiness test, and
 * typed readers of a form's custom show parameters. Every typed reader goes through
 * getCustomParamValue. The long, int, string and list readers use isNull to fall back to 0, an
 * empty string or an empty list, while the boolean reader returns false for anything that is not a
 * Boolean.
 */
package kd.imsc.imic.common;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class CommonUtil {

    /**
     * Returns the full printStackTrace output as one string; a null argument gives a fixed message
     * instead of throwing.
     */
    public static String getExceptionDetailInfo(final Throwable exception) {
        if (exception == null) {
            return "exception is null";
        } else {
            try {
                try (StringWriter sw = new StringWriter();
                     PrintWriter pw = new PrintWriter(sw);) {
                    exception.printStackTrace(pw);
                    pw.flush();
                    sw.flush();
                    return sw.toString();
                }
            } catch (IOException e) {
                String msgTpl = ResManager.loadKDString("exception 解析失败！%s", "CommonUtil_0", "imsc-imic-platform", new Object[0]);
                return String.format(msgTpl, e.getMessage());
            }
        }
    }

    /**
     * 按组织视图编码获取组织id
     */
    public static List<Long> getOrgIdsByOrgViewNumbers(List<Long> filterOrgs, List<String> orgViewTypeNumberList) {
        QFilter viewTypeFilter = new QFilter("number", "in", orgViewTypeNumberList);
        // Loads the view schemes whose number is in the given list, keyed by their id.
        Map<Object, DynamicObject> viewsObj = BusinessDataServiceHelper.loadFromCache("bos_org_viewschema", "id", viewTypeFilter.toArray());
        QFilter viewFilter = new QFilter("structure.view", "in", viewsObj.keySet());
        // Primary keys of organisations whose structure view is any loaded scheme; the stream that
        // follows keeps only Long keys and drops keys of other types.
        List<Object> orgIds = QueryServiceHelper.queryPrimaryKeys("bos_org", viewFilter.toArray(), null, -1);
        //包含的组织
        List<Long> longsInB = orgIds.stream().filter(item -> item instanceof Long)
                .map(Long.class::cast)
                .collect(Collectors.toList());
        // A null or empty filter list means no filtering, so every matched id is returned.
        // Otherwise the result keeps filterOrgs order: filterOrgs [5, 3, 9] with matches {3, 5}
        // gives [5, 3], and a duplicate in filterOrgs stays duplicated. Each contains call scans
        // the match list.
        if (filterOrgs == null || filterOrgs.isEmpty()) {
            return longsInB;
        }
        //保持filterOrgs的顺序
        return filterOrgs.stream()
                .filter(longsInB::contains)
                .collect(Collectors.toList());

    }

    /**
     * True for null and for an empty String, StringBuffer, List or other Collection, Object array,
     * int array, Map, DynamicObjectCollection or DynamicObject array. Any other object is not
     * empty here, so a string of spaces or an empty StringBuilder gives false.
     */
    public static boolean isNull(Object o) {
        return o==null ||
                (o instanceof String && ((String) o).length()==0) ||
                (o instanceof StringBuffer && ((StringBuffer) o).length()==0) ||
                (o instanceof List && ((List<?>) o).isEmpty()) ||
                (o instanceof Collection && ((Collection<?>) o).isEmpty()) ||
                (o instanceof Object[] && ((Object[]) o).length==0) ||
                (o instanceof int[] && ((int[]) o).length==0) ||
                (o instanceof Map && ((Map<?,?>) o).size()==0) ||
                (o instanceof DynamicObjectCollection && ((DynamicObjectCollection) o).isEmpty()) ||
                (o instanceof DynamicObject[] && ((DynamicObject[]) o).length==0) ;
    }

    /**
     * Only a real Boolean value counts; a String value such as "true" gives false.
     */
    public static boolean getBooleanCustomParamValue(IFormView formView, String key){
        Object obj=getCustomParamValue(formView, key);
        if(obj instanceof Boolean){
            return Boolean.parseBoolean(obj.toString());
        }else {
            return false;
        }
    }

    /**
     * A missing or empty value gives 0; any other value is parsed from its text, so non-numeric
     * text throws NumberFormatException.
     */
    public static long getLongCustomParamValue(IFormView formView, String key){
        Object obj=getCustomParamValue(formView, key);
        if(isNull(obj)){
            return 0L;
        }
        return Long.parseLong(obj.toString());
    }

    public static String getStringCustomParamValue(IFormView formView, String key){
        Object obj=getCustomParamValue(formView, key);
        if(isNull(obj)){
            return "";
        }
        return obj.toString();
    }

    /**
     * Same rule as the long reader: missing gives 0, and text that is not an int throws
     * NumberFormatException.
     */
    public static int getIntCustomParamValue(IFormView formView, String key){
        Object obj=getCustomParamValue(formView, key);
        if(isNull(obj)){
            return 0;
        }
        return Integer.parseInt(obj.toString());
    }

    public static List<Long> getListCustomParamValue(IFormView formView, String key){
        Object obj=getCustomParamValue(formView, key);
        if(!isNull(obj)){
            // The value is read as a JSON array text. Each element becomes a Long, as small ids
            // parse as Integer.
            List<Object> ids = SerializationUtils.fromJsonString(obj.toString(), List.class);
            return ids.stream().map(id -> Long.valueOf(id.toString())).collect(Collectors.toList());
        }
        // A missing or empty value gives a new, empty, mutable list.
        return  new ArrayList<>(0);
    }

    /**
     * Returns the raw value for the key, or null when the map is empty or lacks the key; a key
     * mapped to null also gives null.
     */
    public static Object getCustomParamValue(IFormView formView, String key){
        Map<String, Object> customParams=formView.getFormShowParameter().getCustomParams();

        if(!isNull(customParams)&&customParams.containsKey(key)){
            return customParams.get(key);
        }
        return null;
    }

}
